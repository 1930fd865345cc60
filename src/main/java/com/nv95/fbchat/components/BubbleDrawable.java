package com.nv95.fbchat.components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Плашка сообщения: a rounded box with a tail at the top, on the left for others' messages and
 * on the right for own ones (rtl).
 */
public class BubbleDrawable extends Drawable {

    private static final float TAIL = 8 * Resources.getSystem().getDisplayMetrics().density;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean rtl;

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF body = new RectF(bounds.left + (rtl ? 0 : TAIL), bounds.top,
                bounds.right - (rtl ? TAIL : 0), bounds.bottom);
        canvas.drawRoundRect(body, TAIL, TAIL, paint);
        float edge = rtl ? body.right : body.left;
        path.reset();
        path.moveTo(rtl ? bounds.right : bounds.left, bounds.top);
        path.lineTo(edge, bounds.top);
        path.lineTo(edge, bounds.top + 2 * TAIL);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The same nickname always gets the same hue: pale under the day theme's dark text, dark under
     * the night theme's light text.
     */
    public static int colorFromString(String nickname, boolean night) {
        float hue = (nickname.hashCode() & 0x7FFFFFFF) % 360;
        return Color.HSVToColor(new float[]{hue, night ? 0.5f : 0.25f, night ? 0.35f : 0.95f});
    }
}
