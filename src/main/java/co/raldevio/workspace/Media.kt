/*
 * Decides whether media may load automatically and remembers which media ids were already loaded.
 * The id set is read once from the prefs JSON into a cache that isLoaded and markLoaded share, and
 * markLoaded writes it back when a new id arrives.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONArray

/** Tracks which media ids are already on the device (the last 3000 are kept). */
object Media {
    fun unmetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Having no active network, or no capabilities for it, counts as metered.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Cache filled by loadedIds; it is null until the first read.
     */
    private var loaded: MutableSet<String>? = null
    private fun loadedIds(ctx: Context): MutableSet<String> =
        loaded ?: run {
            val s = try {
                val a = JSONArray(ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).getString("loaded", "[]"))
                buildSet { for (i in 0 until a.length()) add(a.getString(i)) }.toMutableSet()
            } catch (e: Exception) { mutableSetOf() }
            s.also { loaded = it }
        }
    fun isLoaded(ctx: Context, id: String) = loadedIds(ctx).contains(id)
    fun markLoaded(ctx: Context, id: String) {
        val s = loadedIds(ctx)
        // Only a newly added id triggers a write. The saved copy keeps the 3000 newest ids by
        // insertion order, while the cached set is not trimmed.
        if (s.add(id)) ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).edit()
            .putString("loaded", JSONArray(s.toList().takeLast(3000)).toString()).apply()
    }

    /**
     * True when the auto flag in d.prefs is set, or otherwise when the current network is
     * unmetered.
     */
    fun auto(ctx: Context, d: Data) = d.prefs.optBoolean("auto") || unmetered(ctx)
}
