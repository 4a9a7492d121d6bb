// Stand-in for media3-transformer's Composition: what a stand-in export was of, handed back to the listener.
package androidx.media3.transformer;

public final class Composition {
  final EditedMediaItem item;

  Composition(EditedMediaItem item) { this.item = item; }
}
