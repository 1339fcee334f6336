/*
 * Draws a bottom sheet's surface: a background layer under the content and, optionally, a contour
 * stroke over both. With a material, a Kawase blur of the backdrop is prepared in window
 * coordinates. It is mapped into panel coordinates, shifted by the sheet's translationY and drawn
 * through a graphics layer that carries the material render effect. Without a material, or when
 * the coordinates are not usable, the background is a flat surface color. The background, the
 * contour and the content clip all reach bottomPadding below the measured size. A non-null
 * material requires a non-null backdrop.
 */
package com.ralbevio.coui.sheet

import android.graphics.Paint
import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.dialog.CouiDialogColors
import com.ralbevio.coui.dialog.CouiDialogMaterial
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.rememberCouiMaterialEffect
import com.ralbevio.coui.menu.rememberCouiKawaseBlur
import com.ralbevio.coui.shape.CouiShape

/**
 * 底部 Sheet 的表面层：内容之下绘制模糊背景（无模糊时退为纯色 surface），
 * 开启轮廓光晕时在整体之上叠加外轮廓描边。
 */
@Composable
internal fun CouiSheetSurface(
  modifier: Modifier,
  material: CouiDialogMaterial?,
  backdrop: CouiBackdrop?,
  colors: CouiDialogColors,
  dark: Boolean,
  themeTint: Color,
  surfaceBackdrop: CouiBackdrop,
  windowCoordinates: () -> LayoutCoordinates?,
  panelCoordinates: () -> LayoutCoordinates?,
  translationY: () -> Float,
  content: @Composable BoxScope.() -> Unit,
) {
  // The render effect exists only on API 33+ with a material, and its fifth argument is true only
  // when blurRadius is positive.
  val renderEffect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && material != null) {
    rememberCouiMaterialEffect(
      material.mix,
      material.blend,
      material.blendMode,
      true,
      material.blurRadius > 0,
      themeTint,
    )
  } else {
    null
  }
  val kawaseBlur = if (material != null) {
    // A material without a backdrop throws IllegalStateException here. The backdrop is retained
    // for as long as this composition holds it.
    checkNotNull(backdrop)
    backdrop.RetainWhileComposed()
    rememberCouiKawaseBlur(
      backdrop,
      colors.surface,
      material.blurRadius,
    )
  } else {
    null
  }
  // Keyed on renderEffect, so the Compose wrapper is rebuilt only when the platform effect
  // changes.
  val effect = remember(renderEffect) {
    renderEffect?.asComposeRenderEffect()
  }
  // With no effect, graphicsLayer stays null and the blurred and unblurred backdrop paths below
  // are never taken. The layer clips to its bounds and applies the effect to whatever is recorded
  // into it.
  val graphicsLayer = effect?.let { composeRenderEffect ->
    val layer = rememberGraphicsLayer()
    DisposableEffect(layer, composeRenderEffect) {
      layer.clip = true
      layer.renderEffect = composeRenderEffect
      onDispose {}
    }
    layer
  }

  val glowEnabled = LocalCouiContourGlowEnabled.current
  // A contour needs a material, glow turned on through the composition local, and API 33+.
  val contour = remember(material != null, glowEnabled) {
    if (material != null && glowEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      CouiContour(style = CouiContourStyle.Panel)
    } else {
      null
    }
  }
  // A null paint means no contour is drawn in onDrawWithContent.
  val contourPaint = remember(contour) {
    if (contour != null) Paint(Paint.ANTI_ALIAS_FLAG) else null
  }

  Layout(
    modifier = modifier
      .drawWithCache {
        // 轮廓范围向下延伸 bottomPadding，与模糊层同高
        val bounds = size.copy(height = size.height + CouiSheetDefaults.bottomPadding.roundToPx())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && contour != null && contourPaint != null) {
          // The radius is truncated to whole pixels, so 16.7px becomes 16f. This matches the
          // blurred layer's clip radius whenever kawaseBlur is present.
          val topRadius = CouiSheetDefaults.cornerRadius.toPx().toInt().toFloat()
          contourPaint.shader = contour.shader(
            bounds,
            density,
            topRadius,
            CouiSheetDefaults.edgeWeight,
            Color.Transparent,
            CouiSheetDefaults.innerGlowAlpha(dark),
            CouiSheetDefaults.lineAlpha(dark),
            1f,
            CouiSheetDefaults.lineWidth(dark).roundToPx().toFloat(),
            0f,
          )
        }
        // The contour is drawn after the content, so it sits on top. The rect covers the extended
        // bounds and the shader supplies the outline.
        onDrawWithContent {
          drawContent()
          if (contourPaint != null) {
            val canvas = drawContext.canvas.nativeCanvas
            canvas.drawRect(0f, 0f, bounds.width, bounds.height, contourPaint)
          }
        }
      },
    measurePolicy = CouiSheetSurfaceMeasurePolicy,
    content = {
      // 模糊背景层：按 sheet 顶部圆角裁剪
      Box(
        Modifier
          .graphicsLayer()
          .drawWithCache {
            // With Kawase blur the radius is truncated like the contour's, so the blurred edge
            // lines up with the stroke. Otherwise the exact radius is kept.
            val topRadius = CouiSheetDefaults.cornerRadius.toPx()
            val path = sheetPath(
              size,
              if (kawaseBlur != null) topRadius.toInt().toFloat() else topRadius,
            )
            onDrawWithContent {
              clipPath(path) {
                this@onDrawWithContent.drawContent()
              }
            }
          }
          .couiBackdrop(surfaceBackdrop)
          .drawWithCache {
            // Coordinates are only read when a blur exists, which makes the null check below also
            // cover the no-blur case.
            val windowCoords = if (kawaseBlur != null) windowCoordinates() else null
            val panelCoords = if (kawaseBlur != null) panelCoordinates() else null
            // If any condition fails, control falls through to the flat surface color at the end.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
              kawaseBlur != null &&
              graphicsLayer != null &&
              windowCoords != null &&
              windowCoords.isAttached &&
              panelCoords != null &&
              panelCoords.isAttached &&
              windowCoords.size.width > 0 &&
              windowCoords.size.height > 0
            ) {
              // 窗口坐标到面板坐标的变换
              val matrix = Matrix()
              // The matrix maps positions in window space into the panel's space, so the
              // window-sized blur lands where the panel sits.
              panelCoords.transformFrom(windowCoords, matrix)
              // prepare may return null. In that case the unblurred branch or the flat color is
              // used instead.
              val prepared = kawaseBlur.prepare(
                this,
                layoutDirection,
                windowCoords.size.toSize(),
                windowCoords,
              )
              val layerDensity = Density(density, fontScale)
              if (prepared != null) {
                val layerSize = IntSize(size.width.toInt(), size.height.toInt())
                val direction = layoutDirection
                // The layer is re-recorded on every draw, so translationY is read fresh without
                // rebuilding the cache. With translationY 40, the image shifts 40px up before the
                // matrix and the prepared scale are applied.
                return@drawWithCache onDrawBehind {
                  val offsetY = translationY()
                  graphicsLayer.record(layerDensity, direction, layerSize) {
                    withTransform({
                      translate(top = -offsetY)
                      transform(matrix)
                      scale(prepared.scaleX, prepared.scaleY, Offset.Zero)
                    }) {
                      drawLayer(prepared.layer)
                    }
                  }
                  drawLayer(graphicsLayer)
                }
              }
              // With no blur radius, the backdrop is recorded once at window size while the cache
              // is built. Only the translation is applied per draw.
              if (material != null && material.blurRadius == 0) {
                // 无模糊半径：直接录制背景内容，只套用材质效果
                graphicsLayer.record(layerDensity, layoutDirection, windowCoords.size) {
                  kawaseBlur.draw(this, windowCoords)
                }
                return@drawWithCache onDrawBehind {
                  withTransform({
                    translate(top = -translationY())
                    transform(matrix)
                  }) {
                    drawLayer(graphicsLayer)
                  }
                }
              }
              // Reached when blurRadius is positive but prepare returned null.
              return@drawWithCache onDrawBehind {
                drawRect(colors.surface)
              }
            }
            // The fallback when there is no blur, no API 33, no effect layer, or detached or
            // zero-sized window coordinates.
            onDrawBehind {
              drawRect(colors.surface)
            }
          },
      )

      // 内容层：按向下延伸 bottomPadding 后的 sheet 形状裁剪
      Box(
        modifier = Modifier.drawWithCache {
          // The content clip reaches bottomPadding past the node, so the rounded bottom edge of
          // the path lies below the visible sheet.
          val bounds = size.copy(height = size.height + CouiSheetDefaults.bottomPadding.roundToPx())
          val path = sheetPath(bounds, CouiSheetDefaults.cornerRadius.toPx())
          onDrawWithContent {
            clipPath(path) {
              this@onDrawWithContent.drawContent()
            }
          }
        },
        content = content,
      )
    }
  )
}

/**
 * The pixel radius is converted back to dp for CouiShape using this Density.
 */
private fun Density.sheetPath(size: Size, radiusPx: Float): Path {
  return CouiShape(radiusPx.toDp(), CouiSheetDefaults.edgeWeight).createTopRoundedPath(size, this)
}
