/*
 * Runs as a foreground service with two jobs, chosen by the Intent action: "call" holds a page's
 * call in the background under the microphone type, and "screen" captures the screen through
 * MediaProjection. Callers use the static start, screen, stop and stopScreen. The static running
 * field lets stopScreen reach the live instance, and the static sink receives frames and end
 * reasons. For a share, the service must first go foreground with the media-projection type, then
 * take the projection, then capture. Capture feeds a VirtualDisplay into an ImageReader on a
 * worker thread, which throttles the frames and turns each into base64 JPEG. endScreen undoes all
 * of this and either stops the service or drops back to a call-only notification.
 */
package co.raldevio.workspace;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Web-mode calls: keeps the page's call alive in the background (microphone), and shares the
 *  screen (MediaProjection) as JPEG frames, base64, handed to {@link #sink}. */
public class CallService extends Service {
    /** Receives the screen frames and the end of the share. */
    public interface Sink {
        void frame(String jpegB64);
        void ended(String reason);
    }

    /**
     * It is volatile because the capture worker thread reads it. Each reader copies it into a
     * local first, so a single read serves both the null check and the call.
     */
    static volatile Sink sink;
    /**
     * Holds the instance that last handled a start command. onDestroy clears it only while it
     * still points at that same instance.
     */
    private static CallService running;
    /**
     * Both modes use this one notification id, so calling startForeground again swaps the
     * notification instead of adding a second one.
     */
    private static final int ID = 7201;
    private static final long EVERY_MS = 200; // at most 5 frames a second

    private boolean inCall;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private HandlerThread worker;
    /**
     * Wall-clock time of the last frame handed to the sink; only the image listener reads or sets
     * it.
     */
    private long lastFrame;

    /** Starts the share with the consent the screen-capture dialog gave. */
    static void screen(Activity a, int result, Intent data) {
        // The consent result code and data Intent travel as extras, because the projection can
        // only be created after onStartCommand has made the service foreground.
        a.startForegroundService(new Intent(a, CallService.class).setAction("screen")
                .putExtra("result", result).putExtra("data", data));
    }

    static void stopScreen() {
        CallService s = running;
        // When no instance exists this does nothing. When an instance exists but no share is
        // active, endScreen returns at once.
        if (s != null) s.endScreen("stopped");
    }

    static void start(Context c, String callId, boolean video) {
        c.startForegroundService(new Intent(c, CallService.class).setAction("call")
                .putExtra("id", callId).putExtra("video", video));
    }

    static void stop(Context c) {
        // Stopping the service leads to onDestroy, which also ends any live share.
        c.stopService(new Intent(c, CallService.class));
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        running = this;
        // A null intent counts as an unknown action, so neither branch runs.
        String a = i == null ? "" : i.getAction();
        if ("call".equals(a)) {
            inCall = true;
            // Passing projection != null keeps the share type and title when a call starts during
            // a share.
            if (!foreground(projection != null)) stopSelf(); // no microphone permission: no background call
        } else if ("screen".equals(a)) {
            // The projection may only be taken once the service is in the foreground with its type.
            if (!foreground(true)) { end("failed"); return START_NOT_STICKY; }
            Intent data = i.getParcelableExtra("data");
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // A thrown exception and a null result are handled the same way below: the sink hears
            // "failed".
            try { projection = mpm.getMediaProjection(i.getIntExtra("result", 0), data); }
            catch (RuntimeException e) { projection = null; }
            if (projection == null) { end("failed"); return START_NOT_STICKY; }
            capture();
        }
        return START_NOT_STICKY;
    }

    /** Foreground with the call notification, typed for the call and/or the share; false when
     *  the system refuses. */
    private boolean foreground(boolean screen) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel("call") == null)
            nm.createNotificationChannel(new NotificationChannel("call", "Ongoing call", NotificationManager.IMPORTANCE_LOW));
        // Tapping goes back to the call; Hang up ends it in the page (WebActivity takeCall).
        PendingIntent back = PendingIntent.getActivity(this, 1, new Intent(this, WebActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent hang = PendingIntent.getActivity(this, 2, new Intent(this, WebActivity.class)
                .setAction("co.raldevio.hangup").putExtra("hangup", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, "call")
                .setSmallIcon(R.drawable.ic_stat).setColor(0xFF34C759)
                .setContentTitle(screen ? "Sharing your screen" : "Call in progress")
                .setContentIntent(back).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Hang up", hang).build()).build();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // With a call and a share the type is MICROPHONE | MEDIA_PROJECTION. When
                // endScreen drops back to foreground(false) during a call, only MICROPHONE
                // remains. A share without a call carries MEDIA_PROJECTION alone.
                int type = (inCall ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0)
                        | (screen ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
                startForeground(ID, n, type);
            } else startForeground(ID, n);
            return true;
        } catch (RuntimeException e) { return false; } // type not allowed (no mic permission, no consent)
    }

    /** A virtual display the size of the screen (longest side at most 1280) feeding an ImageReader. */
    private void capture() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // The scale caps the longer side at 1280 and never enlarges. For example, 1080×2400 gives
        // k = 1280/2400 ≈ 0.533, so the capture is 576×1280, while 720×1280 stays at k = 1.
        float k = Math.min(1f, 1280f / Math.max(m.widthPixels, m.heightPixels));
        int w = Math.max(2, Math.round(m.widthPixels * k)), h = Math.max(2, Math.round(m.heightPixels * k));
        // A dedicated thread carries the image callbacks, the projection's stop callback and the
        // virtual display's events, keeping JPEG encoding off the main thread.
        worker = new HandlerThread("screen");
        worker.start();
        Handler hd = new Handler(worker.getLooper());
        // Two buffers give acquireLatestImage an older frame to drop in favour of the newest.
        reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            // try-with-resources closes the image on every path, including the throttled early
            // return, so the reader never runs out of its two buffers.
            try (Image img = r.acquireLatestImage()) {
                long now = System.currentTimeMillis();
                Sink s = sink;
                // For example, with a 200 ms gap, frames at 1000, 1150 and 1210 ms mean the first
                // is sent, the second dropped and the third sent.
                if (img == null || s == null || now - lastFrame < EVERY_MS) return;
                lastFrame = now;
                s.frame(jpeg(img));
            } catch (RuntimeException ignored) {}
        }, hd);
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { endScreen("stopped"); }
        }, hd);
        display = projection.createVirtualDisplay("raldevio-screen", w, h, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, hd);
    }

    /** One RGBA frame as base64 JPEG; the row padding is cropped off. */
    private static String jpeg(Image img) {
        Image.Plane p = img.getPlanes()[0];
        ByteBuffer buf = p.getBuffer();
        // pad is in bytes. For example, width 576, pixel stride 4 and row stride 2368 give pad =
        // 2368 − 2304 = 64, that is 16 extra pixels per row.
        int w = img.getWidth(), h = img.getHeight(), pad = p.getRowStride() - p.getPixelStride() * w;
        // The bitmap is made as wide as a padded row so copyPixelsFromBuffer gets a buffer of
        // exactly the size it expects. The crop below then removes the extra columns.
        Bitmap b = Bitmap.createBitmap(w + pad / p.getPixelStride(), h, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(buf);
        Bitmap c = pad == 0 ? b : Bitmap.createBitmap(b, 0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.compress(Bitmap.CompressFormat.JPEG, 60, out);
        if (c != b) c.recycle();
        b.recycle();
        // NO_WRAP keeps the base64 on one line with no newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * It is synchronized because the projection's onStop on the worker thread, onDestroy and
     * stopScreen can all call it.
     */
    private synchronized void endScreen(String reason) {
        // Once both the projection and the reader are null the share is already over, so repeated
        // calls do nothing.
        if (projection == null && reader == null) return;
        MediaProjection mp = projection;
        // The field is cleared before mp.stop() runs, so the onStop callback that stop may fire
        // finds nothing left to end.
        projection = null;
        if (display != null) display.release();
        display = null;
        if (reader != null) reader.close();
        reader = null;
        if (worker != null) worker.quitSafely();
        worker = null;
        if (mp != null) mp.stop();
        Sink s = sink;
        if (s != null) s.ended(reason);
        // Without a call, nothing else keeps the service.
        if (!inCall) stopSelf();
        else foreground(false);
    }

    /** Failed before the share began. */
    private void end(String reason) {
        Sink s = sink;
        if (s != null) s.ended(reason);
        // Nothing needs releasing here, because capture has not run for this share.
        if (!inCall) stopSelf();
    }

    @Override
    public void onDestroy() {
        endScreen("stopped");
        // This check stops a newer instance from being unhooked by an older one being destroyed.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
