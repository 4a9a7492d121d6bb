package co.raldevio.workspace

// Runs a single sync; any failure is ignored.
    suspend fun Store.nudgeBody() { try { syncOnce() } catch (_: Exception) {} }
