// Stand-in for media3-transformer's EditedMediaItem: a real media3 MediaItem plus the effects asked for.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

/**
 * Pairs a media item with its effects, which default to empty lists; unlike media3's builder, this
 * stub offers no setter but setEffects.
 */
public final class EditedMediaItem {
  final MediaItem mediaItem;
  final Effects effects;

  private EditedMediaItem(MediaItem mediaItem, Effects effects) {
    this.mediaItem = mediaItem;
    this.effects = effects;
  }

  public static final class Builder {
    private final MediaItem mediaItem;
    private Effects effects = new Effects(java.util.Collections.emptyList(), java.util.Collections.emptyList());

    public Builder(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    public Builder setEffects(Effects effects) { this.effects = effects; return this; }

    public EditedMediaItem build() { return new EditedMediaItem(mediaItem, effects); }
  }
}
