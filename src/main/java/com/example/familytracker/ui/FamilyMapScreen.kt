/*
 * Shows one family's shared map and the list of members that can appear on it. The composable
 * loads a location snapshot from the repository, reloads it every 8 seconds while the screen is at
 * least started, and keeps the selected item keys in a state list that MapVisibilityStore
 * persists. Each time the map's AndroidView updates, renderSnapshotOnMap matches MapKit placemarks
 * in placemarkStore to the snapshot by key, restyles them and calls updateCameraForSelection. That
 * camera step uses CameraMemory so it does not undo the user's own pan or zoom. Taps on
 * placemarks, cards and buttons all go through toggleSelection, and marker icons are drawn into
 * bitmaps at runtime.
 */
package com.example.familytracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.familytracker.LocalAppGraph
import com.example.familytracker.data.FamilyMapSnapshotResponse
import com.example.familytracker.data.MapVisibilityStore
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.WeakHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds the screen state in remembered values, so it lasts across recompositions but not beyond
 * this composition. Route callbacks receive the child's or parent's device id of the card that was
 * tapped.
 */
@Composable
fun FamilyMapScreen(
    familyId: Long,
    onOpenChildRoute: (Long) -> Unit = {},
    onOpenParentRoute: (Long) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The app graph supplies the repository that load() calls.
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    // loading starts true, so the first frame shows the spinner before the first request starts.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val snapshot = remember { mutableStateOf<FamilyMapSnapshotResponse?>(null) }
    // requestInFlight is the guard that keeps overlapping calls to load() from running requests at
    // the same time.
    val requestInFlight = remember { mutableStateOf(false) }

    // The MapView is created once per context and follows the lifecycle owner, so it survives
    // recomposition and list scrolling.
    val mapView = rememberMapViewWithLifecycle(context, lifecycleOwner)
    // Holds keys of the form "child_<childDeviceId>" or "parent_<parentDeviceId>", as built by
    // buildSelectableItems.
    val selectedKeys = remember { mutableStateListOf<String>() }
    // Placemarks belong to the remembered mapView's map, so this store must live exactly as long
    // as that view; renderSnapshotOnMap adds and removes entries in it.
    val placemarkStore = remember { mutableStateMapOf<String, PlacemarkMapObject>() }
    // Shared by the camera listener, toggleSelection and updateCameraForSelection to tell user
    // camera moves from selection changes.
    val cameraMemory = remember { CameraMemory() }

    // Local suspend function shared by the initial load, the polling loop and the retry button. It
    // writes its result into snapshot or error and leaves the previous snapshot in place when it
    // fails.
    suspend fun load(refreshRequested: Boolean = false, userRequested: Boolean = false) {
        // A call made while another request is running returns at once and is not queued; for
        // example, a poll tick during a user retry is simply skipped.
        if (requestInFlight.value) return

        try {
            requestInFlight.value = true

            // The full-screen spinner appears only before the first snapshot arrives. Later
            // refreshes light only the small indicator, and a plain load() with a snapshot already
            // present sets neither flag.
            if (snapshot.value == null) {
                loading.value = true
            } else if (refreshRequested || userRequested) {
                refreshing.value = true
            }

            // The error is cleared before the request, so a successful retry removes the old
            // message; a failed one sets it again in the catch below.
            error.value = null

            snapshot.value = graph.repository.getFamilyMapSnapshot(familyId)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // Falls back to a fixed message when the exception carries no text.
            error.value = t.message ?: "Не удалось загрузить карту семьи"
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner, indicator and
            // in-flight guard can never stay stuck on.
            loading.value = false
            refreshing.value = false
            requestInFlight.value = false
        }
    }

    // Runs the first load, and runs it again whenever familyId changes.
    LaunchedEffect(familyId) {
        load()
    }

    // repeatOnLifecycle cancels the loop when the screen drops below STARTED and starts it again
    // on return. Each start waits a full 8 seconds before loading, so it does not double the
    // initial load.
    LaunchedEffect(lifecycleOwner, familyId) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                // 8_000 ms between the end of one load and the start of the next; a slow request
                // pushes the next poll back.
                delay(8_000)
                load(refreshRequested = true)
            }
        }
    }

    // Reconciles the selection with each new snapshot value.
    LaunchedEffect(snapshot.value) {
        val currentSnapshot = snapshot.value ?: return@LaunchedEffect

        // Keys of items that can be shown right now; members hidden in MapVisibilityStore or
        // without coordinates are left out.
        val availableKeys = buildSelectableItems(context, currentSnapshot).map { it.key }.toSet()
        val invalidKeys = selectedKeys.filter { it !in availableKeys }
        // Drops selections whose item has disappeared, for example a child whose coordinates
        // became null.
        selectedKeys.removeAll(invalidKeys)

        // The stored selection is restored only when nothing valid remains, as on the first
        // snapshot when the list is empty. If some keys survive, stored picks for other items are
        // not added back.
        if (selectedKeys.isEmpty()) {
            selectedKeys.addAll(
                buildSelectableItems(context, currentSnapshot)
                    .map { it.key }
                    .filter {
                        MapVisibilityStore.isMapItemSelected(
                            context = context,
                            familyId = currentSnapshot.familyId,
                            itemKey = it
                        )
                    }
            )
        }
    }

    // Keyed on mapView, so a new MapView gets fresh listeners and the old one has its listeners
    // removed.
    DisposableEffect(mapView) {
        val cameraListener = CameraListener { _, cameraPosition: CameraPosition, _, finished ->
            if (finished) {
                cameraMemory.userZoom = cameraPosition.zoom
                cameraMemory.userAzimuth = cameraPosition.azimuth
                cameraMemory.userTilt = cameraPosition.tilt
                cameraMemory.userHasMovedCamera = true
            }
        }

        // Both handlers do nothing, so taps on the empty map never change the selection; only
        // placemarks and the list below do.
        val inputListener = object : InputListener {
            override fun onMapTap(map: Map, point: Point) = Unit

            override fun onMapLongTap(map: Map, point: Point) = Unit
        }

        mapView.mapWindow.map.addCameraListener(cameraListener)
        mapView.mapWindow.map.addInputListener(inputListener)

        // Removing both listeners keeps a disposed composition from receiving camera callbacks or
        // writing into its CameraMemory.
        onDispose {
            mapView.mapWindow.map.removeCameraListener(cameraListener)
            mapView.mapWindow.map.removeInputListener(inputListener)
        }
    }

    // The whole screen is one lazy list; the map, the indicator and the selectable cards are
    // separate items below the header.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                text = "Карта семьи",
                style = MaterialTheme.typography.headlineSmall
            )
        }

        when {
            // While loading, only the header and spinner are shown. Because loading is set only
            // while snapshot is null, background refreshes never hide content that is already
            // loaded.
            loading.value -> {
                item {
                    CircularProgressIndicator()
                }
            }

            // Reached only when a load failed and there is no snapshot yet; otherwise the error is
            // shown inline in the else branch.
            error.value != null && snapshot.value == null -> {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(text = "Ошибка загрузки", style = MaterialTheme.typography.titleMedium)
                            Text(text = error.value.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }

                item {
                    Button(
                        onClick = {
                            scope.launch {
                                // With no snapshot present, load() sets loading rather than
                                // refreshing, so the spinner replaces this card while the retry
                                // runs.
                                load(userRequested = true)
                            }
                        }
                    ) {
                        Text("Повторить")
                    }
                }
            }

            // Reached when no load is running and there is neither a snapshot nor an error.
            snapshot.value == null -> {
                item {
                    Text("Нет данных для отображения.")
                }
            }

            else -> {
                // snapshot.value is non-null here because the previous branch caught null.
                val currentSnapshot = snapshot.value!!
                // Built on every recomposition of this branch, reading MapVisibilityStore for each
                // member; renderSnapshotOnMap builds its own list again.
                val selectableItems = buildSelectableItems(context, currentSnapshot)

                // A failed poll keeps the older snapshot and shows the message above it.
                if (error.value != null) {
                    item {
                        Text(
                            text = error.value.orEmpty(),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }

                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = "Снимок",
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                text = "Обновление идёт автоматически, но без перестройки интерфейса."
                            )
                            // Shows generatedAtUtc exactly as the response gives it.
                            Text("Сформировано: ${currentSnapshot.generatedAtUtc}")
                            // These counts are raw response sizes, so they include members that
                            // are hidden or lack coordinates and can be larger than the list
                            // below.
                            Text("Детей в ответе: ${currentSnapshot.children.size}")
                            Text("Родителей в ответе: ${currentSnapshot.parents.size}")
                        }
                    }
                }

                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp)
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Одна общая карта",
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }

                            Text(
                                text = "Показываются только включённые объекты из списка ниже. По одному объекту карта сама приближается к нему, при нескольких объектах подгоняет так, чтобы видны были все включённые."
                            )

                            // The factory returns the remembered mapView (taken out of the holder
                            // of a list item that moved or was recreated), so the placemarks in
                            // placemarkStore stay valid. Reading selectedKeys inside update makes
                            // it rerun when the selection changes.
                            AndroidView(
                                factory = { (mapView.parent as? ViewGroup)?.removeView(mapView); mapView },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(420.dp),
                                update = { mapViewInstance ->
                                    renderSnapshotOnMap(
                                        context = context,
                                        mapView = mapViewInstance,
                                        snapshot = currentSnapshot,
                                        selectedKeys = selectedKeys.toSet(),
                                        placemarkStore = placemarkStore,
                                        cameraMemory = cameraMemory,
                                        onPlacemarkTap = { key ->
                                            toggleSelection(
                                                selectedKeys = selectedKeys,
                                                context = context,
                                                familyId = familyId,
                                                key = key,
                                                cameraMemory = cameraMemory
                                            )
                                        }
                                    )
                                }
                            )
                        }
                    }
                }

                item {
                    // Lit during user refreshes and during any request in flight, so every
                    // 8-second poll briefly turns it on.
                    UpdatingIndicator(refreshing = refreshing.value || requestInFlight.value)
                }

                item {
                    Column {
                        Text(
                            text = "Что показывать на карте",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = "Выбранные объекты будут сразу видны на карте. Нажатие это подтверждает."
                        )
                    }
                }

                item {
                    // Empty when every member is hidden in MapVisibilityStore or has no
                    // coordinates.
                    if (selectableItems.isEmpty()) {
                        Text("Нет объектов с координатами для отображения.")
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // checked reads the state list, so toggling recomposes the cards and
                            // their labels.
                            selectableItems.forEach { item ->
                                val checked = item.key in selectedKeys

                                // The whole card and the button inside it call the same
                                // toggleSelection, so either one flips the selection.
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            toggleSelection(
                                                selectedKeys = selectedKeys,
                                                context = context,
                                                familyId = familyId,
                                                key = item.key,
                                                cameraMemory = cameraMemory
                                            )
                                        },
                                    shape = RoundedCornerShape(24.dp)
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(12.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        Text(
                                            text = item.title,
                                            style = MaterialTheme.typography.titleSmall
                                        )
                                        Text(
                                            text = "Статус: ${if (checked) "на карте" else "не на карте"}"
                                        )
                                        // Prints the raw latitude and longitude values from the
                                        // snapshot.
                                        Text("Координаты: ${item.point.latitude}, ${item.point.longitude}")

                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                                        ) {
                                            Button(
                                                onClick = {
                                                    toggleSelection(
                                                        selectedKeys = selectedKeys,
                                                        context = context,
                                                        familyId = familyId,
                                                        key = item.key,
                                                        cameraMemory = cameraMemory
                                                    )
                                                },
                                                modifier = Modifier.weight(1f)
                                            ) {
                                                Text(if (checked) "Скрыть" else "Показать")
                                            }
                                        }

                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                                        ) {
                                            // The key prefix decides which route to open. A button
                                            // appears only when the matching device id is
                                            // non-null; otherwise the row stays empty.
                                            if (item.key.startsWith("child_")) {
                                                item.childDeviceId?.let { childDeviceIdForRoute ->
                                                    Button(
                                                        onClick = { onOpenChildRoute(childDeviceIdForRoute) },
                                                        modifier = Modifier.weight(1f)
                                                    ) {
                                                        Text("Открыть маршрут ребёнка")
                                                    }
                                                }
                                            } else {
                                                item.parentDeviceId?.let { parentDeviceIdForRoute ->
                                                    Button(
                                                        onClick = { onOpenParentRoute(parentDeviceIdForRoute) },
                                                        modifier = Modifier.weight(1f)
                                                    ) {
                                                        Text("Открыть маршрут родителя")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds or removes the key and writes the new state to MapVisibilityStore for this family. If the
 * key is the only selection, both the list and the store stay unchanged.
 */
internal fun toggleSelection(
    selectedKeys: MutableList<String>,
    context: Context,
    familyId: Long,
    key: String,
    cameraMemory: CameraMemory
) {
    if (selectedKeys.contains(key)) {
        // The last selected item cannot be hidden.
        if (selectedKeys.size > 1) {
            selectedKeys.remove(key)
            MapVisibilityStore.setMapItemSelected(
                context = context,
                familyId = familyId,
                itemKey = key,
                selected = false
            )
        }
    } else {
        selectedKeys.add(key)
        MapVisibilityStore.setMapItemSelected(
            context = context,
            familyId = familyId,
            itemKey = key,
            selected = true
        )
    }

    // Cleared even when nothing changed. For example, with only "child_5" selected, toggling
    // "child_5" leaves the list as it is, but the next single-item render uses
    // cameraMemory.userZoom instead of keeping the current zoom.
    cameraMemory.userHasMovedCamera = false
}

/**
 * Draws a fixed grey ring and fills it with a green dot only while refreshing is true, so the row
 * keeps its size in both states.
 */
@Composable
private fun UpdatingIndicator(refreshing: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "Обновление",
            color = MaterialTheme.colorScheme.onSurface
        )

        Canvas(modifier = Modifier.size(18.dp)) {
            val strokeWidth = 3.dp.toPx()

            drawCircle(
                color = Color.LightGray,
                style = Stroke(width = strokeWidth)
            )

            if (refreshing) {
                // The dot is inset by one stroke width inside the ring. For example, at 18 dp on a
                // density-2 screen the canvas is 36 px and the stroke 6 px, so the dot radius is
                // 18 - 6 = 12 px.
                drawCircle(
                    color = Color(0xFF2E7D32),
                    radius = size.minDimension / 2f - strokeWidth
                )
            }
        }
    }
}

/**
 * Returns one MapView per context and registers a MapViewLifecycleObserver built around it on the
 * owner's lifecycle for as long as the composable stays in composition.
 */
@Composable
private fun rememberMapViewWithLifecycle(
    context: Context,
    lifecycleOwner: LifecycleOwner
): MapView {
    // A new context gives a new MapView; the effect below is keyed on it, so the observer moves to
    // the new view.
    val mapView = remember(context) { MapView(context) }

    DisposableEffect(lifecycleOwner, mapView) {
        val observer = MapViewLifecycleObserver(mapView)
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // A map still started stops with the screen, as the observer would stop it.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) observer.onStop(lifecycleOwner)
        }
    }

    return mapView
}

/**
 * Lists children first, then parents, keeping only members that MapVisibilityStore marks visible
 * and that have both coordinates. Each item gets a key unique per device type and a title made of
 * the name, then the battery percentage or a dash, then an online or offline note.
 */
private fun buildSelectableItems(
    context: Context,
    snapshot: FamilyMapSnapshotResponse
): List<SelectedMapItem> {
    val result = mutableListOf<SelectedMapItem>()

    snapshot.children.forEach { child ->
        val isVisible = MapVisibilityStore.isChildVisible(
            context = context,
            familyId = snapshot.familyId,
            childDeviceId = child.childDeviceId
        )

        // This per-member visibility setting is separate from the map selection; a hidden member
        // is left out of the list, the selection and the map.
        if (!isVisible) return@forEach

        val latitude = child.latitude
        val longitude = child.longitude
        // A null latitude or longitude drops the member completely, so its placemark is removed
        // and its key is pruned from the selection.
        if (latitude == null || longitude == null) return@forEach

        // Online status comes from the newer of the two timestamps; see isRecentlyOnline.
        val isOnline = isRecentlyOnline(child.recordedAt, child.updatedAt)
        val batteryText = child.batteryLevel?.let { " — заряд $it%" } ?: " — заряд —"
        val statusText = if (isOnline) " — онлайн" else " — давно не в сети"

        // For example, childDeviceId 7 gives the key "child_7", which toggleSelection,
        // MapVisibilityStore and placemarkStore all use.
        result += SelectedMapItem(
            key = "child_${child.childDeviceId}",
            title = "${child.childName}$batteryText$statusText",
            point = Point(latitude, longitude),
            type = "Ребёнок",
            isOnline = isOnline,
            childDeviceId = child.childDeviceId
        )
    }

    snapshot.parents.forEach { parent ->
        val isVisible = MapVisibilityStore.isParentVisible(
            context = context,
            familyId = snapshot.familyId,
            memberId = parent.familyMemberId
        )

        if (!isVisible) return@forEach

        val latitude = parent.latitude
        val longitude = parent.longitude
        if (latitude == null || longitude == null) return@forEach

        val isOnline = isRecentlyOnline(parent.recordedAt, parent.updatedAt)
        val batteryText = parent.batteryLevel?.let { " — заряд $it%" } ?: " — заряд —"
        val statusText = if (isOnline) " — онлайн" else " — давно не в сети"

        // Parents are keyed by parentDeviceId, while their visibility above is looked up by
        // familyMemberId.
        result += SelectedMapItem(
            key = "parent_${parent.parentDeviceId}",
            title = "${parent.shownName} — ${parent.deviceName}$batteryText$statusText",
            point = Point(latitude, longitude),
            type = "Родитель",
            isOnline = isOnline,
            parentDeviceId = parent.parentDeviceId
        )
    }

    return result
}

/**
 * The map holds tap listeners weakly; this keeps each placemark's listener for as long as the
 * placemark lives.
 */
internal val placemarkTapListeners = WeakHashMap<MapObject, MapObjectTapListener>()

/**
 * Draws a placemark for every selectable item, selected or not; selection changes only the icon
 * size and scale. Placemarks are matched to items by key, so an item that stays in the snapshot
 * keeps its placemark object across renders.
 */
private fun renderSnapshotOnMap(
    context: Context,
    mapView: MapView,
    snapshot: FamilyMapSnapshotResponse,
    selectedKeys: Set<String>,
    placemarkStore: MutableMap<String, PlacemarkMapObject>,
    cameraMemory: CameraMemory,
    onPlacemarkTap: (String) -> Unit
) {
    val map = mapView.mapWindow.map
    val mapObjects = map.mapObjects
    val allItems = buildSelectableItems(context, snapshot)

    // The selected subset is used only for the camera at the end.
    val visibleItems = allItems.filter { it.key in selectedKeys }

    // Keys no longer produced by buildSelectableItems, such as members hidden, without coordinates
    // or gone from the snapshot, lose their placemark.
    val keysToRemove = placemarkStore.keys.filterNot { key ->
        allItems.any { it.key == key }
    }

    // Each stale placemark is removed from the map's collection and then from the store, so the
    // two stay in step.
    keysToRemove.forEach { key ->
        placemarkStore[key]?.let { placemark ->
            mapObjects.remove(placemark)
        }
        placemarkStore.remove(key)
    }

    // New keys get a placemark; existing ones are updated in place.
    allItems.forEach { item ->
        val selected = item.key in selectedKeys
        val existingPlacemark = placemarkStore[item.key]

        if (existingPlacemark == null) {
            // Any key that does not start with "child_" is drawn as a parent.
            val newPlacemark = when {
                item.key.startsWith("child_") -> addChildPlacemark(
                    context = context,
                    mapObjects = mapObjects,
                    point = item.point,
                    title = item.title,
                    selected = selected,
                    isOnline = item.isOnline
                )

                else -> addParentPlacemark(
                    context = context,
                    mapObjects = mapObjects,
                    point = item.point,
                    title = item.title,
                    selected = selected,
                    isOnline = item.isOnline
                )
            }

            // Replaces the title that addChildPlacemark or addParentPlacemark stored, because the
            // tap listener reads userData back as the item key.
            newPlacemark.userData = item.key

            // Returning true marks the tap as handled. userData that is not a String is ignored
            // and does not toggle anything.
            newPlacemark.addTapListener(MapObjectTapListener { mapObject, _ ->
                val tappedKey = mapObject.userData as? String
                if (tappedKey != null) {
                    onPlacemarkTap(tappedKey)
                }
                true
            }.also { placemarkTapListeners[newPlacemark] = it })

            // Recorded under the key so later renders find it and update it instead of adding a
            // duplicate.
            placemarkStore[item.key] = newPlacemark
        } else {
            // Position and icon are rebuilt on every render, because the location, online status
            // or selection may have changed since the last snapshot.
            existingPlacemark.geometry = item.point
            existingPlacemark.userData = item.key

            applyMarkerStyle(
                context = context,
                placemark = existingPlacemark,
                isChild = item.key.startsWith("child_"),
                selected = selected,
                isOnline = item.isOnline
            )
        }
    }

    // Runs after the placemarks are updated, with only the selected items.
    updateCameraForSelection(map, visibleItems, cameraMemory)
}

/**
 * Adds a child placemark to the collection with a drawn bitmap icon, a bottom-centre anchor and
 * the title as provisional userData, which renderSnapshotOnMap then replaces with the key.
 */
private fun addChildPlacemark(
    context: Context,
    mapObjects: MapObjectCollection,
    point: Point,
    title: String,
    selected: Boolean,
    isOnline: Boolean
): PlacemarkMapObject {
    val bitmap = createMarkerBitmap(
        isChild = true,
        selected = selected,
        isOnline = isOnline
    )

    val markerStyle = markerStyle(
        isChild = true,
        selected = selected
    )

    return mapObjects.addPlacemark().apply {
        geometry = point

        setIcon(
            ImageProvider.fromBitmap(bitmap),
            IconStyle().apply {
                scale = markerStyle.scale
                anchor = markerStyle.anchor
            }
        )

        userData = title
    }
}

/**
 * Same as addChildPlacemark with isChild = false, so the icon uses the parent colour, letter and
 * scales.
 */
private fun addParentPlacemark(
    context: Context,
    mapObjects: MapObjectCollection,
    point: Point,
    title: String,
    selected: Boolean,
    isOnline: Boolean
): PlacemarkMapObject {
    val bitmap = createMarkerBitmap(
        isChild = false,
        selected = selected,
        isOnline = isOnline
    )

    val markerStyle = markerStyle(
        isChild = false,
        selected = selected
    )

    return mapObjects.addPlacemark().apply {
        geometry = point

        setIcon(
            ImageProvider.fromBitmap(bitmap),
            IconStyle().apply {
                scale = markerStyle.scale
                anchor = markerStyle.anchor
            }
        )

        userData = title
    }
}

/**
 * Rebuilds the bitmap and sets the icon and then its style as two separate calls on the existing
 * placemark.
 */
private fun applyMarkerStyle(
    context: Context,
    placemark: PlacemarkMapObject,
    isChild: Boolean,
    selected: Boolean,
    isOnline: Boolean
) {
    val bitmap = createMarkerBitmap(
        isChild = isChild,
        selected = selected,
        isOnline = isOnline
    )

    placemark.setIcon(ImageProvider.fromBitmap(bitmap))

    val markerStyle = markerStyle(
        isChild = isChild,
        selected = selected
    )

    placemark.setIconStyle(
        IconStyle().apply {
            scale = markerStyle.scale
            anchor = markerStyle.anchor
        }
    )
}

/**
 * Parent markers are scaled larger than child markers in both states. The anchor (0.5, 1.0) puts
 * the icon's bottom centre on the coordinate, and scale multiplies the bitmap, so a selected
 * child's 72 px circle is drawn at 1.55 times that size.
 */
private fun markerStyle(
    isChild: Boolean,
    selected: Boolean
): MarkerVisualStyle {
    return when {
        isChild && selected -> MarkerVisualStyle(scale = 1.55f, anchor = PointF(0.5f, 1.0f))
        isChild && !selected -> MarkerVisualStyle(scale = 1.05f, anchor = PointF(0.5f, 1.0f))
        !isChild && selected -> MarkerVisualStyle(scale = 1.70f, anchor = PointF(0.5f, 1.0f))
        else -> MarkerVisualStyle(scale = 1.10f, anchor = PointF(0.5f, 1.0f))
    }
}

/**
 * Draws a filled circle with a white border and a single centred letter. Selected icons are 72 px
 * with thicker strokes and larger text; unselected icons are 56 px.
 */
private fun createMarkerBitmap(
    isChild: Boolean,
    selected: Boolean,
    isOnline: Boolean
): Bitmap {
    val size = when {
        selected -> 72
        else -> 56
    }

    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bitmap)

    val fillColor = when {
        // Offline is checked first, so an offline member is red whatever its type; otherwise
        // children are blue and parents green.
        !isOnline -> AndroidColor.rgb(211, 47, 47)
        isChild -> AndroidColor.rgb(25, 118, 210)
        else -> AndroidColor.rgb(46, 125, 50)
    }

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fillColor
        style = Paint.Style.FILL
    }

    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.WHITE
        style = Paint.Style.STROKE
        strokeWidth = if (selected) 6f else 4f
    }

    val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.WHITE
        style = Paint.Style.FILL
        textAlign = Paint.Align.CENTER
        textSize = if (selected) 34f else 26f
        typeface = Typeface.DEFAULT_BOLD
    }

    // The radius is inset by the stroke width so the centred stroke stays inside the bitmap. For
    // selected icons that is 72/2 - 6 = 30 px, with the outer stroke edge at 33 of 36 px; for
    // unselected icons it is 56/2 - 4 = 24 px.
    val radius = size / 2f - borderPaint.strokeWidth
    val cx = size / 2f
    val cy = size / 2f

    canvas.drawCircle(cx, cy, radius, fillPaint)
    canvas.drawCircle(cx, cy, radius, borderPaint)

    // One fixed letter for children and another for parents.
    val letter = when {
        isChild -> "Р"
        else -> "В"
    }

    // ascent() is negative and descent() positive, so subtracting half their sum moves the
    // baseline down until the glyph box is centred on cy.
    val textY = cy - ((iconPaint.descent() + iconPaint.ascent()) / 2f)
    canvas.drawText(letter, cx, textY, iconPaint)

    return bitmap
}

