/*
 * A second singleton no-argument callback, and calling it has no effect.
 */
package com.example.toa

internal object MembersListNoOpSecond : () -> Unit {
    override fun invoke() {
    }
}
