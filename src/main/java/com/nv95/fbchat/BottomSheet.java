/*
 * Shows a view built by the subclass as a full-width strip on the bottom edge of the activity's
 * content frame, sliding it in on show() and out on close(). The constructor calls onCreateView(),
 * so it runs before a subclass's own field initializers and constructor body. show() does nothing
 * while the view is attached, and close() does nothing while it is detached, so repeated calls are
 * harmless.
 */
package com.nv95.fbchat;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nv95.fbchat.components.SimpleAnimator;

/**
 * Шторка, выезжающая снизу окна активности. Its view is created in the constructor, so a subclass
 * can fill it right after construction.
 */
public abstract class BottomSheet {

    protected final Activity activity;
    private final View view;

    public BottomSheet(Activity activity) {
        this.activity = activity;
        view = onCreateView();
    }

    public abstract View onCreateView();

    public void show() {
        // A parent means the sheet is already on screen, so adding the view again would throw.
        if (view.getParent() == null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            new SimpleAnimator(view).forceGravity(Gravity.BOTTOM).show();
        }
    }

    public void close() {
        // Removing the view right after starting the slide means the parent may drop it before the
        // animation is seen.
        if (view.getParent() != null) {
            new SimpleAnimator(view).forceGravity(Gravity.BOTTOM).hide();
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
