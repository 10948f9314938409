/*
 * Shows a device's location-history route for a chosen period, for either a child or a parent
 * device. The two public screens differ only in which repository call supplies the points and how
 * each point is titled, and both pass a loader to the shared RouteHistoryScreen. That screen keeps
 * period, loading flag, error, points and selection in Compose state, and reruns load() when the
 * period changes or a reload button is pressed. It then shows a spinner, an error, an empty note,
 * or a map with a point list and a detail card. The map view is created once per context and
 * follows the screen's lifecycle, and renderRouteOnMap redraws it from scratch on each update.
 */
package com.example.familytracker.ui

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.example.familytracker.LocalAppGraph
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.Polyline
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.mapview.MapView
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Two consecutive drawn points more than this far apart, by haversine distance, end one line
 * segment and start the next.
 */
private const val MAX_ROUTE_SEGMENT_DISTANCE_METERS = 1_000.0
/**
 * 600 seconds. A timestamp gap strictly greater than this also splits the line, so a gap of
 * exactly 600 s does not.
 */
private const val MAX_ROUTE_SEGMENT_GAP_SECONDS = 10 * 60L
/**
 * Points whose accuracy is above this value are kept off the route line. A null accuracy counts as
 * accurate.
 */
private const val MAX_ROUTE_POINT_ACCURACY_METERS = 100.0

/**
 * Child variant: loads history by childDeviceId only. familyId appears only in the subtitle.
 */
@Composable
fun ChildRouteScreen(
    familyId: Long,
    childDeviceId: Long,
    modifier: Modifier = Modifier
) {
    val graph = LocalAppGraph.current

    // The loader drops points without coordinates, which makes the later !! safe. It sorts by
    // recordedAt and only then assigns index, so each index equals the point's position in the
    // returned list.
    RouteHistoryScreen(
        title = "Маршрут ребёнка",
        subtitle = "familyId: $familyId, childDeviceId: $childDeviceId",
        modifier = modifier,
        loadPoints = { from, to ->
            graph.repository
                .getLocationHistory(
                    childDeviceId = childDeviceId,
                    from = from,
                    to = to
                )
                .filter { point ->
                    point.latitude != null && point.longitude != null
                }
                .sortedBy { point ->
                    point.recordedAt
                }
                .mapIndexed { index, point ->
                    RoutePointUi(
                        index = index,
                        title = point.childName,
                        latitude = point.latitude!!,
                        longitude = point.longitude!!,
                        accuracy = point.accuracy,
                        batteryLevel = point.batteryLevel,
                        recordedAt = point.recordedAt
                    )
                }
        }
    )
}

/**
 * Parent variant: same pipeline, but the repository call also takes familyId, and each title joins
 * shownName and deviceName.
 */
@Composable
fun ParentRouteScreen(
    familyId: Long,
    parentDeviceId: Long,
    modifier: Modifier = Modifier
) {
    val graph = LocalAppGraph.current

    RouteHistoryScreen(
        title = "Маршрут взрослого",
        subtitle = "familyId: $familyId, parentDeviceId: $parentDeviceId",
        modifier = modifier,
        loadPoints = { from, to ->
            graph.repository
                .getParentLocationHistory(
                    familyId = familyId,
                    parentDeviceId = parentDeviceId,
                    from = from,
                    to = to
                )
                .filter { point ->
                    point.latitude != null && point.longitude != null
                }
                .sortedBy { point ->
                    point.recordedAt
                }
                .mapIndexed { index, point ->
                    RoutePointUi(
                        index = index,
                        title = "${point.shownName} — ${point.deviceName}",
                        latitude = point.latitude!!,
                        longitude = point.longitude!!,
                        accuracy = point.accuracy,
                        batteryLevel = point.batteryLevel,
                        recordedAt = point.recordedAt
                    )
                }
        }
    )
}

/**
 * loadPoints gets the period start and the current time as ISO_LOCAL_DATE_TIME strings. Selection,
 * placemark taps and the detail card all look points up by index, so indices should be unique
 * within one list.
 */
