package com.example.toa

/** Small wording helpers for room dialogs. */
object RoomSupport {
    /** [one] is the singular with the number spelt out: pluralise(1, "one week") = "one week",
     *  pluralise(3, "one week") = "3 weeks". */
    fun pluralise(count: Int, one: String): String =
        if (count == 1) one else "$count ${one.substringAfter(' ')}s"
}
