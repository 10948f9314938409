package com.example.familytracker.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object AppVersionReader {
    /**
     * The installed versionCode, as the update endpoint's currentVersionCode expects it.
     */
    fun versionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
}
