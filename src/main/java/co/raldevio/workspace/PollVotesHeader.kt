/*
 * Renders a poll header with the question taken from key "q", followed by the total vote count.
 */
package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class PollVotesHeader(private val p: JSONObject, private val look: Look, private val total: Int) : @Composable
(LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // optString gives an empty string instead of throwing when "q" is absent.
        Text(
            p.optString("q"),
            color = look.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // The label drops the plural only for exactly one vote, so 1 shows "1 vote" while 0 and 2
        // show "0 votes" and "2 votes".
        Text(
            "$total vote${if (total == 1) "" else "s"}",
            color = look.muted,
            fontSize = 13.sp,
        )
    }
}
