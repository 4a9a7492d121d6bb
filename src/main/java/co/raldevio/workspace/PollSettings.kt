/*
 * Renders the option switches and send button of a poll composer inside a lazy list item, reading
 * and writing state the caller owns. Answer texts, per-answer files, the mode flags, the question
 * and the chosen right answer are all shared snapshot state, so edits here recompose other UI that
 * reads them. Tapping send checks the question, the answer count and the quiz answer on the spot,
 * then launches submitPoll on the given scope. The busy text disables the button while it is
 * non-empty.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * opts and files are parallel lists: index i of files holds the attachment for answer i, so the
 * code grows both together.
 */
class PollSettings(
    private val opts: SnapshotStateList<String>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val ch: String,
    private val onDismiss: () -> Unit,
    private val files: SnapshotStateList<Uri?>,
    private val look: Look,
    private val anon: MutableState<Boolean>,
    private val multi: MutableState<Boolean>,
    private val quiz: MutableState<Boolean>,
    private val explain: MutableState<String>,
    private val busy: MutableState<String>,
    private val question: MutableState<String>,
    private val right: MutableIntState,
    private val qfiles: SnapshotStateList<Uri?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Answers are capped at twelve, and adding one appends an empty text and a null file so
        // the two lists stay index-aligned.
        if (opts.size < 12) TextButton({ opts.add(""); files.add(null) }) { Text("add a plus a answer") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Anonymous", modifier = Modifier.weight(1f), color = look.ink)
            Switch(anon.value, { anon.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Several answers", modifier = Modifier.weight(1f), color = look.ink)
            // The switch shows on only while quiz is off, and turning it on clears quiz, so the
            // two modes exclude each other.
            Switch(multi.value && !quiz.value, { multi.value = it; if (it) quiz.value = false })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Quiz (one right answer)", modifier = Modifier.weight(1f), color = look.ink)
            Switch(quiz.value, { quiz.value = it; if (it) multi.value = false })
        }
        // The explanation field appears only in quiz mode, but its text stays in explain after
        // quiz is switched off.
        if (quiz.value) {
            OutlinedTextField(explain.value, { explain.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Explanation shown after answering") })
        }
        // Any non-empty busy text marks a send in progress and disables the button below.
        val idle = busy.value.length == 0
        val shape = RoundedCornerShape(10.dp)
        Button(
            {
                fun submit() {
                    // Keep answers that have text or an attached file, with their original index.
                    val answers = opts.mapIndexed { i, t -> i to t.trim() }
                        .filter { (i, t) -> t.isNotEmpty() || files.getOrNull(i) != null }
                    when {
                        question.value.isBlank() ->
                            toast(ctx, "Write the question.")
                        answers.size < 2 ->
                            toast(ctx, "Add at least two answers.")
                        // right indexes the full opts list, so an answer dropped by the filter
                        // cannot count: with opts ["a", "", "b"], no files and right = 1, the kept
                        // indices are 0 and 2 and the check fails.
                        quiz.value && answers.none { (i, _) -> i == right.intValue } ->
                            toast(ctx, "Tick the right answer (the circle next to it).")
                        else -> scope.launch {
                            // submitPoll receives the full lists, not the filtered answers.
                            submitPoll(files, qfiles, opts, onDismiss, ch, ctx, busy, question, anon, multi, quiz, right, explain)
                        }
                    }
                }
                submit()
            },
            Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
            idle,
            shape = shape
        ) { PollSendLabel(busy) }
        // Adds the system navigation bar inset plus 8dp below the button.
        Spacer(Modifier.navigationBarsPadding().height(8.dp))
    }
}
