package co.raldevio.workspace

// Starts a call; on error reports the failure, then clears the starting flag.
suspend fun startCall(activity: CallActivity, ch: String, video: Boolean, nm: String) {
    // A non-null result is the error passed to failed.
    Calls.start(ch, video, nm)?.let { activity.failed(it) }
    // Reset on both success and failure.
    activity.starting = false
}
