/*
 * Renders a full-width refresh button meant to sit inside a lazy list item. Each tap launches a
 * coroutine in the supplied scope that calls loadRoleAdminScreen with the family id and every
 * state holder this class was built with. The holders are shared with the screen that created this
 * item, so the loader works on the same objects the screen reads.
 */
package com.example.familytracker.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.example.familytracker.AppGraph
import com.example.familytracker.data.ChildDeviceResponse
import com.example.familytracker.data.FamilyDetailsResponse
import com.example.familytracker.data.FamilyMemberResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RoleAdminRefreshItem(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val familyId: Long,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val familyDetails: MutableState<FamilyDetailsResponse?>,
    private val members: MutableState<List<FamilyMemberResponse>>,
    private val children: MutableState<List<ChildDeviceResponse>>,
) {
    /**
     * Being an extension on LazyItemScope, this can only be invoked from inside a lazy list item
     * block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each tap starts its own coroutine, and the button does not read loading itself, so two
        // quick taps produce two loader calls.
        Button(onClick = { scope.launch { loadRoleAdminScreen(graph, familyId, loading, error, familyDetails, members, children) } }, modifier = Modifier
                .fillMaxWidth()) {
            Text("Обновить")
        }
    }
}
