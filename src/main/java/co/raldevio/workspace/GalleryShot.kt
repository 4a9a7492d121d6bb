/*
 * Holds one gallery item: its URI, video flag, seconds and album.
 */
package co.raldevio.workspace

import android.net.Uri

data class GalleryShot(val uri: Uri, val video: Boolean, val secs: Long, val album: String = "")