/**
 * Takes the newer of the parseable timestamps and returns false when neither parses or both are
 * null. For example, if the latest is 12:00 UTC, the member counts as online at 12:20 and offline
 * from 12:30.
 */
private fun isRecentlyOnline(recordedAt: String?, updatedAt: String?): Boolean {
    val timestamp = listOfNotNull(recordedAt, updatedAt)
        .mapNotNull { parseApiDateTime(it) }
        .maxOrNull()
        ?: return false

    return timestamp.plusMinutes(OFFLINE_THRESHOLD_MINUTES).isAfter(OffsetDateTime.now(ZoneOffset.UTC))
}

/**
 * Tries an ISO timestamp with an offset first, then one without an offset, which is read as UTC;
 * anything else gives null.
 */
private fun parseApiDateTime(value: String): OffsetDateTime? {
    return runCatching { OffsetDateTime.parse(value) }
        .recoverCatching { LocalDateTime.parse(value).atOffset(ZoneOffset.UTC) }
        .getOrNull()
}

/**
 * Moves the camera to show the selected items and remembers the result in cameraMemory so the next
 * render can tell whether the selection changed.
 */
private fun updateCameraForSelection(
    map: Map,
    selectedItems: List<SelectedMapItem>,
    cameraMemory: CameraMemory
) {
    // With nothing selected the camera is left where it is.
    if (selectedItems.isEmpty()) return

    val selectedKeys = selectedItems.map { it.key }.toSet()
    val current = map.cameraPosition

    if (selectedItems.size == 1) {
        val item = selectedItems.first()
        // Keeps the current zoom only when the same single item stays focused and the user has
        // moved the camera since; otherwise it uses the last zoom the camera listener recorded.
        val targetZoom = if (cameraMemory.lastSingleKey == item.key && cameraMemory.userHasMovedCamera) {
            current.zoom
        } else {
            cameraMemory.userZoom
        }

        // Moves when the focused item changes or when the camera centre is more than 0.0007
        // degrees away from it on either axis. For example, a child who moved 0.001 degrees north
        // between polls is recentred, while smaller drift is ignored.
        val needsMove =
            cameraMemory.lastSingleKey != item.key ||
                    distanceTooLarge(current.target, item.point)

        if (needsMove) {
            // Azimuth and tilt are kept, so only the centre and possibly the zoom change.
            map.move(
                CameraPosition(
                    item.point,
                    targetZoom,
                    current.azimuth,
                    current.tilt
                )
            )
        }

        // Records the single key so the next render can tell this focus from a new one.
        cameraMemory.lastFocusedKeys = selectedKeys
        cameraMemory.lastSingleKey = item.key
        return
    }

    // With two or more items the camera aims at their average position, with a zoom chosen from
    // their spread.
    val points = selectedItems.map { it.point }
    val targetCenter = averagePoint(points)
    val targetZoom = calculateZoomForPoints(points)

    // A changed set of selected keys fits all points again and resets azimuth and tilt to 0.
    val selectionChanged = cameraMemory.lastFocusedKeys != selectedKeys
    // Uses the coarse window in isPointVisibleApproximately around the current centre, not the
    // real screen bounds.
    val shouldRecentreForVisibility = points.any {
        !isPointVisibleApproximately(it, current.target, current.zoom)
    }

    if (selectionChanged) {
        map.move(
            CameraPosition(
                targetCenter,
                targetZoom,
                0f,
                0f
            )
        )
    } else if (shouldRecentreForVisibility) {
        // The zoom can only stay the same or widen here, so a user who zoomed further out is not
        // pulled back in.
        map.move(
            CameraPosition(
                targetCenter,
                min(current.zoom, targetZoom),
                current.azimuth,
                current.tilt
            )
        )
    } else {
        // When all points already fit, only a centre drift beyond 0.0007 degrees moves the camera,
        // and the zoom is kept.
        val needsCentreOnly = distanceTooLarge(current.target, targetCenter)
        if (needsCentreOnly) {
            map.move(
                CameraPosition(
                    targetCenter,
                    current.zoom,
                    current.azimuth,
                    current.tilt
                )
            )
        }
    }

    // Clearing lastSingleKey makes a later return to one item count as a change, so it is
    // recentred.
    cameraMemory.lastFocusedKeys = selectedKeys
    cameraMemory.lastSingleKey = null
}

