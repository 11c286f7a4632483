/*
 * Shows a circular avatar: the decoded image when bytes are present, otherwise up to two uppercase
 * initials taken from the label. The test tag is applied only when one is given. The image uses
 * the same size as the circle, so the crop fills it.
 */
package net.dalritec.android.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.dalritec.android.core.model.AvatarBinary
import java.util.Locale

@Composable
fun AvatarImage(
    label: String,
    binary: AvatarBinary?,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    size: Dp = 42.dp,
) {
    val decoratedModifier = if (testTag == null) modifier else modifier.testTag(testTag)
    // Decoding is remembered against the key and the bytes array. ByteArray equality is by
    // reference, so a new array with the same contents still triggers a decode. Empty bytes skip
    // decoding and give null.
    val bitmap = remember(binary?.key, binary?.bytes) {
        binary?.bytes?.takeIf { it.isNotEmpty() }?.let(::decodeImageBitmap)
    }

    Surface(
        modifier = decoratedModifier.size(size),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // A null bitmap, from missing or empty bytes or a null decode result, falls through to the
        // initials.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = deriveAvatarInitials(label),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The label is trimmed, split on runs of whitespace and emptied of blank words, so "  ada
 * lovelace king " gives "AL" and a blank label gives "#". Locale.ROOT keeps the uppercasing the
 * same on every device locale.
 */
fun deriveAvatarInitials(label: String): String {
    return label
        .trim()
        .split(Regex("\\s+"))
        .filter(String::isNotEmpty)
        .take(2)
        .joinToString(separator = "") { word -> word.first().toString().uppercase(Locale.ROOT) }
        .ifEmpty { "#" }
}
