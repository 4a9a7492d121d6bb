/*
 * Draws the current item's caption as a full-width bar on a translucent black background, padded
 * clear of the navigation bar. It is a composable function object that takes an
 * AnimatedVisibilityScope and ignores it, so it fits where animated-visibility content is
 * expected.
 */
package co.raldevio.workspace

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bottom caption bar. */
internal class MediaViewerCaption(
    private val caption: String,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The caption is passed through plain() first, and text longer than four lines is cut with
        // an ellipsis.
        Text(
            plain(caption),
            Modifier.fillMaxWidth().background(Color(0x99000000)).navigationBarsPadding().padding(16.dp),
            color = Color.White, fontSize = 15.sp, maxLines = 4, overflow = TextOverflow.Ellipsis,
        )
    }
}
