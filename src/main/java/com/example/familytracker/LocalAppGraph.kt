/*
 * Composition local for the AppGraph; reading it without a provider throws.
 */
package com.example.familytracker

import androidx.compose.runtime.compositionLocalOf

val LocalAppGraph = compositionLocalOf<AppGraph> {
    error("AppGraph not provided")
}