/**
 * Arithmetic mean of the latitudes and longitudes; callers pass at least two points.
 */
private fun averagePoint(points: List<Point>): Point {
    val latitude = points.map { it.latitude }.average()
    val longitude = points.map { it.longitude }.average()
    return Point(latitude, longitude)
}

/**
 * Picks a zoom from the larger of the latitude and longitude spans in degrees. For example, spans
 * of 0.004 and 0.012 give a spread of 0.012 and zoom 13. The empty and single-point results are
 * not reached from updateCameraForSelection, which passes two or more points.
 */
private fun calculateZoomForPoints(points: List<Point>): Float {
    if (points.isEmpty()) return 11f
    if (points.size == 1) return 14f

    val minLat = points.minOf { it.latitude }
    val maxLat = points.maxOf { it.latitude }
    val minLon = points.minOf { it.longitude }
    val maxLon = points.maxOf { it.longitude }

    val latSpan = maxLat - minLat
    val lonSpan = maxLon - minLon
    val spread = max(latSpan, lonSpan)

    return when {
        spread < 0.002 -> 16f
        spread < 0.005 -> 15f
        spread < 0.01 -> 14f
        spread < 0.02 -> 13f
        spread < 0.05 -> 12f
        spread < 0.1 -> 11f
        spread < 0.2 -> 10f
        else -> 9f
    }
}

