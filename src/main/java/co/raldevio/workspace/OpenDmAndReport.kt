package co.raldevio.workspace

/** Gets the DM channel with the given user, closes the caller's overlay and
 *  hands the channel id to onMessage. Does nothing when no channel comes back. */
internal suspend fun openDmAndReport(uid: Int, onDismiss: () -> Unit, onMessage: (String) -> Unit) {
    val nid = Store.dmWith(uid) ?: return
    // The overlay closes only once a channel id exists.
    onDismiss()
    onMessage(nid)
}
