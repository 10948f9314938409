/*
 * Checks what the family map and the route screens draw on the MapView, not only the text they
 * show. Location data goes straight to the server. A child device pairs with its code and posts a
 * batch, while the owner turns sharing on and posts as a parent device. Timestamps start two hours
 * back, so they fall inside the 24-hour period and outside the one-hour period. The helpers find
 * the MapView in the view tree, read its map objects as coordinate pairs, and tap a placemark by
 * sending touch events at its screen position.
 */
package com.example.familytracker

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.familytracker.data.ClaimChildDevicePairCodeRequest
import com.example.familytracker.data.CreateFamilyRequest
import com.example.familytracker.data.DeviceLocationBatchRequest
import com.example.familytracker.data.DeviceLocationItemRequest
import com.example.familytracker.data.ParentLocationBatchRequest
import com.example.familytracker.data.ParentLocationItemRequest
import com.example.familytracker.data.RegisterChildDeviceRequest
import com.example.familytracker.data.UpdateMemberSettingsRequest
import com.example.familytracker.stub.StubBackend
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import java.time.Duration
import java.time.Instant
import java.util.UUID

/** The family map and the route histories of a child device and a parent device. */
class MapRouteTest : AppTestBase() {
    private val owner = newAccount("Анна Владелец")
    private val familyName = "Семья ${owner.take(9)}"
    private val familyId = runBlocking { api(owner).createFamily(CreateFamilyRequest(familyName)).id }

    /** Two hours ago and then [minutes] later: inside "24 часа", outside "1 час". */
    private fun at(minutes: Long) = Instant.now().minus(Duration.ofHours(2)).plus(Duration.ofMinutes(minutes)).toString()

    /** A child's phone paired with its code sends [points] (lat, lon) five minutes apart. */
    private fun childSends(vararg points: Pair<Double, Double>) = runBlocking {
        // Each call registers a new child named "Маша", so the device and its code are new every
        // time.
        val code = api(owner).registerChildDevice(
            RegisterChildDeviceRequest(familyId, "Маша", UUID.randomUUID().toString(), "ANDROID_CHILD")
        ).pairCode!!
        // The code is claimed with api() and no account, as the child's phone would do it. This
        // yields the token the batch is sent with.
        val token = api().claimChildDevicePairCode(ClaimChildDevicePairCodeRequest(code)).deviceApiToken
        // Point i is stamped at(5 * i), which is two hours ago plus 5·i minutes. Three points
        // therefore land 2 h, 1 h 55 min and 1 h 50 min before now, in the order given, as
        // ISO-8601 instants.
        api().sendDeviceLocations("Bearer $token", DeviceLocationBatchRequest(points.mapIndexed { i, (lat, lon) ->
            DeviceLocationItemRequest(lat, lon, 10.0, 80, at(5L * i))
        }))
    }

    /** The owner shares the location and a parent phone of theirs sends [points] five minutes apart. */
    private fun parentSends(vararg points: Pair<Double, Double>) = runBlocking {
        // Sharing is turned on before the batch is sent.
        api(owner).updateMyMemberSettings(familyId, UpdateMemberSettingsRequest(true, null))
        // A random uuid makes the parent device new on every call.
        api(owner).sendParentLocations(familyId, UUID.randomUUID().toString(), "Pixel", "ANDROID",
            ParentLocationBatchRequest(points.mapIndexed { i, (lat, lon) -> ParentLocationItemRequest(lat, lon, 10.0, 70, at(5L * i)) }))
    }

    /** The MapView hosted in the current screen. */
    private fun mapView(): MapView? {
        // Searches the view tree depth-first from the decor view and returns the first MapView, or
        // null when the screen hosts none.
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }

    /** What the app drew on the MapView hosted in the current screen. */
    private fun drawn(): List<MapObject> = mapView()?.mapWindow?.map?.mapObjects?.objects.orEmpty()

