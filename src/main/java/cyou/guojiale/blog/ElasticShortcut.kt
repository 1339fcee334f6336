/*
 * Draws an ImageButton shifted and scaled by an ElasticCapsule while its layout bounds stay put.
 * The capsule exists only while the view is attached and is closed on detach. onTouchEvent
 * forwards tracked events to the capsule and decides when a press stops counting as a click. draw
 * applies the capsule's translation and scale, and visualBounds reports the same transform in
 * parent coordinates.
 */
package cyou.guojiale.blog

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageButton

/**
 * An ImageButton drawn through an elastic capsule; the view bounds stay fixed
 * while only the drawing moves.
 */
internal class ElasticShortcut(context: Context) : ImageButton(context) {
    private var elastic: ElasticCapsule? = null
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var downX = 0f
    private var downY = 0f
    private var clickCancelled = false
    private var tracking = false

    /**
     * Half of the extra scaled size spills past each edge; a 100 px wide button at scaleX 1.05
     * grows 2.5 px on both sides.
     */
    fun visualBounds(out: RectF) {
        val offsetX = elastic?.x ?: 0f
        val offsetY = elastic?.y ?: 0f
        val overflowX = width * ((elastic?.scaleX ?: 1f) - 1f) / 2f
        val overflowY = height * ((elastic?.scaleY ?: 1f) - 1f) / 2f
        out.set(
            left + offsetX - overflowX,
            top + offsetY - overflowY,
            right + offsetX + overflowX,
            bottom + offsetY + overflowY
        )
    }

    private fun redrawElastic() {
        // The parent is invalidated too so it repaints while the drawing moves.
        postInvalidateOnAnimation()
        (parent as? BlogDock)?.postInvalidateOnAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        elastic = ElasticCapsule(resources.displayMetrics.density, ::redrawElastic, shortcut = true)
    }

    override fun onDetachedFromWindow() {
        elastic?.close()
        elastic = null
        tracking = false
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only an enabled, clickable button drives the capsule; if the superclass still
                // declines the down, the capsule is released at once.
                tracking = isEnabled && isClickable
                clickCancelled = false
                downX = event.x
                downY = event.y
                if (tracking) elastic?.touch(event, width, height)
                val clicked = super.onTouchEvent(event)
                if (!clicked && tracking) {
                    elastic?.release()
                    tracking = false
                }
                return clicked
            }
        }
        // Untracked gestures go straight to the superclass without moving the capsule.
        if (!tracking) return super.onTouchEvent(event)
        elastic?.touch(event, width, height)
        val finish = when (event.actionMasked) {
            MotionEvent.ACTION_UP -> true
            MotionEvent.ACTION_CANCEL -> true
            else -> false
        }
        val dx = event.x - downX
        val dy = event.y - downY
        // A second finger, or a move or up that strays past the touch slop from the down point,
        // ends the click; squared distances are compared, so with a slop of 8 px an offset of 6, 6
        // gives 72 > 64 and cancels.
        val shouldCancel = !clickCancelled &&
                (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
                (((event.actionMasked == MotionEvent.ACTION_MOVE) || event.actionMasked == MotionEvent.ACTION_UP) &&
                        (dx * dx + dy * dy > slop * slop)))
        if (shouldCancel) {
            clickCancelled = true
            // Once the finger stops being a click, the ripple must vanish too.
            val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
            try { super.onTouchEvent(cancel) } finally { cancel.recycle() }
        }
        if (finish) tracking = false
        // Once cancelled, every remaining event is consumed without reaching the superclass, so
        // the later ACTION_UP cannot fire a click.
        return clickCancelled || super.onTouchEvent(event)
    }

    override fun draw(canvas: Canvas) {
        val state = elastic
        val save = canvas.save()
        try {
            if (state != null) {
                canvas.translate(state.x, state.y)
                // Scaling about the center keeps the capsule centered on its fixed bounds;
                // restoreToCount in finally undoes the transform even if drawing throws.
                canvas.scale(state.scaleX, state.scaleY, width / 2f, height / 2f)
            }
            super.draw(canvas)
        } finally {
            canvas.restoreToCount(save)
        }
    }
}
