/*
 * Moves the floating caller card up and down as the finger drags it, by writing new offsets into
 * the window layout params it shares with the window manager.
 */
package app.calls;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Drags the overlay window vertically. ACTION_DOWN records the start, and each ACTION_MOVE shifts
 * params.y by the raw finger travel.
 */
public final class OverlayDragListener implements View.OnTouchListener {
    public final WindowManager.LayoutParams params;
    public final WindowManager windowManager;
    public float startRawY;
    public int startY;

    public OverlayDragListener(
            WindowManager.LayoutParams params,
            WindowManager windowManager
    ) {

        this.params = params;
        this.windowManager = windowManager;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();
        WindowManager.LayoutParams layoutParams = params;
        if (action == MotionEvent.ACTION_DOWN) {
            this.startRawY = event.getRawY();
            this.startY = layoutParams.y;
            // Returning false on ACTION_DOWN leaves the touch unconsumed by this listener, so the
            // view's own touch handling still runs.
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        // The offset is the start y plus the raw finger travel, floored at 0. For example, start
        // 264 and a 300-pixel upward drag give 0, which keeps the card from moving above the top.
        layoutParams.y = Math.max(
                0,
                this.startY + ((int) (event.getRawY() - this.startRawY))
        );
        try {
            this.windowManager.updateViewLayout(v, layoutParams);
        } catch (Exception unused) {
        }
        return true;
    }
}
