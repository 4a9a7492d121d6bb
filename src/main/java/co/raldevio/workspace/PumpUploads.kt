package co.raldevio.workspace

import kotlinx.coroutines.delay

private suspend fun pumpUploads() {
  try {
while (true) {
  // Oldest job first; jobs with any failures are passed over.
  val j = Uploads.jobs.value.sortedBy { it.at }.firstOrNull { it.failed.isEmpty() } ?: break
  if (!Uploads.run(j)) break
}
  } finally {
    // Cleared even if run throws.
    Uploads.pumping = false
  }
  // Jobs still pending: try again after a pause.
  if (Uploads.jobs.value.any { it.failed.isEmpty() }) { delay(10_000); Uploads.pump() }
}
