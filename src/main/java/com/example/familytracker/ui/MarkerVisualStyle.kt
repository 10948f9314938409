package com.example.familytracker.ui

import android.graphics.PointF

/**
 * Pairs a marker icon scale with the anchor point used when drawing it.
 */
private data class MarkerVisualStyle(val scale: Float, val anchor: PointF)