@Composable
private fun RouteHistoryScreen(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    loadPoints: suspend (from: String, to: String) -> List<RoutePointUi>
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A scope that survives recompositions. Reload clicks launch load() in it, and the period
    // effect cancels its children.
    val coroutineScope = rememberCoroutineScope()

    var selectedPeriod by remember {
        mutableStateOf(RoutePeriod.DAY)
    }

    // Starts true, so the first frame shows the spinner before the effect's first load runs.
    var isLoading by remember {
        mutableStateOf(true)
    }

    // A failed load sets this but keeps the previous routePoints, which decides which error branch
    // is shown below.
    var errorText by remember {
        mutableStateOf<String?>(null)
    }

    var routePoints by remember {
        mutableStateOf<List<RoutePointUi>>(emptyList())
    }

    // -1 means no point is selected. A successful load and placemark taps are the only writers.
    var selectedPointIndex by remember {
        mutableIntStateOf(-1)
    }

    // The same MapView is reused across loads and recompositions, so map objects and camera
    // persist between them.
    val mapView = rememberRouteMapViewWithLifecycle(
        context = context,
        lifecycleOwner = lifecycleOwner
    )

    // Reads selectedPeriod at call time, so a reload always uses the period currently shown.
    suspend fun load() {
        try {
            isLoading = true
            errorText = null

            val now = LocalDateTime.now()
            val formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

            // The start comes from the period, but the end is the separately taken now. Both are
            // local date-times without an offset.
            val from = selectedPeriod
                .from()
                .format(formatter)

            val to = now.format(formatter)

            val points = loadPoints(from, to)

            routePoints = points
            // Because points are sorted by recordedAt, the selection jumps to the last point after
            // each successful load, or to -1 when the list is empty.
            selectedPointIndex = points.lastOrNull()?.index ?: -1
        } catch (error: CancellationException) {
            // Rethrown so that a cancelled load ends without showing an error message.
            throw error
        } catch (error: Throwable) {
            // Shows the exception's own message when it has one, otherwise a fixed fallback.
            errorText = error.message ?: "Не удалось загрузить маршрут"
        } finally {
            // A cancelled load leaves the flag to the load that replaced it.
            if (currentCoroutineContext().isActive) isLoading = false
        }
    }

    // Keyed on the period, so choosing another period cancels the running load, and any reload,
    // and starts a new one.
    LaunchedEffect(
        selectedPeriod
    ) {
        // Cancels reloads started from the buttons. The LaunchedEffect coroutine is not a child of
        // this remembered scope, so the effect does not cancel itself here.
        coroutineScope.coroutineContext.cancelChildren()
        load()
    }

    // Recomputed on each recomposition. It is null when the index is -1 or matches no point.
    val selectedPoint = routePoints.firstOrNull { point ->
        point.index == selectedPointIndex
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            RouteHistoryTitle(title = title)
        }

        item {
            RouteHistorySubtitle(subtitle = subtitle)
        }

        item {
            RoutePeriodSelector(
                selectedPeriod = selectedPeriod,
                onPeriodSelected = { period ->
                    selectedPeriod = period
                }
            )
        }

        when {
            // Loading takes priority over every other state. While it lasts, the map item leaves
            // the list even though the old points stay in state.
            isLoading -> {
                item {
                    RouteLoadingIndicator()
                }
            }

            // An error is shown alone only when there are no points at all to fall back on.
            errorText != null && routePoints.isEmpty() -> {
                item {
                    RouteErrorMessage(
                        errorText = errorText!!
                    )
                }

                item {
                    RouteReloadButton(
                        onReload = {
                            coroutineScope.launch {
                                load()
                            }
                        }
                    )
                }
            }

            // A successful load that returned nothing ends here.
            routePoints.isEmpty() -> {
                item {
                    RouteEmptyPlaceholder()
                }

                item {
                    RouteReloadButton(
                        onReload = {
                            coroutineScope.launch {
                                load()
                            }
                        }
                    )
                }
            }

            else -> {
                item {
                    // The factory hands back the single remembered MapView instead of creating
                    // one, first taking it out of the holder it had before a reload. The update
                    // block redraws whenever routePoints or selectedPointIndex change.
                    AndroidView(
                        factory = { (mapView.parent as? ViewGroup)?.removeView(mapView); mapView },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(320.dp),
                        update = { view ->
                            renderRouteOnMap(
                                mapView = view,
                                points = routePoints,
                                selectedPointIndex = selectedPointIndex,
                                onPointSelected = { index ->
                                    selectedPointIndex = index
                                }
                            )
                        }
                    )
                }

                // Lists every point, including inaccurate ones that are left off the line.
                item {
                    RoutePointsList(
                        routePoints = routePoints
                    )
                }

                item {
                    SelectedRoutePointCard(
                        point = selectedPoint
                    )
                }

                // After a failed reload with earlier points still present, the message appears
                // under the old route instead of replacing it.
                if (errorText != null) {
                    item {
                        RouteErrorMessage(
                            errorText = errorText!!
                        )
                    }
                }

                item {
                    RouteReloadButton(
                        onReload = {
                            coroutineScope.launch {
                                load()
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun RouteHistoryTitle(title: String) {
    Text(text = title, style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun RouteHistorySubtitle(subtitle: String) {
    Text(text = subtitle, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun RoutePeriodSelector(
    selectedPeriod: RoutePeriod,
    onPeriodSelected: (RoutePeriod) -> Unit
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One chip per RoutePeriod entry, in declaration order. Clicking the selected chip sets
        // the same value, which does not restart the effect.
        RoutePeriod.entries.forEach { period ->
            FilterChip(
                selected = period == selectedPeriod,
                onClick = { onPeriodSelected(period) },
                label = { Text(period.title) }
            )
        }
    }
}

@Composable
private fun RouteLoadingIndicator() {
    CircularProgressIndicator()
}

@Composable
private fun RouteErrorMessage(errorText: String) {
    Text(text = errorText, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun RouteReloadButton(onReload: () -> Unit) {
    Button(onClick = onReload) {
        Text("Обновить")
    }
}

@Composable
private fun RouteEmptyPlaceholder() {
    Text("За выбранный период точек нет.")
}

@Composable
private fun RoutePointsList(routePoints: List<RoutePointUi>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = "Точек: ${routePoints.size}", style = MaterialTheme.typography.titleSmall)
        // Numbering is index + 1, and a null time shows as a dash.
        routePoints.forEach { point ->
            Text("${point.index + 1}. ${point.recordedAt ?: "—"} — ${point.latitude}, ${point.longitude}")
        }
    }
}

@Composable
private fun SelectedRoutePointCard(
    point: RoutePointUi?
) {
    // Shown when nothing is selected or the selected index no longer matches a point.
    if (point == null) {
        Text(
            text = "Точка не выбрана"
        )

        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = point.title,
            style = MaterialTheme.typography.titleSmall
        )

        Text(
            text = "Время: ${point.recordedAt ?: "—"}"
        )

        Text(
            text = "Latitude: ${point.latitude}"
        )

        Text(
            text = "Longitude: ${point.longitude}"
        )

        Text(
            text = "Accuracy: ${point.accuracy ?: "—"}"
        )

        Text(
            text = "Battery: ${point.batteryLevel ?: "—"}"
        )
    }
}

@Composable
private fun rememberRouteMapViewWithLifecycle(
    context: Context,
    lifecycleOwner: LifecycleOwner
): MapView {
    // A new context yields a new MapView. The DisposableEffect below is keyed on it, so the old
    // view's observer is removed.
    val mapView = remember(context) {
        MapView(context)
    }

    DisposableEffect(lifecycleOwner, mapView) {
        // Keeps the map view in step with the screen's lifecycle.
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                mapView.onStart()
            }

            override fun onStop(owner: LifecycleOwner) {
                mapView.onStop()
            }
        }

        // If the lifecycle is already started when the observer is added, it still receives
        // onStart, so the map starts at once.
        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            // Removing the observer on dispose stops a replaced lifecycle owner from driving this
            // map; a map still started stops with the screen.
            lifecycleOwner.lifecycle.removeObserver(observer)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
        }
    }

    return mapView
}

/**
 * Runs in the AndroidView update block, so it redraws the whole map on every change to points or
 * selection.
 */
private fun renderRouteOnMap(
    mapView: MapView,
    points: List<RoutePointUi>,
    selectedPointIndex: Int,
    onPointSelected: (Int) -> Unit
) {
    val map = mapView.mapWindow.map
    val mapObjects: MapObjectCollection = map.mapObjects

    // Removes the previous line, all placemarks and the selection marker, so nothing piles up
    // across redraws.
    mapObjects.clear()

    if (points.isEmpty()) {
        return
    }

    // Inaccurate points are left out of the route line but still get placemarks.
    val routePointsForDrawing = points.filter { point ->
        point.accuracy == null || point.accuracy <= MAX_ROUTE_POINT_ACCURACY_METERS
    }

    // Segmentation runs only on the filtered list, so gaps are measured between accurate
    // neighbours even when an inaccurate point lay between them.
    val routeSegments = buildRouteSegments(
        routePoints = routePointsForDrawing
    )

    routeSegments
        .forEach { segment ->
            if (segment.size <= 1) {
                return@forEach
            }

            val polyline = mapObjects.addPolyline(
                Polyline(
                    segment.map { point ->
                        Point(
                            point.latitude,
                            point.longitude
                        )
                    }
                )
            )

            polyline.strokeColor = Color.rgb(
                25,
                118,
                210
            )

            polyline.strokeWidth = 5f
        }

    points.forEach { point ->
        val placemark = mapObjects.addPlacemark()

        placemark.geometry = Point(
            point.latitude,
            point.longitude
        )

        // Stores the point's index so the tap listener can report which point was tapped.
        placemark.userData = point.index

        placemark.addTapListener(MapObjectTapListener { tappedPlacemark, _ ->
            val pointIndex = tappedPlacemark.userData as? Int

            if (pointIndex != null) {
                onPointSelected(pointIndex)
            }

            // Returning true marks the tap as handled. The listener is also kept in
            // placemarkTapListeners under its placemark.
            true
        }.also { placemarkTapListeners[placemark] = it })
    }

    val selectedPoint = points.firstOrNull { point ->
        point.index == selectedPointIndex
    }

    if (selectedPoint != null) {
        // A second placemark at the selected point's position, with no user data and no tap
        // listener of its own.
        val selectedPlacemark = mapObjects.addPlacemark()

        selectedPlacemark.geometry = Point(
            selectedPoint.latitude,
            selectedPoint.longitude
        )
    }

    // Centre on the selected point, or on the middle of the whole route.
    val focusPoints = selectedPoint?.let { point -> listOf(point) } ?: points

    // Azimuth and tilt are both 0. Zoom depends on the total point count, not on the focus: with 4
    // points it is 15, with 12 it is 13, and with 30 or more it is 11, even when a single point is
    // selected.
    map.move(
        CameraPosition(
            Point(
                focusPoints.map { point ->
                    point.latitude
                }.average(),
                focusPoints.map { point ->
                    point.longitude
                }.average()
            ),
            when {
                points.size < 5 -> 15f
                points.size < 30 -> 13f
                else -> 11f
            },
            0f,
            0f
        )
    )
}

// Splits the route where consecutive points are too far apart in distance or time.
private fun buildRouteSegments(
    routePoints: List<RoutePointUi>
): List<List<RoutePointUi>> {
    if (routePoints.isEmpty()) {
        return emptyList()
    }

    // Each segment list is added to segments as soon as it is created, so later adds to
    // currentSegment show up there without copying.
    val segments = mutableListOf<MutableList<RoutePointUi>>()

    var currentSegment = mutableListOf<RoutePointUi>()

    currentSegment.add(
        routePoints.first()
    )

    segments.add(
        currentSegment
    )

    // zipWithNext pairs each point with its successor. For [A, B, C] it yields (A, B) and (B, C);
    // a single point yields no pairs.
    routePoints
        .zipWithNext()
        .forEach { (previousPoint, nextPoint) ->
            val distanceMeters = distanceMeters(
                latitudeA = previousPoint.latitude,
                longitudeA = previousPoint.longitude,
                latitudeB = nextPoint.latitude,
                longitudeB = nextPoint.longitude
            )

            val timeGapSeconds = timeGapSeconds(
                first = previousPoint.recordedAt,
                second = nextPoint.recordedAt
            )

            // A missing or unparseable time never splits a segment on its own. Distance alone then
            // decides.
            val shouldStartNewSegment =
                distanceMeters > MAX_ROUTE_SEGMENT_DISTANCE_METERS ||
                    (
                        timeGapSeconds != null &&
                            timeGapSeconds > MAX_ROUTE_SEGMENT_GAP_SECONDS
                        )

            // For example, if B and C are 1.5 km apart, A, B, C become [A, B] and [C]. The lone
            // [C] is removed by the filter at the end.
            if (shouldStartNewSegment) {
                currentSegment = mutableListOf(
                    nextPoint
                )

                segments.add(
                    currentSegment
                )

                return@forEach
            }

            currentSegment.add(
                nextPoint
            )
        }

    // Drops single-point segments, so the result may be empty even for a non-empty input.
    return segments.filter { segment ->
        segment.size > 1
    }
}

private fun timeGapSeconds(
    first: String?,
    second: String?
): Long? {
    // If either timestamp cannot be parsed, there is no gap and the caller does not split.
    val firstMillis = parseRouteTimeMillis(first) ?: return null
    val secondMillis = parseRouteTimeMillis(second) ?: return null

    // abs makes the order of the arguments irrelevant. Integer division truncates, so 600 999 ms
    // becomes 600 s, which is not a split.
    return abs(secondMillis - firstMillis) / 1_000L
}

// Accepts timestamps with an offset; ones without are read as UTC.
private fun parseRouteTimeMillis(value: String?): Long? {
    // Null, empty and whitespace-only values give null without attempting a parse.
    if (value.isNullOrBlank()) {
        return null
    }

    // A value ending in Z or in an offset such as +03:00 parses here. Anything else falls through
    // to the local form below.
    return runCatching {
        OffsetDateTime.parse(value).toInstant().toEpochMilli()
    }.getOrNull()
        ?: runCatching {
            // A value with no offset is read as UTC. If this parse also fails, the result is null.
            LocalDateTime.parse(value)
                .atZone(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
}

// Haversine distance between two coordinates.
private fun distanceMeters(
    latitudeA: Double,
    longitudeA: Double,
    latitudeB: Double,
    longitudeB: Double
): Double {
    // Mean Earth radius in metres.
    val earthRadiusMeters = 6_371_000.0

    val firstLatitude = Math.toRadians(latitudeA)
    val secondLatitude = Math.toRadians(latitudeB)
    // Example: points 0.01° of latitude apart on the same meridian give deltaLatitude = 0.0001745
    // rad.
    val deltaLatitude = Math.toRadians(latitudeB - latitudeA)
    val deltaLongitude = Math.toRadians(longitudeB - longitudeA)

    // For that example a ≈ 7.6e-9, because the longitude term is zero.
    val a = sin(deltaLatitude / 2.0) * sin(deltaLatitude / 2.0) +
        cos(firstLatitude) * cos(secondLatitude) *
        sin(deltaLongitude / 2.0) * sin(deltaLongitude / 2.0)

    // Here c ≈ 0.0001745 rad, the central angle between the two points.
    val c = 2.0 * atan2(
        sqrt(a),
        sqrt(1.0 - a)
    )

    // 6 371 000 × 0.0001745 ≈ 1 112 m, which is above MAX_ROUTE_SEGMENT_DISTANCE_METERS and so
    // splits the route.
    return earthRadiusMeters * c
}