    /** A finger's tap on the MapView where it drew the placemark at [at]. */
    private fun tapPlacemark(at: Pair<Double, Double>) = compose.runOnUiThread {
        val view = mapView()!!
        // Coordinates are compared exactly, which works because the test reads back the same
        // doubles it sent.
        val point = drawn().filterIsInstance<PlacemarkMapObject>().first { it.geometry.pair() == at }.geometry
        // A down and then an up at the same spot, both at event time 0, make one tap. Each event
        // is recycled after it is dispatched.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(0, 0, action, view.screenX(point), view.screenY(point), 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private fun Point.pair() = latitude to longitude
    /**
     * A set ignores order. polylines keeps each line's point order, so an equal list means one
     * line through the points in the order sent.
     */
    private fun placemarks() = drawn().filterIsInstance<PlacemarkMapObject>().map { it.geometry.pair() }.toSet()
    private fun polylines() = drawn().filterIsInstance<PolylineMapObject>().map { line -> line.geometry.points.map { it.pair() } }

    /**
     * Polls the check for up to ten seconds.
     */
    private fun waitForDrawn(check: () -> Boolean) = compose.waitUntil(10_000) { check() }

    private fun openMap() {
        signIn(owner)
        click(familyName)
        waitForText("Карта семьи")
    }

    /** Scrolls the screen's list to [text], as a user does to see what lies below. */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun openRoute(button: String) {
        openMap()
        // "Снимок" appears once the map screen has loaded, so the scroll that follows finds its
        // list.
        waitForText("Снимок")
        scrollTo(button)
        click(button)
    }

    @Test
    fun mapShowsChildAndParentAndLeavesHiddenMemberOut() {
        val child = 55.7501 to 37.6101
        val parent = 55.7602 to 37.6202
        childSends(child)
        parentSends(parent)
        openMap()
        waitForText("Снимок")
        scrollTo("Одна общая карта")
        // Both the child's point and the parent's point must be drawn as placemarks.
        waitForDrawn { placemarks() == setOf(child, parent) }

        // A tap on the child's dot takes the child off the map, as its card's button does.
        tapPlacemark(child)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Маша", substring = true) and hasText("Статус: не на карте"))
        waitForText("Статус: на карте")

        // The owner switches themself off the map on the roles screen; back on the map only the child is left.
        click("Роли")
        waitForText("Участники")
        // Takes the first toggleable node on the roles screen as the owner's own map switch.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        click("Карта")
        waitForText("Снимок")
        scrollTo("Одна общая карта")
        // With the owner hidden, only the child's placemark remains.
        waitForDrawn { placemarks() == setOf(child) }
    }

    @Test
    fun childRouteDrawsPointsAndLineAndEmptyPeriodShowsEmptyState() {
        val route = listOf(55.7501 to 37.6101, 55.7511 to 37.6111, 55.7521 to 37.6121)
        childSends(*route.toTypedArray())
        openRoute("Открыть маршрут ребёнка")
        // Requires three placemarks and a single line through them in the order sent.
        waitForDrawn { placemarks() == route.toSet() && polylines() == listOf(route) }
        scrollTo("Точек: 3") // the list of points under the map

        // The last point is selected at first; a tap on the first point's dot selects it instead.
        scrollTo("Latitude: 55.7521")
        tapPlacemark(route.first())
        scrollTo("Latitude: 55.7501")

        // All points are from 1 h 50 min to 2 h old, so the one-hour period holds none of them.
        scrollTo("1 час")
        click("1 час")
        waitForText("За выбранный период точек нет.")
    }

    @Test
    fun parentRouteDrawsPointsAndLine() {
        val route = listOf(55.7602 to 37.6202, 55.7612 to 37.6212, 55.7622 to 37.6222)
        parentSends(*route.toTypedArray())
        openRoute("Открыть маршрут родителя")
        waitForText("Маршрут взрослого")
        waitForDrawn { placemarks() == route.toSet() && polylines() == listOf(route) }
        scrollTo("Точек: 3") // the list of points under the map

        // The session ends on a reload: the sign-in screen takes the route's place, and its map stops.
        val routeMap = mapView()!!
        // The map is held before the reload because the sign-in screen will replace the route
        // screen. With refresh tokens revoked and access tokens expired, the reload cannot renew
        // the session.
        StubBackend.revokeRefreshTokens()
        StubBackend.expireAccessTokens()
        scrollTo("Обновить")
        click("Обновить")
        waitForText("Сессия истекла. Войдите снова.")
        // The route's map must have been stopped once its screen left.
        assertFalse(routeMap.started)
    }
}
