package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item: shows the upload card for the job at the given index.
class UploadItemContent(private val items: List<Uploads.Job>) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // The scope p1 is unused, and p2 must be a valid index into items.
        UploadCard(items[p2])
    }
}
