package co.raldevio.workspace

// Answers a call; on error reports the failure, then clears the starting flag.
suspend fun answerCall(activity: CallActivity, id: String, video: Boolean, nm: String) {
    // A non-null result is the error passed to failed.
    Calls.answer(id, video, nm)?.let { activity.failed(it) }
    // Reset on both success and failure.
    activity.starting = false
}
