package com.example.familytracker.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.familytracker.AppGraph
import kotlinx.coroutines.CoroutineScope

// Route bodies for FamilyTrackerNavGraph: each hands the route's entry to the content class that shows it.

internal typealias NavRouteBody = @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit

internal fun familiesContent(navController: NavHostController, selectedFamilyId: MutableLongState): NavRouteBody =
    { entry -> FamiliesRouteContent(navController, selectedFamilyId)(this, entry) }

internal fun myInvitesContent(navController: NavHostController): NavRouteBody =
    { entry -> MyInvitesDestination(navController)(this, entry) }

internal fun familyContent(selectedFamilyId: MutableLongState, navController: NavHostController, scope: CoroutineScope, graph: AppGraph): NavRouteBody =
    { entry -> FamilyDetailContent(entry, selectedFamilyId, navController, scope, graph) }

internal fun myParentDevicesContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> ParentDevicesDestination(selectedFamilyId, navController)(this, entry) }

internal fun addChildContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> AddChildDeviceDestination(selectedFamilyId, navController)(this, entry) }

internal fun familyMapContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> FamilyMapRouteContent(selectedFamilyId, navController)(this, entry) }

internal fun rolesContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> RolesRouteContent(selectedFamilyId, navController)(this, entry) }

internal fun memberSettingsContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> MemberSettingsRoute(selectedFamilyId, navController)(this, entry) }

internal fun childContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> ChildDetailsRoute(selectedFamilyId, navController)(this, entry) }

internal fun childRouteContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> ChildRouteComposable(selectedFamilyId, navController)(this, entry) }

internal fun parentRouteContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> ParentRouteComposable(selectedFamilyId, navController)(this, entry) }

internal fun invitesContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> CreateInviteRoute(selectedFamilyId, navController)(this, entry) }

internal fun inviteContent(selectedFamilyId: MutableLongState, navController: NavHostController): NavRouteBody =
    { entry -> InvitationViewDestination(selectedFamilyId, navController)(this, entry) }
