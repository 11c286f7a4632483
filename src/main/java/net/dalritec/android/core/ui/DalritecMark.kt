/*
 * Draws the brand-mark drawable as a decorative image with no content description, sized and
 * placed only by the caller's modifier.
 */
package net.dalritec.android.core.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import net.dalritec.android.R

@Composable
fun DalritecMark(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.dalritec_brand_mark),
        contentDescription = null,
        modifier = modifier,
    )
}
