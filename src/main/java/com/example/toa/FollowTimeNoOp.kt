/*
 * A shared function object whose call does nothing.
 */
package com.example.toa

internal object FollowTimeNoOp : () -> Unit {
    override fun invoke() {}
}
