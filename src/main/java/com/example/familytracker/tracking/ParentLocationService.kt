package com.example.familytracker.tracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.familytracker.FamilyTrackerApp
import com.example.familytracker.data.DeviceIdentity
import com.example.familytracker.data.ParentLocationItemRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Foreground service (type location) that sends each platform location fix of this phone as the
 * parent's location in one family. Restarted by the system without an intent, it takes the family
 * from ParentTrackingStore.
 */
class ParentLocationService : Service(), LocationListener {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var familyId: Long? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.takeIf { it.hasExtra(EXTRA_FAMILY_ID) }?.getLongExtra(EXTRA_FAMILY_ID, 0L)
            ?: ParentTrackingStore.familyId(this)?.takeIf { ParentTrackingStore.isEnabled(this) }
        // startForeground comes first in every case: a service started in the foreground must call it.
        val foreground = runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        }.isSuccess
        if (id == null || !foreground) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (id != familyId) {
            familyId = id
            requestUpdates()
        }
        return START_STICKY
    }

    private fun requestUpdates() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.removeUpdates(this)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in manager.allProviders }
            .forEach { provider ->
                // Thrown without the location permission; that provider is then skipped.
                runCatching { manager.requestLocationUpdates(provider, INTERVAL_MS, 0f, this, Looper.getMainLooper()) }
            }
    }

    override fun onLocationChanged(location: Location) {
        val id = familyId ?: return
        val item = ParentLocationItemRequest(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            batteryLevel = null,
            recordedAt = Instant.ofEpochMilli(location.time.takeIf { it > 0 } ?: System.currentTimeMillis()).toString(),
        )
        val repository = (application as FamilyTrackerApp).appGraph.repository
        scope.launch {
            // A failed send is dropped; the next fix is sent on its own.
            runCatching {
                repository.sendParentLocations(
                    familyId = id,
                    deviceUuid = DeviceIdentity.currentDeviceUuid(this@ParentLocationService),
                    deviceName = DeviceIdentity.currentDeviceName(),
                    platform = DeviceIdentity.currentPlatform(),
                    items = listOf(item),
                )
            }
        }
    }

    // Abstract before Android 11, so they are given bodies here.
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Передача координат", NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Передача координат")
            .setContentText("Ваше местоположение передаётся семье")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val EXTRA_FAMILY_ID = "familyId"
        private const val CHANNEL_ID = "parent_location"
        private const val NOTIFICATION_ID = 1001
        private const val INTERVAL_MS = 10_000L

        fun start(context: Context, familyId: Long) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ParentLocationService::class.java).putExtra(EXTRA_FAMILY_ID, familyId),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ParentLocationService::class.java))
        }
    }
}
