// Stand-in for media3-transformer's Transformer: no encoder on this machine, so an export copies the input file to the output path unchanged.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.MimeTypes;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
  public static final int PROGRESS_STATE_NOT_STARTED = 0;
  public static final int PROGRESS_STATE_AVAILABLE = 2;
  public static final int PROGRESS_STATE_UNAVAILABLE = 3;

  public interface Listener {
    default void onCompleted(Composition composition, ExportResult exportResult) {}

    default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
  }

  public static final class Builder {
    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();

    public Builder(Context context) { this.context = context; }

    /**
     * The MIME type is validated but not kept, unlike media3, which encodes the output to it; the
     * copy keeps the input's format.
     */
    public Builder setVideoMimeType(String videoMimeType) {
      if (!MimeTypes.isVideo(videoMimeType)) throw new IllegalArgumentException("Not a video MIME type: " + videoMimeType);
      return this;
    }

    public Builder setAudioMimeType(String audioMimeType) {
      if (!MimeTypes.isAudio(audioMimeType)) throw new IllegalArgumentException("Not an audio MIME type: " + audioMimeType);
      return this;
    }

    public Builder addListener(Listener listener) { listeners.add(listener); return this; }

    public Transformer build() {
      Looper looper = Looper.myLooper();
      return new Transformer(context, new ArrayList<>(listeners), looper != null ? looper : Looper.getMainLooper());
    }
  }

  /** One copy in progress; its fields are written by the copying thread and read on the looper. */
  private static final class Export {
    volatile long copied;
    volatile long total = -1;
    volatile boolean cancelled;
  }

  private final Context context;
  private final List<Listener> listeners;
  private final Looper looper;
  private final Handler handler;
  private Export export;

  private Transformer(Context context, List<Listener> listeners, Looper looper) {
    this.context = context;
    this.listeners = listeners;
    this.looper = looper;
    this.handler = new Handler(looper);
  }

  /**
   * Unlike media3, which decodes, applies the effects and encodes, this stub copies the input's
   * bytes unchanged to path on a daemon thread and ignores the effects. It deletes the output on
   * failure or cancel, and calls the listeners on the builder's looper.
   */
  public void start(EditedMediaItem editedMediaItem, String path) {
    verifyApplicationThread();
    if (export != null) throw new IllegalStateException("There is already an export in progress.");
    Export e = export = new Export();
    Composition composition = new Composition(editedMediaItem);
    Uri uri = editedMediaItem.mediaItem.localConfiguration == null ? null : editedMediaItem.mediaItem.localConfiguration.uri;
    if (uri != null && isFile(uri)) e.total = new File(uri.getPath()).length();
    Thread worker = new Thread(() -> {
      ExportException failure = null;
      try (InputStream in = open(uri); OutputStream out = new FileOutputStream(path)) {
        byte[] buffer = new byte[64 * 1024];
        for (int n; !e.cancelled && (n = in.read(buffer)) != -1; e.copied += n) out.write(buffer, 0, n);
      } catch (Exception x) {
        failure = new ExportException("Can't copy " + uri + " to " + path, x);
      }
      if (e.cancelled || failure != null) new File(path).delete();
      ExportException error = failure;
      handler.post(() -> {
        if (e.cancelled || export != e) return;
        export = null;
        for (Listener l : listeners) {
          if (error == null) l.onCompleted(composition, new ExportResult());
          else l.onError(composition, new ExportResult(), error);
        }
      });
    }, "TransformerStandIn");
    worker.setDaemon(true);
    worker.start();
  }

  public int getProgress(ProgressHolder progressHolder) {
    verifyApplicationThread();
    Export e = export;
    if (e == null) return PROGRESS_STATE_NOT_STARTED;
    if (e.total <= 0) return PROGRESS_STATE_UNAVAILABLE;
    progressHolder.progress = (int) Math.min(100, e.copied * 100 / e.total);
    return PROGRESS_STATE_AVAILABLE;
  }

  public void cancel() {
    verifyApplicationThread();
    if (export != null) export.cancelled = true;
    export = null;
  }

  private static boolean isFile(Uri uri) { return uri.getScheme() == null || "file".equals(uri.getScheme()); }

  private InputStream open(Uri uri) throws FileNotFoundException {
    if (uri == null) throw new FileNotFoundException("The media item has no uri.");
    if (isFile(uri)) return new FileInputStream(uri.getPath());
    InputStream in = context.getContentResolver().openInputStream(uri);
    if (in == null) throw new FileNotFoundException("No content at " + uri);
    return in;
  }

  private void verifyApplicationThread() {
    if (Looper.myLooper() != looper) throw new IllegalStateException("Transformer is accessed on the wrong thread.");
  }
}
