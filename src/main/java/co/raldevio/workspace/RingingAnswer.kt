package co.raldevio.workspace

// Answers the ringing call, shows any error, then clears the ring.
suspend fun ringingAnswer(activity: CallActivity, id: String, video: Boolean, nm: String) {
    // A non-null result is the error, stored for display.
    Calls.answer(id, video, nm)?.let { activity.error = it }
    // Cleared whether the answer succeeded or failed.
    activity.ringId = ""
}
