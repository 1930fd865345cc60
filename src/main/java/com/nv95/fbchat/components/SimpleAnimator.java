package com.nv95.fbchat.components;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view in from one side when showing it and out to that side when hiding it.
 */
public class SimpleAnimator {

    private final View view;
    private int gravity = Gravity.BOTTOM;

    public SimpleAnimator(View view) {
        this.view = view;
    }

    /**
     * The side the view comes from and goes to: Gravity.LEFT, RIGHT, TOP or BOTTOM.
     */
    public SimpleAnimator forceGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slide(true));
    }

    /**
     * The parent keeps drawing a view while it animates, so it slides out before it disappears.
     */
    public void hide() {
        view.startAnimation(slide(false));
        view.setVisibility(View.GONE);
    }

    private Animation slide(boolean in) {
        float dx = gravity == Gravity.RIGHT ? 1f : gravity == Gravity.LEFT ? -1f : 0f;
        float dy = gravity == Gravity.BOTTOM ? 1f : gravity == Gravity.TOP ? -1f : 0f;
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, in ? dx : 0f, Animation.RELATIVE_TO_SELF, in ? 0f : dx,
                Animation.RELATIVE_TO_SELF, in ? dy : 0f, Animation.RELATIVE_TO_SELF, in ? 0f : dy);
        animation.setDuration(200);
        return animation;
    }
}
