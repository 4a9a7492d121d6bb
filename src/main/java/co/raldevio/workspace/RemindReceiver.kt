/*
 * Routes system broadcasts to Reminders and Widget, either rearming everything or firing a single
 * reminder.
 */
package co.raldevio.workspace

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-arms reminders and repaints the widget after boot or an app update;
 * otherwise fires the reminder named by the "id" extra.
 */
class RemindReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, i: Intent) {
    if (i.action == Intent.ACTION_BOOT_COMPLETED
        || i.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
      Reminders.rearm(ctx); Widget.paint(ctx); return   // survive reboots/updates
    }
    // Any other broadcast without an id extra is ignored.
    val id = i.getStringExtra("id") ?: return
    Reminders.fire(ctx, id)
  }
}
