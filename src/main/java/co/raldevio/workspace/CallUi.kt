package co.raldevio.workspace

// The call screen's state.
data class CallUi(
    val id: String = "",
    val channel: String = "",
    val title: String = "",
    val status: String = "",
    val incoming: Boolean = false,
    val video: Boolean = false,
    val tiles: List<Tile> = emptyList(),
    val muted: Boolean = false,
    val camOn: Boolean = false,
    val speaker: Boolean = false,
    val front: Boolean = true,
    val connectedAt: Long = 0L,
    val over: Boolean = false,
    val host: Int = 0,
    val minutesBy: Int = 0,
)
