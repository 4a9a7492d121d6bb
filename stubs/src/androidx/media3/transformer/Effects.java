// Stand-in for media3-transformer's Effects: holds the audio processors and video effects; the stand-in Transformer applies none.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;
import java.util.ArrayList;
import java.util.List;

public final class Effects {
  final List<AudioProcessor> audioProcessors;
  final List<Effect> videoEffects;

  public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
    this.audioProcessors = new ArrayList<>(audioProcessors);
    this.videoEffects = new ArrayList<>(videoEffects);
  }
}
