/*
 * Outlines a message bubble with a rounded body and a thin tail that reaches the bottom corner on
 * one side. The path is built as if the tail sat on the left, and every x coordinate passes
 * through mirrorX to flip it to the right when needed.
 */
package net.dalritec.android.feature.thread

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class MessageBubbleTail(
    private val isOwn: Boolean,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The tail width is 6dp, capped at a quarter of the width; at density 2 with width 100px,
        // that is min(12, 25) = 12.
        val tailWidth = minOf(with(density) { 6.dp.toPx() }, size.width / 4f)
        // The corner radius is 16dp, capped so both corners fit horizontally and vertically. With
        // width 100, tail 12 and height 40: min(32, 44, 20) = 20.
        val tailDepth = minOf(with(density) { 16.dp.toPx() }, (size.width - tailWidth) / 2f, size.height / 2f)
        val bodyLeft = tailWidth
        val bodyRight = size.width - tailDepth
        val taperWidth = minOf(with(density) { 2.dp.toPx() }, tailWidth)
        // This is true for own messages in left-to-right layouts and for other messages in
        // right-to-left layouts.
        val mirror = isOwn == (layoutDirection == LayoutDirection.Ltr)
        val path = Path().apply {
            moveTo(mirrorX(mirror, size, bodyLeft + tailDepth), 0f)
            lineTo(mirrorX(mirror, size, bodyRight), 0f)
            // Each quadratic curve uses the box corner as its control point, giving a rounded
            // corner of radius tailDepth.
            quadraticTo(
                mirrorX(mirror, size, size.width),
                0f,
                mirrorX(mirror, size, size.width),
                tailDepth,
            )
            lineTo(mirrorX(mirror, size, size.width), size.height - tailDepth)
            quadraticTo(
                mirrorX(mirror, size, size.width),
                size.height,
                mirrorX(mirror, size, bodyRight),
                size.height,
            )
            lineTo(mirrorX(mirror, size, bodyLeft + tailDepth), size.height)
            // The bottom-left corner bends down to a point taperWidth above the bottom. It then
            // sweeps out to the tip at x = 0 and back up the body's left edge, forming the tail.
            quadraticTo(
                mirrorX(mirror, size, bodyLeft + taperWidth),
                size.height,
                mirrorX(mirror, size, bodyLeft),
                size.height - taperWidth,
            )
            quadraticTo(
                mirrorX(mirror, size, taperWidth),
                size.height,
                mirrorX(mirror, size, 0f),
                size.height,
            )
            quadraticTo(
                mirrorX(mirror, size, bodyLeft),
                size.height - taperWidth,
                mirrorX(mirror, size, bodyLeft),
                size.height - tailDepth,
            )
            lineTo(mirrorX(mirror, size, bodyLeft), tailDepth)
            quadraticTo(mirrorX(mirror, size, bodyLeft), 0f, mirrorX(mirror, size, bodyLeft + tailDepth), 0f)
            close()
        }
        return Outline.Generic(path)
    }

    /**
     * Reflects x across the vertical centre line of the bounds.
     */
    private fun mirrorX(mirror: Boolean, size: Size, x: Float): Float =
        if (mirror) size.width - x else x
}