/**
 * Compares each axis in degrees, not in metres, against the same 0.0007 threshold.
 */
private fun distanceTooLarge(a: Point, b: Point): Boolean {
    return abs(a.latitude - b.latitude) > 0.0007 ||
            abs(a.longitude - b.longitude) > 0.0007
}

/**
 * Treats a point as visible when it lies within a half-width chosen by zoom, the same for latitude
 * and longitude. For example, zoom 13 uses 0.02 degrees, and any zoom below 12 uses 0.05.
 */
private fun isPointVisibleApproximately(point: Point, targetCenter: Point, targetZoom: Float): Boolean {
    val latWindow = when {
        targetZoom >= 16f -> 0.003
        targetZoom >= 14f -> 0.008
        targetZoom >= 12f -> 0.02
        else -> 0.05
    }

    val lonWindow = when {
        targetZoom >= 16f -> 0.003
        targetZoom >= 14f -> 0.008
        targetZoom >= 12f -> 0.02
        else -> 0.05
    }

    return abs(point.latitude - targetCenter.latitude) <= latWindow &&
            abs(point.longitude - targetCenter.longitude) <= lonWindow
}

/**
 * Returns the drawable's own bitmap when it has one; otherwise it renders into a new bitmap of the
 * intrinsic size, or 64 px on any axis with no intrinsic size.
 */
private fun Drawable.toBitmap(): Bitmap {
    if (this is BitmapDrawable && bitmap != null) {
        return bitmap
    }

    val width = if (intrinsicWidth > 0) intrinsicWidth else 64
    val height = if (intrinsicHeight > 0) intrinsicHeight else 64

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bitmap)
    // Bounds must be set before draw(), or the drawable would not know what area to fill.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)

    return bitmap
}

/**
 * True when any child or parent has both coordinates; visibility settings in MapVisibilityStore
 * are not considered here.
 */
private fun hasAnyCoordinates(snapshot: FamilyMapSnapshotResponse): Boolean {
    val childrenHasPoints = snapshot.children.any { it.latitude != null && it.longitude != null }
    val parentsHasPoints = snapshot.parents.any { it.latitude != null && it.longitude != null }
    return childrenHasPoints || parentsHasPoints
}

/**
 * Minutes after the newest timestamp during which isRecentlyOnline reports a member as online.
 */
private const val OFFLINE_THRESHOLD_MINUTES = 30L
