/*
 * Shows short-lived reactions: each show call appends an entry to flying and, 2600 ms later on the
 * main dispatcher, removes it by key.
 */
package co.raldevio.workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object Reacts {
  data class Flying(val key: Long, val from: Int, val e: String)
  val flying = MutableStateFlow<List<Flying>>(emptyList())

  fun show(from: Int, e: String) {
    if (e.isEmpty()) return
    /**
     * The nanoTime key makes the removal drop only this entry.
     */
    val r = Flying(System.nanoTime(), from, e)
    flying.value = flying.value + r
    CoroutineScope(Dispatchers.Main).launch {
      delay(2600)
      flying.value = flying.value.filterNot { it.key == r.key }
    }
  }
}
