package co.raldevio.workspace

import androidx.compose.runtime.Composer

/**
 * Holds the captured values for a composable body; Compose later supplies the Composer and the Int
 * flags, which are passed through unchanged.
 */
private class ScreensLambda108(private val msg: Msg, private val data: Data, private val chan: Chan, private val enabled: Boolean, private val selected: Boolean, private val count: Int, private val onClick: () -> Unit, private val onSelect: (Msg) -> Unit, private val onRetry: () -> Unit, private val onDismiss: () -> Unit, private val expanded: Boolean, private val onOpen: (Msg) -> Unit, private val onEdit: (Msg) -> Unit, private val onDelete: (Msg) -> Unit, private val onShare: (Msg) -> Unit, private val onRefresh: () -> Unit, private val title: String, private val index: Int, private val total: Int, private val position: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments must follow constructor order; several share a type, so a swap would still
        // compile.
        screensLambda108(msg, data, chan, enabled, selected, count, onClick, onSelect, onRetry, onDismiss, expanded, onOpen, onEdit, onDelete, onShare, onRefresh, title, index, total, position, p1, p2)
    }
}
