/*
 * Binds a family id to a callback, giving a no-argument click handler.
 */
package com.example.familytracker.ui

internal class OpenParentDevicesAction(
    private val onOpenMyParentDevices: (Long) -> Unit,
    private val familyId: Long
) : () -> Unit {
    override fun invoke() {
      onOpenMyParentDevices(familyId)
    }
}
