package co.raldevio.workspace

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The pager's page content: routes each page to the video player or a zoomable image. Only the
 *  current page may report zoom changes. */
internal class MediaViewerPageContent(
    private val shots: List<Shot>,
    private val pager: PagerState,
    private val onClose: () -> Unit,
    private val chrome: MutableState<Boolean>,
    private val zoomed: MutableState<Boolean>,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, page: Int) {
        // The page index reads straight into shots, so the pager's page count must not exceed
        // shots.size, or this throws.
        val s = shots[page]
        if (s.video) {
            val isCurrentPage = pager.currentPage == page
            VideoPage(s, isCurrentPage, { chrome.value = !chrome.value })
        } else {
            val url = Net.fileUrl(s.f.optString("id"))
            ZoomImage(
                url,
                { chrome.value = !chrome.value },
                { z -> if (pager.currentPage == page) zoomed.value = z },
                onClose,
            )
        }
    }
}
