// Stand-in for media3-transformer's ProgressHolder: the percentage getProgress writes.
package androidx.media3.transformer;

public final class ProgressHolder {
  public int progress;
}
