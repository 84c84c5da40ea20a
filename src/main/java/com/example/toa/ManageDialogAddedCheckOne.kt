/*
 * Reports whether the given RoomsFragment is currently added to its activity.
 */
package com.example.toa

internal class ManageDialogAddedCheckOne(
    private val fragment: RoomsFragment,
) : DialogAddedCheckOne {
    override fun invoke(): Boolean = fragment.isAdded
}
