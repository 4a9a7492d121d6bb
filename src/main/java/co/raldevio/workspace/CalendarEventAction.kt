/*
 * Packs everything openEvent needs into a no-argument function object, so a caller can keep it as
 * a click handler and run it later. The Context, scope, Ev and onOpen callback are fixed when the
 * object is built. The ten MutableState holders are shared references, so openEvent reads and
 * writes the live state each time invoke runs.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance is bound to a single Ev, so build one per item instead of reusing one across
 * items.
 */
internal class CalendarEventAction(private val context: Context, private val scope: CoroutineScope, private val viewMode: MutableState<CalendarView>, private val drillDays: MutableState<Set<String>>, private val shownWeek: MutableState<CalendarWeek?>, private val searchOpen: MutableState<Boolean>, private val newSpan: MutableState<Pair<CalendarSlot, CalendarSlot>?>, private val dragSelected: MutableState<Set<String>?>, private val ev: Ev, private val onOpen: (Ev) -> Unit, private val sheetEvent: MutableState<Ev?>, private val expandedChips: MutableState<Set<String>>, private val focusedEventId: MutableState<String?>, private val lastNonDay: MutableState<CalendarView?>) :
    Function0<Unit> {
  /**
   * Forwards every field unchanged by name. The MutableState holders are shared, so writes made by
   * openEvent are seen by their owners.
   */
  override fun invoke(): Unit = openEvent(context = this.context, scope = this.scope, viewMode
      = this.viewMode, drillDays = this.drillDays, shownWeek = this.shownWeek, searchOpen =
      this.searchOpen, newSpan = this.newSpan, dragSelected = this.dragSelected, ev = this.ev, onOpen =
      this.onOpen, sheetEvent = this.sheetEvent, expandedChips = this.expandedChips, focusedEventId =
      this.focusedEventId, lastNonDay = this.lastNonDay)
}
