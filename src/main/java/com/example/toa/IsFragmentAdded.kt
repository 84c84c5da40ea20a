/*
 * Callable that reports, on each call, whether the fragment is added.
 */
package com.example.toa

internal class IsFragmentAdded(private val fragment: BroadcastFragment) : () -> Boolean {
    override fun invoke(): Boolean = fragment.isAdded
}
