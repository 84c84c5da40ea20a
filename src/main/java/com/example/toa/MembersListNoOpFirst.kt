/*
 * A singleton no-argument callback whose invoke does nothing when called.
 */
package com.example.toa

internal object MembersListNoOpFirst : () -> Unit {
    override fun invoke() {
    }
}
