/*
 * Draws a grey label and a full-width single-line text field bound both ways to a MutableState
 * owned by the caller. The field shows the state's current string, and each edit is written back,
 * so the state's owner holds the typed query.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope

// Header and query field of the add-people section.
class AddPeopleField(private val query: MutableState<String>) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Text(
      text = "Add people",
      modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
      color = Color(0xFFB8C0CC),
      fontSize = 13.sp,
    )
    // Reading query.value here makes this composable depend on the state, so the write in
    // onValueChange redraws the field with the new text.
    OutlinedTextField(
      value = query.value,
      onValueChange = { query.value = it },
      modifier = Modifier.fillMaxWidth(),
      placeholder = AddPeoplePlaceholder,
      singleLine = true,
      colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
    )
  }
}
