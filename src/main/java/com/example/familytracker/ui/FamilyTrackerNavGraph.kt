/*
 * Registers the app's screens as routes on a Compose navigation graph. The class is itself a
 * function of NavGraphBuilder, so an instance can be passed wherever a graph-building lambda is
 * expected. Each route pattern is bound to content from a factory that gets the same navController
 * and selected-family state, so all screens share one controller and one family id holder.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.familytracker.AppGraph
import kotlinx.coroutines.CoroutineScope

class FamilyTrackerNavGraph(
    private val navController: NavHostController,
    private val selectedFamilyId: MutableLongState,
    private val scope: CoroutineScope,
    private val graph: AppGraph
) : (NavGraphBuilder) -> Unit {
    /**
     * All content factories run during this call, once per graph build, not on each navigation to
     * a route.
     */
    override fun invoke(builder: NavGraphBuilder) {
        // Routes without braces take no arguments. Braced segments such as {familyId} are filled
        // from the path being navigated to, so navigate strings must match these patterns.
        builder.composable("families", content = familiesContent(navController, selectedFamilyId))
        builder.composable("my-invites", content = myInvitesContent(navController))
        // Only the family screen also gets the coroutine scope and the app graph.
        builder.composable("family/{familyId}", content = familyContent(selectedFamilyId, navController, scope, graph))
        builder.composable("my-parent-devices/{familyId}", content = myParentDevicesContent(selectedFamilyId, navController))
        builder.composable("add-child/{familyId}", content = addChildContent(selectedFamilyId, navController))
        builder.composable("familyMap/{familyId}", content = familyMapContent(selectedFamilyId, navController))
        builder.composable("roles/{familyId}", content = rolesContent(selectedFamilyId, navController))
        builder.composable("member-settings/{familyId}/{memberId}", content = memberSettingsContent(selectedFamilyId, navController))
        builder.composable("child/{familyId}/{childDeviceId}", content = childContent(selectedFamilyId, navController))
        builder.composable("child-route/{familyId}/{childDeviceId}", content = childRouteContent(selectedFamilyId, navController))
        builder.composable("parent-route/{familyId}/{parentDeviceId}", content = parentRouteContent(selectedFamilyId, navController))
        builder.composable("invites/{familyId}", content = invitesContent(selectedFamilyId, navController))
        builder.composable("invite/{familyId}/{token}", content = inviteContent(selectedFamilyId, navController))
    }
}
