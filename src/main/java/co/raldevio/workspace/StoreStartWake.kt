package co.raldevio.workspace

// Suspends until a wake signal arrives.
    suspend fun Store.waitForWake() {
                // Each receive consumes one signal.
                wake.receive()
            }
