package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.ZonedDateTime

@Composable
internal fun LazyItemScope.CalListItemAlt(items: List<Ev>, now: ZonedDateTime?, onOpen: (Ev)
    -> Unit, i: Int): Unit {
  val ev: Ev = items.get(i)
  // now!! throws if now is null, so a time must be supplied before rows render.
  CalRow(ev = ev, now = now!!, onOpen = onOpen)
}
