/*
 * Launches postCallAction on the activity's lifecycle scope with a remove body keyed by the tile's
 * uid. The notice uses the first word of the name, so "A B" gives "A was removed".
 */
package co.raldevio.workspace

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RemovePersonAction(
  private val tile: Tile,
  private val activity: CallActivity,
  private val ui: CallUi,
) : Function0<Unit> {
  override fun invoke() {
    activity.lifecycleScope.launch { postCallAction(
      ui,
      "remove",
      JSONObject().put("user", tile.uid),
      "${tile.name.substringBefore(' ')} was removed",
      activity,
    ) }
  }
}
