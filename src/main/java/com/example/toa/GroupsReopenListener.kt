package com.example.toa

/** Re-opens the Groups dialog; the passed string is ignored. */
internal class GroupsReopenListener(
    private val fragment: RoomsFragment
) : (String) -> Unit {
    /**
     * The string is ignored; any value reopens the same Groups dialog.
     */
    override fun invoke(value: String) {
    fragment.showGroupsDialog()
    }
}
