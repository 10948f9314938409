/*
 * Picks the app's top-level screen from login state. While logged out it shows the child-device
 * connect screen or the auth screen; once logged in it shows a NavHost built by
 * FamilyTrackerNavGraph. AuthScreen's callback sets the login flag and the session flow clears it,
 * and every screen receives the app graph through LocalAppGraph.
 */
package com.example.familytracker.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.example.familytracker.AppGraph
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.auth.SessionManager

@Composable
fun FamilyTrackerRoot(appGraph: AppGraph) {
    val navController = rememberNavController()
    val graph = remember { appGraph }
    val sessionLoggedIn by SessionManager.loggedIn.collectAsState()
    val authHint by SessionManager.authMessage.collectAsState()
    // Starts from the stored credentials. After that, only onAuthenticated sets it to true and
    // only the session effect sets it to false.
    var isLoggedIn by remember { mutableStateOf(graph.authStore.isLoggedIn()) }
    // This lives above the NavHost, so the selected family survives the NavHost leaving and
    // re-entering composition across logout and login.
    val selectedFamilyId = remember { mutableLongStateOf(0L) }
    // A linked child-device token opens the connect screen instead of parent login. The two
    // screens' callbacks flip this flag back and forth.
    var childDeviceMode by remember { mutableStateOf(graph.childDeviceTokenStore.isLinked()) }
    val scope = rememberCoroutineScope()

    // A session that ends elsewhere drops the stored credentials and returns to the login screen.
    LaunchedEffect(sessionLoggedIn) {
        if (!sessionLoggedIn) {
            graph.authStore.clear()
            isLoggedIn = false
        }
    }

    CompositionLocalProvider(LocalAppGraph provides graph) {
        if (!isLoggedIn) {
            if (childDeviceMode) {
                ChildDeviceConnectScreen(
                    onBackToParentLogin = { childDeviceMode = false },
                )
            } else {
                AuthScreen(
                    onAuthenticated = {
                        isLoggedIn = true
                        // Before the first NavHost there is no graph to navigate in; the NavHost then
                        // starts on "families" by itself.
                        if (navController.currentBackStackEntry != null) navController.navigate("families") {
                            // Popping to destination 0 clears the whole back stack, so Back cannot
                            // return to screens from before the login.
                            popUpTo(0)
                        }
                    },
                    sessionHint = authHint,
                    onOpenChildDeviceLink = { childDeviceMode = true },
                )
            }
        } else {
            NavHost(
                navController = navController,
                startDestination = "families",
                // Remembered, so recompositions reuse one builder and NavHost keeps its graph.
                builder = remember { FamilyTrackerNavGraph(navController, selectedFamilyId, scope, graph) },
            )
        }
    }
}
