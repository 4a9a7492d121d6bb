package co.raldevio.workspace

/** An action that runs in a coroutine, such as a button's work (TakeMinutes). */
interface SuspendingAction {
    suspend fun run()
}
