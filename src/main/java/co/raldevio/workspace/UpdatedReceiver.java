/*
 * Handles two broadcasts in one receiver. The package-replaced broadcast posts an "updated"
 * notification under the fixed ID, and the receiver's own DONE action cancels it. The notice
 * appears only when the "updates" preferences hold a non-zero "updating_to" value. Open launches
 * MainActivity with Updater.UPDATED set, and Done sends DONE back to this receiver.
 */
package co.raldevio.workspace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** MY_PACKAGE_REPLACED arrives IN the just-installed process: when an update was started from the
 *  app, shows the "updated ✓" notification with Open + Done. */
public final class UpdatedReceiver extends BroadcastReceiver {
    /**
     * The same id is used to post and to cancel, so a later update notice replaces an earlier one.
     */
    static final int ID = 7101;
    static final String DONE = "co.raldevio.workspace.UPDATE_DONE";

    @Override public void onReceive(Context ctx, Intent intent) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The Done button's broadcast is checked first and only cancels; any action other than
        // package replacement is then ignored.
        if (DONE.equals(intent.getAction())) { nm.cancel(ID); return; }
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // Only announce updates that recorded the version being installed; a plain reinstall
        // is not an "update"
        if (ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).getInt("updating_to", 0) == 0)
            return;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel("updates", "App updates",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Says when the app has updated, with a button to open it again");
            // Creating a channel that already exists only updates its name and description, so
            // running this on every update keeps the user's channel settings.
            nm.createNotificationChannel(ch);
        }
        // Request codes 1 and 2 keep the Open and Done PendingIntents apart.
        PendingIntent open = PendingIntent.getActivity(ctx, 1,
                new Intent(ctx, MainActivity.class).putExtra(Updater.UPDATED, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent done = PendingIntent.getBroadcast(ctx, 2,
                new Intent(ctx, UpdatedReceiver.class).setAction(DONE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String app = ctx.getString(R.string.app_name);
        Notification.Builder nb = android.os.Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, "updates") : new Notification.Builder(ctx);
        nb.setSmallIcon(android.R.drawable.stat_sys_download_done)
          .setContentTitle(app + " updated ✓")
          .setContentText("Now on version 1.1.98. Tap Open to start it again.")
          .setContentIntent(open).setAutoCancel(true)
          .setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
          .addAction(new Notification.Action.Builder(null, "Open", open).build())
          .addAction(new Notification.Action.Builder(null, "Done", done).build());
        // Without the notification permission, the notice is silently skipped.
        try { nm.notify(ID, nb.build()); } catch (SecurityException ignored) {}
    }
}
