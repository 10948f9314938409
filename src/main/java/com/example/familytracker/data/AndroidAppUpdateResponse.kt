/*
 * Server reply to the Android update check: latest version, required and available flags, minimum
 * supported build, and download and changelog links.
 */
package com.example.familytracker.data

data class AndroidAppUpdateResponse(
    val versionCode: Long,
    val versionName: String,
    val minSupportedVersionCode: Long = 0,
    val required: Boolean,
    val updateAvailable: Boolean,
    val downloadUrl: String,
    val changelogUrl: String,
    val changelog: List<String> = emptyList()
)
