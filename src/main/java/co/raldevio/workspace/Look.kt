package co.raldevio.workspace

import androidx.compose.ui.graphics.Color

/** Theme palette: one color per role. */
class Look(val page: Color, val card: Color, val mine: Color, val quote: Color,
           val ink: Color, val text: Color, val muted: Color, val line: Color, val bar: Color)
