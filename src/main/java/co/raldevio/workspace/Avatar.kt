package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

internal val tints = listOf(0xFF2563EB, 0xFF059669, 0xFF7C3AED, 0xFFDB2777, 0xFFD97706, 0xFF0891B2)

/** A photo may be a data: URI, a full URL or a path on the workspace server. */
fun photoUrl(photo: String?): String? = photo?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("/")) Net.BASE + it else it }

/** A round picture, or the initials on a colour picked from the name; a green dot when online, a ring when given. */
@Composable
fun Avatar(name: String, photo: String? = null, size: Dp = 40.dp, online: Boolean = false, ring: Color? = null, rings: Int = 0, modifier: Modifier = Modifier) {
    Box(modifier.size(size)) {
        val inner = Modifier.size(size).clip(CircleShape).let { if (ring != null && rings > 0) it.border((2 * rings).dp, ring, CircleShape) else it }
        val url = photoUrl(photo)
        if (url != null) AsyncImage(url, name, inner, contentScale = ContentScale.Crop)
        else Box(inner.background(Color(tints[Math.floorMod(name.hashCode(), tints.size)])), contentAlignment = Alignment.Center) {
            val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
            Text(initials, color = Color.White, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.SemiBold)
        }
        if (online) Box(Modifier.size(size / 4).align(Alignment.BottomEnd).clip(CircleShape).background(Color(0xFF22C55E)))
    }
}

@Composable
fun Avatar(name: String, size: Int) = Avatar(name, null, size.dp)

/** A person's avatar; null shows an empty one. */
@Composable
fun PersonAvatar(p: Person?, size: Int) = Avatar(p?.name ?: "", p?.let { fillPhoto(it.id, it.photo) }, size.dp)

/** A chat's avatar: the other person in a DM, otherwise the chat's photo or initials. */
@Composable
fun ChatAvatar(c: Chan, d: Data, size: Int) {
    val me = d.me?.id ?: 0
    if (c.kind == "dm" && !c.group && c.avatar.isBlank()) {
        val other = c.members.firstOrNull { it != me } ?: me
        PersonAvatar(d.people[other] ?: d.me?.takeIf { it.id == other }, size)
    } else Avatar(Store.chatName(c, d), c.avatar, size.dp)
}
