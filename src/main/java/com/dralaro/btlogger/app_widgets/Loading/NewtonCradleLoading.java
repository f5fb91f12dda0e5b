/*
 * Builds five equal round child views in a centred horizontal row and moves only the first and
 * last of them, by translation, from one repeating animator; the middle three never move. start()
 * creates the animator and onDetachedFromWindow cancels it. Each frame reads the first ball's
 * current width, so the swing scales with the ball size.
 */
package com.dralaro.btlogger.app_widgets.Loading;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A loading indicator of five balls in a row, like a Newton's cradle: after start() the first
 * ball swings out to the left and back, then the last ball to the right and back, over and over.
 * The animation stops when the view leaves the window.
 */
public class NewtonCradleLoading extends LinearLayout {
    private static final int BALL_COUNT = 5;
    private static final int BALL_COLOR = 0xFF3F88C5;
    private final View[] balls = new View[BALL_COUNT];
    private ValueAnimator animator;

    public NewtonCradleLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 12 dp converted to pixels and used for both sides of every ball, e.g. density 2 gives 24
        // px squares.
        int size = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < BALL_COUNT; i++) {
            balls[i] = new Ball(context);
            addView(balls[i], new LayoutParams(size, size));
        }
    }

    public void start() {
        // A second start() while the animator runs returns here, so update listeners never stack;
        // after a cancel, isRunning is false and a fresh animator is built.
        if (animator != null && animator.isRunning())
            return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // One cycle of t from 0 to 1 lasts 1200 ms: 600 ms for the left swing, then 600 ms for the
        // right.
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                // Read on each frame rather than once, because the width is 0 until layout; before
                // that every translation is 0. With 24 px balls the peak swing is 36 px.
                float distance = balls[0].getWidth() * 1.5f;
                if (t < 0.5f) {
                    // For t in 0..0.5, sin(2πt) rises from 0 to 1 at t = 0.25 and falls back to 0,
                    // so ball 0 goes left to -36 px and returns; the last ball is pinned at 0.
                    balls[0].setTranslationX(-(float) Math.sin(Math.PI * t * 2) * distance);
                    balls[BALL_COUNT - 1].setTranslationX(0);
                } else {
                    balls[0].setTranslationX(0);
                    // Mirror of the first half, shifted by 0.5: at t = 0.75 the last ball is at
                    // +36 px, and at t = 1 it is back at 0 as the cycle repeats.
                    balls[BALL_COUNT - 1].setTranslationX((float) Math.sin(Math.PI * (t - 0.5f) * 2) * distance);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null)
            animator.cancel();
        super.onDetachedFromWindow();
    }

    private static class Ball extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Ball(Context context) {
            super(context);
            paint.setColor(BALL_COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        }
    }
}
