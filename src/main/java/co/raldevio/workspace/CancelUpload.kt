/*
 * Cancels an upload by marking its id, deleting its copied files and dropping it from the saved
 * jobs.
 */
package co.raldevio.workspace

import kotlinx.coroutines.sync.withLock

private suspend fun cancelUpload(id: String) {
  Uploads.cancelled.add(id)
  Uploads.lock.withLock {
    Uploads.jobs.value.firstOrNull { it.id == id }?.files?.forEach { java.io.File(it.path).delete() }
    Uploads.jobs.value = Uploads.jobs.value.filter { it.id != id }
    Uploads.save()
  }
}
