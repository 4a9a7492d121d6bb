package co.raldevio.workspace

/** Sends reaction [e] for the selected message to the store. */
internal suspend fun reactToSelectedMessage(sel: Msg, e: String) {
    // Internal, so any code in the same module can call it.
    Store.react(sel.id, e)
}
