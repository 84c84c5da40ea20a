package com.example.toa

/** Does nothing when the scope dialog is cancelled. */
internal object NoOpCancel : () -> Unit {
    /**
     * Default for ask when the caller needs no cancel handling.
     */
    override fun invoke() {}
}
