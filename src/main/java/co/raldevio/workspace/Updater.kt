package co.raldevio.workspace

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat

/** App updates. The API has no update feed, so a check hands over to the app store's page for this
 *  app and records in prefs "updates" the least version that counts as the update ("updating_to");
 *  UpdatedReceiver announces the install, and the new version greets once. */
class Updater(private val act: Activity) {
    private val prefs = act.getSharedPreferences("updates", Context.MODE_PRIVATE)
    private val code: Int get() = PackageInfoCompat.getLongVersionCode(act.packageManager.getPackageInfo(act.packageName, 0)).toInt()

    /** The "Open" button of the updated notice: action buttons don't close their notification, so
     *  this does. The intent still goes on to the usual routing. */
    fun onIntent(i: Intent?): Boolean {
        if (i?.getBooleanExtra(UPDATED, false) != true) return false
        i.removeExtra(UPDATED)
        (act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(UpdatedReceiver.ID)
        greet()
        return false
    }

    /** Once the recorded update is installed, say so and forget it. */
    fun greet() {
        val to = prefs.getInt("updating_to", 0)
        if (to == 0 || code < to) return
        prefs.edit().remove("updating_to").apply()
        act.toast("Updated to version ${act.packageManager.getPackageInfo(act.packageName, 0).versionName}")
    }

    /** Back from the store: the update may have landed meanwhile. */
    fun onResume() = greet()

    /** Opens this app's page in the store. [manual]: the user asked, so say when there is no store. */
    fun check(manual: Boolean) {
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${act.packageName}"))
        if (store.resolveActivity(act.packageManager) == null) {
            if (manual) act.toast("No app store on this device offers updates for this app.")
            return
        }
        prefs.edit().putInt("updating_to", code + 1).apply()
        act.startActivity(store)
    }

    companion object { const val UPDATED = "updated" }
}
