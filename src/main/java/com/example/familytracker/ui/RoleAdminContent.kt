/*
 * Renders the role administration screen inside scaffold padding. Each of its four open/add
 * callbacks becomes a navigation object on the same controller.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

internal class RoleAdminContent(private val familyId: Long, private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        padding: PaddingValues
    ) {
        // The member and child callbacks carry this family id in their routes. The invites and
        // add-child callbacks instead use whatever id the screen passes them.
        RoleAdminScreen(
            familyId = familyId,
            onOpenMember = NavigateToMemberSettings(navController, familyId),
            onOpenChild = NavigateToChild(navController, familyId),
            onOpenInvites = NavigateToInvitesById(navController),
            onAddChild = NavigateToAddChild(navController),
            modifier = Modifier.padding(padding)
        )
    }
}
