package co.raldevio.workspace

import android.app.Activity
import android.content.Context
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/** This device's Firebase push token: kept in the app prefs, registered with the server while signed in. */
object Push {
    @JvmStatic fun remember(ctx: Context, token: String) =
        ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).edit().putString("push", token).apply()

    /** The last token Firebase gave, or "" before the first. */
    @JvmStatic fun token(ctx: Context): String =
        ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).getString("push", "") ?: ""

    /** Web mode: fetch the token, keep it and register it; the page itself reads it through RaldevioApp.pushToken(). */
    @JvmStatic fun start(a: Activity, web: WebView) {
        val ctx = a.applicationContext
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { tk ->
                if (tk.isNullOrEmpty()) return@addOnSuccessListener
                remember(ctx, tk)
                // The web app shares the cookie jar, so a sign-in there covers this call too.
                if (Net.signedIn()) Thread { try { Net.postNow("/api/push/register", JSONObject().put("token", tk)) } catch (_: Exception) {} }.start()
            }
        } catch (_: Exception) {}   // no Firebase app configured: no push
    }
}
