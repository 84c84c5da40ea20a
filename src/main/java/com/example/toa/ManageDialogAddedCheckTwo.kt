/*
 * Reports whether the given RoomsFragment is currently added to its activity.
 */
package com.example.toa

internal class ManageDialogAddedCheckTwo(
    private val fragment: RoomsFragment,
) : DialogAddedCheckTwo {
    override fun invoke(): Boolean = fragment.isAdded
}
