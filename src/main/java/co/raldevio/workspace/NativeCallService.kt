package co.raldevio.workspace

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps a native call's microphone (and camera, when on) alive while the app is in the background;
 * Calls starts it in begin() and stops it in teardown(). A screen share's consent comes here too
 * (share()), as the projection may only be taken once the service is in the foreground with its type.
 */
class NativeCallService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("call") == null)
            nm.createNotificationChannel(NotificationChannel("call", "Ongoing call", NotificationManager.IMPORTANCE_LOW))
        val c = Calls.ui.value
        @Suppress("DEPRECATION")
        val share = i?.getParcelableExtra<Intent>("share")
        // Tapping goes back to the call screen.
        val back = PendingIntent.getActivity(this, 3, Intent(this, CallActivity::class.java).setAction("co.raldevio.call.${c.id}")
            .putExtra("id", c.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        @Suppress("DEPRECATION")
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "call") else Notification.Builder(this)
        val n = b.setSmallIcon(R.drawable.ic_stat).setColor(0xFF34C759.toInt())
            .setContentTitle(c.title.ifEmpty { "Call in progress" }).setContentText("Call in progress")
            .setContentIntent(back).setOngoing(true).build()
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or (if (c.camOn) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                    (if (share != null) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
                startForeground(ID, n, type)
            } else startForeground(ID, n)
            share?.let { Calls.beginShare(it) }
        } catch (e: RuntimeException) {
            // The system refused (no microphone permission): the call goes on while the app is open.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 7202

        /** Shares the screen with the consent the screen-capture dialog gave. */
        fun share(c: Context, data: Intent) {
            c.startForegroundService(Intent(c, NativeCallService::class.java).putExtra("share", data))
        }
    }
}
