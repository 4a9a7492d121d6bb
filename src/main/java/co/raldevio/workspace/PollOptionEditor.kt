/*
 * Renders and edits one row of a poll's option list, with option texts and optional pictures kept
 * in two parallel snapshot lists that share indices. Each call to invoke draws the row for one
 * index. Every edit or button writes straight back into those lists or into the shared int states,
 * so Compose redraws the affected rows. The correct-answer index in rightState and the picking row
 * in pickForState are shared with whoever owns this editor. Removing an option shrinks both lists
 * at the same index and shifts the correct-answer index to match.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// One option row of the poll editor: quiz answer radio, option text, picture and remove buttons.
internal class PollOptionEditor(
    private val opts: SnapshotStateList<String>,
    private val files: SnapshotStateList<Uri?>,
    private val pickOne: ManagedActivityResultLauncher<String, Uri?>,
    private val quizState: MutableState<Boolean>,
    private val rightState: MutableIntState,
    private val ctx: Context,
    private val pickForState: MutableIntState,
    private val look: Look,
) {
  /**
   * Each click lambda is remembered per index, so a row keeps the same lambda across
   * recompositions until its index changes.
   */
  @Composable
  operator fun invoke(
    itemsScope: LazyItemScope,
    index: Int,
  ) {
    Row(
      modifier = Modifier,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The correct-answer radio appears only in quiz mode. Selecting it stores this row's index,
      // so at most one row shows as selected.
      if (quizState.value) {
        val isRight = rightState.intValue == index
        RadioButton(
          selected = isRight,
          onClick =
            remember(index) {
              { rightState.intValue = index }
            },
        )
      }
      val opt = opts[index]
      // Edits replace the string at this index in place. The placeholder is 1-based, so index 0
      // reads "Option 1".
      OutlinedTextField(
        value = opt,
        onValueChange =
          remember(index) {
            { newValue: String -> opts[index] = newValue }
          },
        modifier =
          Modifier
            .weight(1.0f)
            .padding(vertical = 3.dp),
        singleLine = true,
        placeholder = { Text("Option ${index + 1}") },
      )
      // getOrNull treats a files list shorter than opts as no picture for this row instead of
      // throwing.
      val f = files.getOrNull(index)
      if (f != null) {
        // Tapping the thumbnail sets its slot to null rather than removing it, so files stays
        // index-aligned with opts.
        Box(
          modifier =
            Modifier
              .padding(start = 6.dp)
              .clickable(
                onClick =
                  remember(index) {
                    { files[index] = null }
                  },
              ),
        ) {
          PollThumb(ctx, f, 44)
          // A small translucent black circle with a close mark sits on the thumbnail's top-end
          // corner.
          Box(
            modifier =
              Modifier
                .align(Alignment.TopEnd)
                .size(16.dp)
                .clip(CircleShape)
                .background(Color(0xAA000000)),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              imageVector = Icons.Filled.Close,
              contentDescription = "Remove the picture",
              modifier = Modifier.size(12.dp),
              tint = Color.White,
            )
          }
        }
      } else {
        IconButton(
          onClick =
            remember(index, pickOne) {
              {
                // The launcher's result is only a Uri, so the requesting row index is stored
                // before launching.
                pickForState.intValue = index
                pickOne.launch("image/*")
              }
            },
        ) {
          Icon(
            imageVector = Icons.Rounded.CloudUpload,
            contentDescription = "Choose a picture",
            tint = look.key,
          )
        }
      }
      // Remove is offered only above two options, so this button never takes the list below two.
      if (opts.size > 2) {
        IconButton(
          onClick =
            remember(index) {
              {
                opts.removeAt(index)
                files.removeAt(index)
                // Keep the correct answer pointing at the same option after the removal
                if (rightState.intValue == index) {
                  rightState.intValue = -1
                } else if (rightState.intValue > index) {
                  // For example, with the right answer at 3, removing option 1 moves it to 2,
                  // removing option 3 clears it to -1, and removing option 4 leaves it at 3.
                  rightState.intValue = rightState.intValue - 1
                }
              }
            },
        ) {
          Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Remove the option",
            tint = look.key,
          )
        }
      }
    }
  }
}
