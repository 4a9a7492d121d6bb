/*
 * Shows a dimmed full-screen overlay that lists the permissions the app still lacks, with an Allow
 * button for each and a way to dismiss the overlay. A lifecycle observer bumps a resume counter,
 * and that counter keys the remembered result of Permissions.missing, so the list is recomputed
 * after every resume. Dismissing writes both Permissions.later and a local state flag. When
 * nothing is missing or later is set, the composable returns before drawing anything.
 */
package co.raldevio.workspace

import android.app.Activity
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
                    Icon(perm.icon, null, tint = Orange, modifier = Modifier.size(24.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(perm.title, color = look.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(perm.why, color = look.muted, fontSize = 13.sp)
                    }
                    // Only asks; the row stays visible until a later resume recomputes the missing
                    // list.
                    Button(
                        onClick = { Permissions.ask(activity, perm.key) },
                        colors = ButtonDefaults.buttonColors(containerColor = Orange),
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
