/*
 * Records a background source once into a shared GraphicsLayer so that several sampling regions
 * can draw it in their own coordinate space. recordAndDraw fills the layer, sets recorded and
 * fires redrawSignal. draw first draws the parent chain, then builds an affine matrix from three
 * source corners mapped into the target and draws the layer through it. Consumers are counted in
 * pairs through RetainWhileComposed, and the count (also pushed to parent) decides the compositing
 * strategy. detach clears coordinates and recorded, so draw does nothing until the next recording.
 */
package com.ralbevio.coui.backdrop

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import com.ralbevio.coui.diagnostic.CouiRenderDiagnostics
import com.ralbevio.coui.diagnostic.diagnosticCoordinates
import org.json.JSONObject
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer

/**
 * 同一个背景源的共享录制层，所有采样区域共同引用它。
 */
class CouiBackdrop internal constructor(
    private val layer: GraphicsLayer,
    private val parent: CouiBackdrop?,
    internal val diagnosticName: String?,
    private val recreateForDiagnostics: () -> Unit,
    private val drawSource: ContentDrawScope.() -> Unit
) {
    /**
     * Snapshot state, so a draw that returned early because nothing was recorded runs again once
     * recording happens.
     */
    private var recorded by mutableStateOf(false)
    /**
     * neverEqualPolicy makes every assignment notify readers, even with the same LayoutCoordinates
     * object whose position may have moved.
     */
    internal var coordinates by mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())
    /**
     * Carries no data; under neverEqualPolicy each write of Unit only invalidates whoever read it.
     */
    private val redrawSignal = androidx.compose.runtime.mutableStateOf(Unit, neverEqualPolicy())
    /**
     * Sixteen floats that start as the identity; draw overwrites only the 2D affine entries and
     * the rest stay identity.
     */
    private val sourceToTarget = Matrix().values
    private var activeConsumers = 0
    private var drawPassCount = 0L
    private var recordCallbackCount = 0L
    private var sampleCount = 0L
    private var lastRecordMs = 0L

    /**
     * When true the layer stays Offscreen even with no consumers; each change reapplies the
     * strategy at once.
     */
    internal var isolateWhenIdle = true
        set(value) {
            field = value
            updateCompositingStrategy()
        }

    init {
        // Offscreen from the start matches the default isolateWhenIdle of true.
        layer.compositingStrategy = CompositingStrategy.Offscreen
        layer.clip = true
    }

    @Composable
    internal fun RetainWhileComposed() {
        DisposableEffect(this) {
            retain()
            onDispose { release() }
        }
    }

    private fun retain() {
        activeConsumers += 1
        // Propagating up keeps every ancestor source isolated while any descendant is consumed,
        // and release undoes it one for one.
        parent?.retain()
        updateCompositingStrategy()
    }

    internal fun release() {
        // An unbalanced release throws IllegalStateException before the count can go negative.
        check(activeConsumers > 0) { "背景源消费者必须成对释放" }
        activeConsumers -= 1
        parent?.release()
        updateCompositingStrategy()
    }

    private fun updateCompositingStrategy() {
        // A released layer is left untouched.
        if (layer.isReleased) return
        layer.compositingStrategy = if (isolateWhenIdle || activeConsumers > 0) {
            CompositingStrategy.Offscreen
        } else {
            // 空闲且不要求隔离时不把源内容强制提升为离屏层。
            CompositingStrategy.Auto
        }
    }

    /**
     * 将背景源图层按[target]的坐标系变换后绘制到[scope]。
     * 热路径只做一次矩阵变换。
     */
    fun draw(scope: DrawScope, target: LayoutCoordinates) {
        // The parent's layer is drawn before this one, so chained sources stack ancestor first.
        if (CouiRenderDiagnostics.enabled) sampleCount++
        parent?.draw(scope, target)

        val source = coordinates ?: return
        // Before the first recording or after detach this draws nothing.
        if (!recorded || !source.isAttached || !target.isAttached) return
        // 源与目标不在同一根布局下时，读取重绘信号以便源重新录制后目标也跟着重绘。
        if (source.findRootCoordinates() != target.findRootCoordinates()) {
            // Reading the value subscribes this draw, so the target redraws when the source
            // records again.
            redrawSignal.value
        }
        val sourceWidth = source.size.width.toFloat()
        val sourceHeight = source.size.height.toFloat()
        // A zero or negative size would divide by zero when the basis vectors are built below.
        if (sourceWidth <= 0f || sourceHeight <= 0f) return

        // Mapping the origin, right and bottom corners through screen space captures translation,
        // scale, rotation and skew between the two layouts.
        val sourceOrigin = target.screenToLocal(source.localToScreen(Offset.Zero))
        val sourceRight = target.screenToLocal(source.localToScreen(Offset(sourceWidth, 0f)))
        val sourceBottom = target.screenToLocal(source.localToScreen(Offset(0f, sourceHeight)))
        if (!sourceOrigin.isFinite || !sourceRight.isFinite || !sourceBottom.isFinite) return

        // For example, a 200×100 source whose origin maps to (10,20) and right corner to (410,20)
        // gives unitX (2,0), meaning a horizontal scale of 2.
        val unitX = (sourceRight - sourceOrigin) / sourceWidth
        val unitY = (sourceBottom - sourceOrigin) / sourceHeight
        // Column-major layout: 0 and 1 hold the x basis, 4 and 5 the y basis, 12 and 13 the
        // translation.
        sourceToTarget[0] = unitX.x
        sourceToTarget[1] = unitX.y
        sourceToTarget[4] = unitY.x
        sourceToTarget[5] = unitY.y
        sourceToTarget[12] = sourceOrigin.x
        sourceToTarget[13] = sourceOrigin.y

        // 在当前画布上应用源到目标的变换后绘制共享图层，结束后恢复画布与尺寸。
        with(scope.drawContext) {
            val oldSize = size
            canvas.save()
            try {
                transform.transform(Matrix(sourceToTarget))
                scope.drawLayer(layer)
            } finally {
                canvas.restore()
                // canvas.restore only undoes canvas state, so the drawContext size is put back
                // separately.
                size = oldSize
            }
        }
    }

    /**
     * 将源内容录制到共享图层；[renderSource]为true时同时绘制录制结果。
     */
    internal fun recordAndDraw(scope: ContentDrawScope, renderSource: Boolean) {
        if (CouiRenderDiagnostics.enabled) drawPassCount++
        with(scope) {
            // The layer captures whatever drawSource paints in this content scope.
            layer.record {
                if (CouiRenderDiagnostics.enabled) {
                    recordCallbackCount++
                    lastRecordMs = SystemClock.uptimeMillis()
                }
                scope.drawSource()
            }
        }
        // Without renderSource the content goes only into the layer and is not shown on screen.
        if (renderSource) scope.drawLayer(layer)
        recorded = true
        // Signals cross-root targets that a fresh recording is available.
        invalidate()
    }

    internal fun invalidate() {
        redrawSignal.value = Unit
    }

    internal fun detach() {
        coordinates = null
        recorded = false
        invalidate()
    }

    /**
     * The counters only advance while diagnostics are enabled, so otherwise they read as zero.
     */
    internal fun diagnosticState(): JSONObject = JSONObject()
        .put("name", diagnosticName ?: "unnamed")
        .put("layerId", layer.layerId)
        .put("ownerViewId", layer.ownerViewId)
        .put("parentLayerId", parent?.layer?.layerId ?: JSONObject.NULL)
        .put("recorded", recorded)
        .put("released", layer.isReleased)
        .put("width", layer.size.width)
        .put("height", layer.size.height)
        .put("alpha", layer.alpha)
        .put("clip", layer.clip)
        .put("outline", layer.outline.toString())
        .put("scaleX", layer.scaleX)
        .put("scaleY", layer.scaleY)
        .put("translationX", layer.translationX)
        .put("translationY", layer.translationY)
        .put("blendMode", layer.blendMode.toString())
        .put("compositingStrategy", layer.compositingStrategy.toString())
        .put("isolateWhenIdle", isolateWhenIdle)
        .put("activeConsumers", activeConsumers)
        .put("drawPassCount", drawPassCount)
        .put("recordCallbackCount", recordCallbackCount)
        .put("sampleCount", sampleCount)
        .put("lastRecordMs", lastRecordMs)
        .put("coordinates", diagnosticCoordinates(coordinates))

    internal suspend fun diagnosticCapture(): ImageBitmap {
        check(recorded && !layer.isReleased) { "采样层尚未就绪或已释放: $diagnosticName" }
        val bitmap = layer.toImageBitmap()
        // toImageBitmap suspends, so the state is checked again in case the layer was detached or
        // released meanwhile.
        check(recorded && !layer.isReleased) { "采样层在导出期间失效: $diagnosticName" }
        return bitmap
    }

    internal fun diagnosticRecreate() = recreateForDiagnostics()
}

