package com.valratia.leon.dinofeed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class Draw2D extends View {

    static final long FRAME_MS = 33;  // about 30 frames a second

    private LgfScript lgf;
    private MyMouse mouse;

    // one frame: the script runs until it reads the input, and the view redraws if the picture changed
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            lgf.work(mouse.getX(), mouse.getY(), mouse.getZ());
            if (lgf.getFlagNewgrf()) {
                invalidate();
            }
            postDelayed(this, FRAME_MS);
        }
    };

    public Draw2D(MainActivity context, LgfScript lgf, MyMouse mouse) {
        super(context);
        this.lgf = lgf;
        this.mouse = mouse;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mouse.setScreen(new Rect(0, 0, w, h));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the script's screen scaled to the whole view
        canvas.drawBitmap(lgf.getScreen(), null, mouse.getScreen(), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        mouse.touch(event.getX(), event.getY(), action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        return true;
    }
}
