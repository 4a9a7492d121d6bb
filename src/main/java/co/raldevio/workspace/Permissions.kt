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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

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

/*
 * Shows a dimmed full-screen overlay that lists the permissions the app still lacks, with an Allow
 * button for each and a way to dismiss the overlay. A lifecycle observer bumps a resume counter,
 * and that counter keys the remembered result of Permissions.missing, so the list is recomputed
 * after every resume. Dismissing writes both Permissions.later and a local state flag. When
 * nothing is missing or later is set, the composable returns before drawing anything.
 */
@Composable
fun PermissionsGate(activity: Activity) {
    val context = LocalContext.current
    // Only used as a remember key; its value is never read for anything else.
    var resumes by remember { mutableStateOf(0) }
    // Starts from Permissions.later; setting this local state is what hides the overlay within the
    // current composition.
    var later by remember { mutableStateOf(Permissions.later) }
    val owner = LocalLifecycleOwner.current
    // Re-check the missing permissions each time the screen resumes (e.g. back from settings).
    DisposableEffect(owner) {
        // Each ON_RESUME moves the counter on, for example 0 to 1 after returning from a
        // permission dialog, which invalidates the cached list below.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) resumes++ }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the owner changes, stops a stale observer from
        // still counting resumes.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Between resumes the list is cached, so a newly granted permission only drops off after the
    // next resume.
    val missing = remember(resumes) { Permissions.missing(context) }
    // Returns before reading LocalLook, so nothing at all is drawn when hidden.
    if (later || missing.isEmpty()) return
    val look = LocalLook.current

    // Alpha 0xB3 is 179 of 255, about 70 percent opaque black behind the card.
    Box(
        Modifier.fillMaxSize().background(Color(0xB3000000)),
        contentAlignment = Alignment.Center,
    ) {
        // The first padding gives the card an outer margin, and the padding after background
        // spaces its content; scrolling keeps long lists reachable.
        Column(
            Modifier
                .padding(20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(look.card)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Allow Raldevio to reach you", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(
                "So calls ring and wake the phone, as WhatsApp and Telegram do.",
                color = look.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )
            for (perm in missing) {
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(perm.icon, null, tint = orange, modifier = Modifier.size(24.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(perm.title, color = look.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(perm.why, color = look.muted, fontSize = 13.sp)
                    }
                    // Only asks; the row stays visible until a later resume recomputes the missing
                    // list.
                    Button(
                        onClick = { Permissions.ask(activity, perm.key) },
                        colors = ButtonDefaults.buttonColors(containerColor = orange),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    ) { Text("Allow") }
                }
            }
            // Sets the shared flag and the local one, so the overlay disappears immediately.
            TextButton(
                onClick = { Permissions.later = true; later = true },
                modifier = Modifier.align(Alignment.End).padding(top = 6.dp),
            ) { Text("Not now", color = look.muted) }
        }
    }
}
