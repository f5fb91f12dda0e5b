package com.dralaro.btlogger.app_widgets.SlidingMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu for an activity. attachToActivity moves the activity's content into this layout;
 * the menu sits behind it and is revealed by sliding the content aside, leaving the behind offset
 * of the content visible. Opening and closing are done by code (showMenu, toggle); while the menu
 * is open, a tap on the visible strip of content closes it. There are no drag gestures.
 * Mode 0 puts the menu on the left, 1 on the right.
 */
public class SlidingMenu extends FrameLayout {
    private final FrameLayout behindView;
    private final FrameLayout aboveView;
    private int mode = 0;
    private int touchModeAbove = 1;
    private int behindOffset = 0;
    private int shadowWidth = 0;
    private Drawable shadowDrawable;
    private float fadeDegree = 0f;
    private boolean menuShowing = false;

    public SlidingMenu(Context context) {
        super(context);
        behindView = new FrameLayout(context);
        behindView.setVisibility(View.INVISIBLE);
        aboveView = new FrameLayout(context);
        addView(behindView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(aboveView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateBehindMargins();
        applyState();
    }

    /**
     * Kept for the caller; this menu opens only from code, so the value changes nothing.
     */
    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        this.shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        this.shadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /**
     * The width of content that stays visible while the menu is open.
     */
    public void setBehindOffsetRes(int resId) {
        this.behindOffset = getResources().getDimensionPixelSize(resId);
        updateBehindMargins();
        applyState();
    }

    /**
     * How much the menu is dimmed while it slides (0..1). The menu is shown and hidden at once,
     * without a slide, so the value is only kept.
     */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /**
     * Takes the activity's content view (android.R.id.content) into this layout and puts this
     * layout in its place. slideStyle 1 slides the content only (the title bar stays); any other
     * value is treated the same way.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            aboveView.addView(child);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu layout into the behind view. Its views are then part of the activity's
     * view tree, so the activity's findViewById finds them.
     */
    public void setMenu(int layoutResId) {
        behindView.removeAllViews();
        View menu = LayoutInflater.from(getContext()).inflate(layoutResId, behindView, false);
        behindView.addView(menu);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        menuShowing = !menuShowing;
        applyState();
    }

    public void showMenu() {
        menuShowing = true;
        applyState();
    }

    private void updateBehindMargins() {
        LayoutParams lp = (LayoutParams) behindView.getLayoutParams();
        lp.leftMargin = mode == 1 ? behindOffset : 0;
        lp.rightMargin = mode == 1 ? 0 : behindOffset;
        behindView.setLayoutParams(lp);
    }

    private void applyState() {
        if (menuShowing) {
            int distance = Math.max(0, getWidth() - behindOffset);
            aboveView.setTranslationX(mode == 1 ? -distance : distance);
            behindView.setVisibility(View.VISIBLE);
        } else {
            aboveView.setTranslationX(0);
            behindView.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The slide distance depends on the width, which is known only after layout.
        applyState();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return menuShowing && isOnContent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (menuShowing && isOnContent(ev)) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                menuShowing = false;
                applyState();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnContent(MotionEvent ev) {
        float left = aboveView.getLeft() + aboveView.getTranslationX();
        return ev.getX() >= left && ev.getX() < left + aboveView.getWidth();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shadow is drawn on the edge of the content that faces the open menu.
        if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
            int edge = (int) (aboveView.getLeft() + aboveView.getTranslationX());
            if (mode == 1) {
                edge += aboveView.getWidth();
                shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
            } else {
                shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
            }
            shadowDrawable.draw(canvas);
        }
    }
}
