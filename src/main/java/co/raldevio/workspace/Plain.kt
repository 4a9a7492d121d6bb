package co.raldevio.workspace

import androidx.compose.ui.graphics.Color

/** A message body as plain text: the markdown marks taken out, the words kept (as `formatted` reads them). */
fun plain(text: String): String = formatted(text, Color.Unspecified, Color.Unspecified).text
