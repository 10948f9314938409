/*
 * Shows one family's profile screen inside a navigation destination. It reads the family id from
 * the back-stack arguments and writes it into shared selection state. It then wraps the family
 * home screen in the app scaffold, with a back action and a families bottom bar. Leave and delete
 * run repository calls on the given scope and return to the families list only on success.
 */
package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.familytracker.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AnimatedContentScope.FamilyDetailContent(backStackEntry: NavBackStackEntry, selectedFamilyId: MutableLongState, navController: NavHostController, scope: CoroutineScope, graph: AppGraph) {
    // A missing or non-numeric "familyId" argument falls back to 0L; for example, "abc" gives
    // null, then 0.
    val familyId = backStackEntry.arguments?.getString("familyId")?.toLongOrNull() ?: 0L
    // This runs on every recomposition, so the shared selection always matches the displayed
    // family.
    selectedFamilyId.longValue = familyId
    // If leaving or deleting fails, runCatching swallows the error and the screen stays put. On
    // success, navigation pops back to the existing "families" entry and keeps it.
    AppScaffold("Профиль", true, FamilyPopBack(navController), bottomBar = { FamiliesBarContent(navController, familyId)() }) { padding ->
        FamilyHomeScreen(
            familyId,
            OpenFamilyMapByIdAction(navController),
            OpenRolesByIdAction(navController),
            OpenInvitesByIdAction(navController),
            OpenChildAction(navController, familyId),
            onAddChild = { navController.navigate("add-child/$it") },
            onOpenMyParentDevices = { navController.navigate("my-parent-devices/$it") },
            onLeaveFamily = { selectedId ->
                scope.launch { runCatching { graph.repository.leaveFamily(selectedId) }.onSuccess { runCatching { navController.navigate("families") { popUpTo("families") { inclusive = false } } } } }
            },
            onDeleteFamily = { selectedId ->
                scope.launch { runCatching { graph.repository.deleteFamily(selectedId) }.onSuccess { runCatching { navController.navigate("families") { popUpTo("families") { inclusive = false } } } } }
            },
            onLogout = { graph.logout() },
            modifier = Modifier.padding(padding),
        )
    }
}
