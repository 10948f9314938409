/*
 * Click handler that binds one child row to onOpenChild by passing that child's id.
 */
package com.example.familytracker.ui

import com.example.familytracker.data.ChildDeviceResponse

internal class RoleAdminScreenChildClick(
    private val onOpenChild: (Long) -> Unit,
    private val child: ChildDeviceResponse,
) : () -> Unit {
    override fun invoke() {
        onOpenChild(child.id)
    }
}
