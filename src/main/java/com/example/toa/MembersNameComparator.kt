/*
 * Sorts member keys by the lowercased name that RoomsFragment.nameOf gives for each key from the
 * names map.
 */
package com.example.toa

import java.util.Comparator

class MembersNameComparator<T>(
    private val names: Map<*, *>,
    private val fragment: RoomsFragment
) : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T
    ): Int {
        // Non-String elements throw ClassCastException here.
        val n1 = RoomsFragment.nameOf(names, fragment, o1 as String).lowercase()
        val n2 = RoomsFragment.nameOf(names, fragment, o2 as String).lowercase()
        return compareValues(n1, n2)
    }
}
