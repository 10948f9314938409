package com.example.familytracker.ui

import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.familytracker.AppGraph
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the builder function type, so an instance can be passed wherever a NavHost builder
 * lambda is expected.
 */
class FamilyTrackerNavGraph(
    private val navController: NavHostController,
    private val selectedFamilyId: MutableLongState,
    private val scope: CoroutineScope,
    private val graph: AppGraph
) : (NavGraphBuilder) -> Unit {
    /**
     * Route patterns must match the strings passed to navigate. Braced segments are path arguments
     * the content reads. All family screens share selectedFamilyId, so a change made on one screen
     * is visible on the others.
     */
    override fun invoke(navHost: NavGraphBuilder) {
        // These two routes take no familyId.
        navHost.composable("families", content = familiesContent(navController, selectedFamilyId))
        navHost.composable("my-invites", content = myInvitesContent(navController))
        navHost.composable("family/{familyId}", content = familyContent(selectedFamilyId, navController, scope, graph))
        navHost.composable("my-parent-devices/{familyId}", content = myParentDevicesContent(selectedFamilyId, navController))
        navHost.composable("add-child/{familyId}", content = addChildContent(selectedFamilyId, navController))
        navHost.composable("familyMap/{familyId}", content = familyMapContent(selectedFamilyId, navController))
        navHost.composable("roles/{familyId}", content = rolesContent(selectedFamilyId, navController))
        navHost.composable("member-settings/{familyId}/{memberId}", content = memberSettingsContent(selectedFamilyId, navController))
        navHost.composable("child/{familyId}/{childDeviceId}", content = childContent(selectedFamilyId, navController))
        navHost.composable("child-route/{familyId}/{childDeviceId}", content = childRouteContent(selectedFamilyId, navController))
        navHost.composable("parent-route/{familyId}/{parentDeviceId}", content = parentRouteContent(selectedFamilyId, navController))
        navHost.composable("invites/{familyId}", content = invitesContent(selectedFamilyId, navController))
        navHost.composable("invite/{familyId}/{token}", content = inviteContent(selectedFamilyId, navController))
    }
}