/*
 * Creates a remembered CouiBackdrop bound to a Compose graphics layer, and offers modifiers that
 * attach it to a layout through BackdropElement. Calling the backdrop's recreateForDiagnostics lambda
 * increments version, so key(version) discards and recreates the layer. Because the layer is a
 * remember key, a new CouiBackdrop then follows.
 */
@Composable
fun rememberCouiBackdrop(
    backdrop: CouiBackdrop? = null,
    diagnosticName: String? = null,
    drawSource: ContentDrawScope.() -> Unit = { drawContent() },
): CouiBackdrop {
    var version by remember { mutableIntStateOf(0) }
    // Bumping the version recreates the graphics layer.
    val graphicsLayer = key(version) { rememberGraphicsLayer() }
    // The callback reads drawSource through updated state, so it always runs the latest lambda
    // without rebuilding the backdrop.
    val drawContentCallback by rememberUpdatedState(drawSource)

    return remember(graphicsLayer, backdrop, diagnosticName) {
        CouiBackdrop(
            layer = graphicsLayer,
            parent = backdrop,
            diagnosticName = diagnosticName,
            recreateForDiagnostics = { version += 1 },
            drawSource = { drawContentCallback(this) },
        )
    }
}

fun Modifier.couiBackdrop(backdrop: CouiBackdrop): Modifier =
    this then BackdropElement(backdrop = backdrop)

/**
 * Differs from couiBackdrop only in setting renderSource to false.
 */
fun Modifier.couiBackdropSourceOnly(backdrop: CouiBackdrop): Modifier =
    this then BackdropElement(backdrop = backdrop, renderSource = false)
