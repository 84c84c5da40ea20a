package com.example.toa

/** Forwards the chosen scope to [go]. */
class ScopeForwarder(private val go: (String) -> Unit) : (String) -> Unit {
    override fun invoke(scope: String) {
        // Wraps go so it can be passed where a (String) -> Unit object is expected.
        go(scope)
    }
}
