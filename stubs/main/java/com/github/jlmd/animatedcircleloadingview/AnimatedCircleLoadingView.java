/*
 * Stand-in for the AnimatedCircleLoadingView library (com.github.jlmd:AnimatedCircleLoadingView),
 * which no package registry serves. It draws a determinate circular progress: a grey ring, a blue
 * arc for the percentage, then a full green ring on success or a full red ring on failure. The
 * first end after startDeterminate counts, later ones are ignored; it calls the AnimationListener
 * on the UI thread after a short delay.
 */
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedCircleLoadingView extends View {
    private static final long END_DELAY_MILLIS = 800;
    private static final int COLOR_TRACK = Color.LTGRAY;
    private static final int COLOR_PROGRESS = Color.rgb(21, 101, 192);
    private static final int COLOR_OK = Color.rgb(46, 125, 50);
    private static final int COLOR_FAILURE = Color.rgb(198, 40, 40);

    private enum State { IDLE, RUNNING, OK, FAILURE }

    public interface AnimationListener {
        void onAnimationEnd(boolean success);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile State state = State.IDLE;
    private volatile int percent;
    private AnimationListener animationListener;

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    /**
     * Unlike the library, this stub offers no startIndeterminate or resetLoading; only the
     * determinate flow exists here.
     */
    public void startDeterminate() {
        percent = 0;
        state = State.RUNNING;
        postInvalidate();
    }

    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        postInvalidate();
    }

    public void stopOk() {
        finish(State.OK);
    }

    public void stopFailure() {
        finish(State.FAILURE);
    }

    // May be called from any thread: the listener always runs on the UI thread.
    private synchronized void finish(final State end) {
        if (state == State.OK || state == State.FAILURE) {
            return;
        }
        state = end;
        postInvalidate();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animationListener != null) {
                    animationListener.onAnimationEnd(end == State.OK);
                }
            }
        }, END_DELAY_MILLIS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float side = Math.min(bounds.width(), bounds.height());
        bounds.inset((bounds.width() - side) / 2, (bounds.height() - side) / 2);

        paint.setColor(COLOR_TRACK);
        canvas.drawOval(bounds, paint);
        // The library ends with an animated check mark or cross, while this stub only redraws the
        // whole ring in green or red, with no animation.
        if (state == State.OK || state == State.FAILURE) {
            paint.setColor(state == State.OK ? COLOR_OK : COLOR_FAILURE);
            canvas.drawOval(bounds, paint);
        } else if (state == State.RUNNING) {
            paint.setColor(COLOR_PROGRESS);
            canvas.drawArc(bounds, -90, 360f * percent / 100f, false, paint);
        }
    }
}
