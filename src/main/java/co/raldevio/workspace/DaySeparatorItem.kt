package co.raldevio.workspace

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A "day" divider, shown only when the day changes between messages; otherwise an empty spacer. */
@Composable
fun LazyItemScope.DaySeparatorItem(index: Int, shown: List<Msg>, day: String) {
    // The first item always gets a divider; otherwise it compares with the previous message's day.
    if (index != 0 && dayOf(shown[index - 1].at) == day) {
        // A zero-height spacer still fills the item slot.
        Spacer(Modifier.height(0.dp))
    } else {
        DaySep(day)
    }
}
