/*
 * Makes a lazy-list key from a child's id, for example id 7 gives "child-7".
 */
package com.example.familytracker.ui

import com.example.familytracker.data.ChildDeviceResponse

internal object RoleAdminScreenChildKey : (ChildDeviceResponse) -> String {
    override fun invoke(child: ChildDeviceResponse): String = "child-${child.id}"
}
