/*
 * Checks each permission and special-access setting the app relies on, and sends the user to the
 * right grant dialog or settings screen for one of them. missing builds Item entries whose key
 * strings are the same keys ask dispatches on, so a screen can list missing items and pass a
 * tapped item's key straight back. Runtime grants remember in the "perm" preferences which
 * permissions were already requested, so they can tell a first request from one the system will no
 * longer show.
 */
package co.raldevio.workspace

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The runtime permissions and special-access toggles the app needs, with
 * the single check that finds every one still missing. Notifications count
 * as missing when either the runtime grant or the app's notification
 * setting is off.
 */
object Permissions {

    /**
     * key is the dispatch value that ask matches on, while title and why are the text shown for
     * the item.
     */
    data class Item(val key: String, val icon: ImageVector, val title: String, val why: String)

    var later = false

    /** Everything still missing, in the order the gate lists it. */
    fun missing(ctx: Context): List<Item> {
        val list = mutableListOf<Item>()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below API 33 there is no runtime grant for notifications, so only the app's notification
        // setting decides.
        val notifyRuntime = Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (notifyRuntime || !nm.areNotificationsEnabled()) {
            list.add(Item("notify", Icons.Filled.Notifications, "Notifications",
                "Messages, mentions and calls reach you."))
        }
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            list.add(Item("mic", Icons.Filled.Mic, "Microphone", "For calls and voice messages."))
        }
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            list.add(Item("camera", Icons.Filled.Videocam, "Camera", "For video calls and photos."))
        }
        // Full-screen intents need their own grant from API 34.
        if (Build.VERSION.SDK_INT >= 34 && !nm.canUseFullScreenIntent()) {
            list.add(Item("full", Icons.Filled.PhoneInTalk, "Calls on the lock screen",
                "A call rings full screen and wakes the phone."))
        }
        // Draw over other apps.
        if (!Settings.canDrawOverlays(ctx)) {
            list.add(Item("overlay", Icons.Filled.OpenInNew, "Show over other apps",
                "A call opens its ringing screen while you're in another app."))
        }
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The battery item stays missing until the system exempts this package from battery
        // optimizations.
        if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
            list.add(Item("battery", Icons.Filled.BatteryChargingFull,
                "Run in the background", "Calls and messages arrive while the phone sleeps."))
        }
        // Items are added in a fixed order: notify, mic, camera, full, overlay, battery. An empty
        // list means nothing is missing.
        return list
    }

    /**
     * Ask the user for one permission item. Runtime grants try the system
     * dialog; once a permission was asked before and the dialog no longer
     * shows ("don't ask again"), the user is sent to the app's settings
     * page instead. Special-access items open their settings screen.
     */
    fun ask(a: Activity, key: String) {
        val pkgUri = Uri.parse("package:${a.packageName}")
        // If starting the intent throws, for example when no screen handles that action, it falls
        // back to the app details page.
        fun go(intent: Intent) = try {
            a.startActivity(intent)
        } catch (_: Exception) {
            a.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri))
        }
        // For each permission name, the preference entry records whether it was requested before.
        fun askRuntime(perm: String) {
            val prefs = a.getSharedPreferences("perm", Context.MODE_PRIVATE)
            // shouldShow is false on first ask and after "don't ask again".
            if (!a.shouldShowRequestPermissionRationale(perm) &&
                prefs.getBoolean(perm, false)
            ) {
                go(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri))
            } else {
                prefs.edit().putBoolean(perm, true).apply()
                // The outcome comes back through the activity's permission result callback with
                // this request code.
                a.requestPermissions(arrayOf(perm), 73)
            }
        }
        // Unknown keys do nothing. "full" does nothing below API 34. For "notify", when the
        // runtime grant is already held or not needed, the app's notification settings open so the
        // user can switch the setting on.
        when (key) {
            "notify" -> if (Build.VERSION.SDK_INT >= 33 &&
                a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) askRuntime(Manifest.permission.POST_NOTIFICATIONS) else go(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName))
            "mic" -> askRuntime(Manifest.permission.RECORD_AUDIO)
            "camera" -> askRuntime(Manifest.permission.CAMERA)
            "full" -> if (Build.VERSION.SDK_INT >= 34) go(
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkgUri))
            "overlay" -> go(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkgUri))
            "battery" -> go(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri))
        }
    }
}
