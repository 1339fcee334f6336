/*
 * Holds private drawing constants for a calendar picker: a 280dp expanded body height, a
 * cubic-bezier easing, and three vector icons. The chevron is built point by point with
 * PathBuilder as an open stroked path with no fill, so its look depends on the 1.4-unit
 * round-capped stroke. The expand and collapse icons come from parsed path strings and are filled
 * with the even-odd rule. All are private, so only code in this file can use them.
 */
package com.ralbevio.coui.picker

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** 展开 body 高度。 */
private val CalendarBodyHeight = 280.dp

/** 日历缓动曲线。 */
private val CalendarEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/** 向左 chevron，24dp 画布描边，RTL 下自动镜像。 */
private val CalendarChevron: ImageVector =
    ImageVector.Builder(
        name = "CalendarChevron",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = true,
    ).addPath(
        pathData = PathBuilder().apply {
            // Starts the upper arm at the top-right; the path is mirror-symmetric about y = 12,
            // since 5.636 + 18.364 = 24.
            moveTo(13.84f, 5.636f)
            // Stops short of the tip so the curve below can round the point.
            lineTo(7.829f, 11.646f)
            // Both control points sit at x = 7.634, the leftmost x in the path, so the rounded tip
            // bulges left and the chevron points left.
            curveTo(7.634f, 11.842f, 7.634f, 12.158f, 7.829f, 12.354f)
            // Ends the lower arm level with the start at x = 13.84, leaving the path open.
            lineTo(13.84f, 18.364f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.4f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

/**
 * 展开箭头：16dp 画布 fillRule=evenodd，三角朝下。
 */
private val CalendarExpand: ImageVector =
    ImageVector.Builder(
        name = "CalendarExpand",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f,
    ).addPath(
        pathData = PathParser().parsePathString(
            "M4.1,5.5h7.8a0.6,0.6 0,0 1,0.6 0.6,0.65 0.65,0 0,1 -0.13,0.38L8.58,11.22a0.76 0.76,0 0,1 -1 0.12l-0.11,-0.12L3.63,6.48a0.61 0.61,0 0,1 0.09 -0.85A0.65 0.65,0 0,1,4.1 5.5Z",
        ).toNodes(),
        pathFillType = PathFillType.EvenOdd,
        fill = SolidColor(Color.Black),
    ).build()

/**
 * 收起箭头：16dp 画布 fillRule=evenodd，三角朝上。
 */
private val CalendarCollapse: ImageVector =
    ImageVector.Builder(
        name = "CalendarCollapse",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f,
    ).addPath(
        pathData = PathParser().parsePathString(
            "M4.1,10.5h7.8a0.6,0.6 0,0 0,0.6 -0.6,0.65 0.65,0 0,0 -0.13,-0.38L8.58,4.78a0.76,0.76 0,0 0,-1 -0.12l-0.11,0.12L3.63,9.52a0.61,0.61 0,0 0,0.09 0.85A0.65,0.65 0,0 0,4.1 10.5Z",
        ).toNodes(),
        pathFillType = PathFillType.EvenOdd,
        fill = SolidColor(Color.Black),
    ).build()
