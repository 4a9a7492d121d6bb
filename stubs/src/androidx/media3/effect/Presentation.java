// Stand-in for media3-effect's Presentation: records the wanted output height; the stand-in Transformer does no video processing.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
  private final int height;

  private Presentation(int height) { this.height = height; }

  public static Presentation createForHeight(int height) { return new Presentation(height); }
}
