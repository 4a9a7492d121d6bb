package co.raldevio.workspace

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import coil.Coil
import coil.ImageLoader
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {

  internal var updater: Updater? = null
  internal var openChat by mutableStateOf<String?>(null)
  internal var openAt by mutableStateOf<String?>(null)

  override fun onCreate(saved: Bundle?) {
    super.onCreate(saved)
    // Draw behind the system bars.
    enableEdgeToEdge()
    // Set up the call runtime and its UI state.
    Calls.init(this)
    // Images load through the app's shared HTTP client.
    Coil.setImageLoader(ImageLoader.Builder(this).okHttpClient(Net.http).crossfade(true).build())
    updater = Updater(this)
    // Unless in Lite mode, a signed-in launch goes straight to the web app.
    if (!updater!!.onIntent(intent) && Net.signedIn() && !Mode.lite(this)) {
      toPro(intent)
      // toPro has already finished this activity, so no content is set.
      return
    }
    updater!!.greet()
    route(intent)
    setContent {
      RaldevioTheme {
        val call by Calls.ui.collectAsState()
        // While a call is active, the status-bar insets are consumed for the content below the CallBar.
        val pinnedCall = call.id.isNotEmpty() && !call.over
        Column(Modifier.fillMaxSize()) {
          CallBar()
          Box(Modifier.weight(1f).then(if (pinnedCall) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)) {
            var signedIn by remember { mutableStateOf(Net.signedIn()) }
            val d by Store.data.collectAsState()
            // Session ended server-side: sign out and show the login screen.
            LaunchedEffect(d.error) {
              if (d.error == "signed-out") { Net.signOut(); Store.stop(); signedIn = false }
            }
            if (!signedIn) {
              LoginScreen(onLogin = {
                signedIn = true
                afterSignIn()
                if (!Mode.lite(this@MainActivity)) toPro(null)
              })
            } else {
              // Runs each time the signed-in branch enters composition, including cold starts
              // already signed in.
              LaunchedEffect(Unit) { afterSignIn() }
              val open = openChat
              if (open != null) {
                BackHandler { openChat = null }
                // An open chat replaces Home.
                Box(Modifier.fillMaxSize()) {
                  // The call title is empty when the chat is not in the store.
                  ChatScreen(chatId = open, openAt = openAt, onClose = { openChat = null; openAt = null }, onCall = { video ->
                    CallActivity.start(this@MainActivity, open, video, Store.data.value.chans[open]?.let { Store.chatName(it) } ?: "")
                  }, onOpenChat = { openChat = it }, onWeb = { web(it) })
                }
              } else HomeScreen(
                onOpenChat = { openChat = it },
                onWeb = { web(it) },
                onPro = { Mode.set(this@MainActivity, false); toPro(null) },
                onCheck = { updater?.check(true) },
                onSignOut = { signOut(); signedIn = false },
              )
              PermissionsGate(this@MainActivity)
            }
          }
        }
      }
    }
  }

  // Common start for an authenticated session (used on first login and cold starts).
  internal fun afterSignIn() {
    Store.start(this)
    Reminders.rearm(applicationContext)
    Minutes.sendLeft(applicationContext)
    // Register this device's FCM token with the server.
    try { FirebaseMessaging.getInstance().token.addOnSuccessListener { tk -> if (!tk.isNullOrEmpty()) { Push.remember(this, tk); lifecycleScope.launch { try { Net.post("/api/push/register", JSONObject().put("token", tk)) } catch (_: Exception) {} } } } } catch (_: Exception) {}
  }

  // Unregister this device's push token (best-effort), then clear the session.
  internal fun signOut() {
    lifecycleScope.launch {
      try { Net.post("/api/push/unregister", JSONObject().put("token", Push.token(this@MainActivity))) } catch (_: Exception) {}
      try { Net.post("/api/logout") } catch (_: Exception) {}
      // The session is cleared only after both posts, so they are sent while still signed in;
      // failures are ignored.
      Net.signOut()
    }
    // Store stops at once, without waiting for the posts above.
    Store.stop()
  }

  override fun onResume() {
    super.onResume()
    updater?.onResume()
    Store.visible = true
    // Fast mode is on only while a chat is open.
    Store.fast = openChat != null
    Store.nudge()   // check for changes on return
    // Drain queued uploads while in the foreground.
    Uploads.init(this)
    Uploads.pump()
  }
  // Home-screen widget: repaint when the app goes to the background.
  override fun onPause() { super.onPause(); Store.visible = false; Store.fast = false; Widget.refresh(this, true) }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // An intent the updater handles is not routed.
    if (updater?.onIntent(intent) == true) return
    route(intent)
  }

  private fun route(i: Intent?) {
    // Intents without data change nothing.
    val deep = i?.data?.toString() ?: return
    // Chat deep link: #/messages/{id}, optionally jumping to a message via m=.
    val mid = Regex("""#/messages/([A-Za-z0-9_-]+)""").find(deep)
    // "#/messages/abc?m=x1" opens chat abc at message x1; without m=, openAt becomes null.
    if (mid != null) { openChat = mid.groupValues[1]; openAt = Regex("""[?&]m=([\w-]+)""").find(deep)?.groupValues?.get(1) }
    else if (deep.contains("#/messages")) openChat = null
    // Other app deep links open in the in-app web page.
    else if (deep.startsWith(Net.BASE + "/") && deep.contains("#/")) web(deep.substringAfter("#/"))
  }

  // Leave the native home: open the web app in a fresh task, then end this activity.
  internal fun toPro(i: Intent?) {
    afterSignIn()
    // Only links under Net.BASE/ are passed on; any other or missing link opens the messages page.
    val deep = i?.data?.takeIf { it.toString().startsWith(Net.BASE + "/") } ?: Uri.parse(Net.BASE + "/#/messages")
    startActivity(Intent(this, WebActivity::class.java)
      .setAction(Intent.ACTION_VIEW)
      .setData(deep)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
  }

  // Opens BASE/#/{hash} in the in-app web page (WebActivity).
  internal fun web(hash: String) {
    startActivity(Intent(this, WebActivity::class.java)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("${Net.BASE}/#/$hash")))
  }
}
