package com.example.toa

/** Does nothing; default action for a bookings-dialog item. */
internal object NoOpAction : () -> Unit {
    /**
     * Deliberately empty, so an item with no action can still be invoked.
     */
    override fun invoke() {
    }
}
