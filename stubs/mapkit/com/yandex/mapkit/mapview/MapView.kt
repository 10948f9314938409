// Plain stand-in for Yandex MapKit's mapview.MapView (the real renderer with native libraries can't load here).
// It draws a plain background, polylines as lines and placemarks as dots, in an equirectangular
// projection around the camera target, and hands a tap on a dot to the placemark's tap listeners
// (topmost first, until one returns true) and any other tap to the map's input listeners.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow

class MapView(context: Context) : View(context) {
    val mapWindow = MapWindow(Map { invalidate() })

    internal var started = false
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun onStart() {
        started = true
        invalidate()
    }

    fun onStop() {
        started = false
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(235, 235, 230))
        if (!started) return

        mapWindow.map.mapObjects.objects.forEach { mapObject ->
            when (mapObject) {
                is PolylineMapObject -> {
                    paint.style = Paint.Style.STROKE
                    paint.color = mapObject.strokeColor
                    paint.strokeWidth = mapObject.strokeWidth
                    mapObject.geometry.points.zipWithNext { a, b ->
                        canvas.drawLine(screenX(a), screenY(a), screenX(b), screenY(b), paint)
                    }
                }

                is PlacemarkMapObject -> {
                    paint.style = Paint.Style.FILL
                    paint.color = Color.rgb(25, 118, 210)
                    canvas.drawCircle(screenX(mapObject.geometry), screenY(mapObject.geometry), radius(mapObject), paint)
                }
            }
        }
    }

    private var downX = 0f
    private var downY = 0f

    /**
     * Drags, pinches and long presses do nothing, so only Map.move changes the camera and
     * onMapLongTap never fires; real MapView pans, zooms and reports long taps.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }

            MotionEvent.ACTION_UP ->
                if (started && hypot(event.x - downX, event.y - downY) <= ViewConfiguration.get(context).scaledTouchSlop) {
                    tap(event.x, event.y)
                }
        }
        return true
    }

    private fun tap(tapX: Float, tapY: Float) {
        val map = mapWindow.map
        val point = Point(latitude(tapY), longitude(tapX))
        val handled = map.mapObjects.objects.asReversed()
            .filterIsInstance<PlacemarkMapObject>()
            .filter { hypot(screenX(it.geometry) - tapX, screenY(it.geometry) - tapY) <= radius(it) }
            .any { placemark -> placemark.tapListeners.toList().any { it.onMapObjectTap(placemark, point) } }
        if (!handled) map.inputListeners.toList().forEach { it.onMapTap(map, point) }
    }

    private fun radius(placemark: PlacemarkMapObject) = 8f * (placemark.iconStyle?.scale ?: 1f)

    private val camera get() = mapWindow.map.cameraPosition
    private val pixelsPerDegree get() = 256.0 * 2.0.pow(camera.zoom.toDouble()) / 360.0
    private val longitudeFactor get() = cos(Math.toRadians(camera.target.latitude))

    /**
     * Unlike real MapView's Mercator projection, this flat one misplaces points that lie far from
     * the camera target.
     */
    internal fun screenX(point: Point) =
        (width / 2.0 + (point.longitude - camera.target.longitude) * longitudeFactor * pixelsPerDegree).toFloat()

    internal fun screenY(point: Point) =
        (height / 2.0 - (point.latitude - camera.target.latitude) * pixelsPerDegree).toFloat()

    private fun longitude(x: Float) = camera.target.longitude + (x - width / 2.0) / (longitudeFactor * pixelsPerDegree)

    private fun latitude(y: Float) = camera.target.latitude - (y - height / 2.0) / pixelsPerDegree
}
