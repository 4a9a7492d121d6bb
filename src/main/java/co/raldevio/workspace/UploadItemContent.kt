package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item: shows the upload card for the job at the given index.
class UploadItemContent(private val items: List<Uploads.Job>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The scope is unused, and i must be a valid index into items.
        UploadCard(items[i])
    }
}
