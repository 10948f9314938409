// Plain stand-in for Yandex MapKit's mapview.MapView (the real renderer with native libraries can't load here).
// It draws a plain background, polylines as lines and placemarks as dots, in an equirectangular
// projection around the camera target.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import kotlin.math.cos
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

        val camera = mapWindow.map.cameraPosition
        val pixelsPerDegree = 256.0 * 2.0.pow(camera.zoom.toDouble()) / 360.0
        val longitudeFactor = cos(Math.toRadians(camera.target.latitude))
        fun x(point: Point) =
            (width / 2.0 + (point.longitude - camera.target.longitude) * longitudeFactor * pixelsPerDegree).toFloat()
        fun y(point: Point) =
            (height / 2.0 - (point.latitude - camera.target.latitude) * pixelsPerDegree).toFloat()

        mapWindow.map.mapObjects.objects.forEach { mapObject ->
            when (mapObject) {
                is PolylineMapObject -> {
                    paint.style = Paint.Style.STROKE
                    paint.color = mapObject.strokeColor
                    paint.strokeWidth = mapObject.strokeWidth
                    mapObject.geometry.points.zipWithNext { a, b ->
                        canvas.drawLine(x(a), y(a), x(b), y(b), paint)
                    }
                }

                is PlacemarkMapObject -> {
                    paint.style = Paint.Style.FILL
                    paint.color = Color.rgb(25, 118, 210)
                    val radius = 8f * (mapObject.iconStyle?.scale ?: 1f)
                    canvas.drawCircle(x(mapObject.geometry), y(mapObject.geometry), radius, paint)
                }
            }
        }
    }
}
