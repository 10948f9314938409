/*
 * Pairs an icon scale factor with a PointF anchor for a marker.
 */
package com.example.familytracker.ui

import android.graphics.PointF

internal data class MarkerVisualStyle(val scale: Float, val anchor: PointF)
