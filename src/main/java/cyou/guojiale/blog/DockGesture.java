/*
 * Chooses the axis a drag locks to from its offset and the touch slop.
 */
package cyou.guojiale.blog;

/** Axis lock for the dock's drag gesture. */
final class DockGesture {

    /** The axis a dragged touch is locked to: 0 while still inside the touch slop,
     *  1 for horizontal, 2 for vertical. */
    static int axis(float dx, float dy, int touchSlop) {
        float travel = Math.max(Math.abs(dx), Math.abs(dy));
        if (travel <= touchSlop) return 0;
        // Equal movement on both axes counts as vertical.
        return Math.abs(dx) > Math.abs(dy) ? 1 : 2;
    }
}
