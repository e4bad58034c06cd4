/*
 * Draws a thin horizontal health bar: a translucent track, a fill in proportion to hp and a faint
 * outline, centred vertically in the view. setHp clamps the value to 0..1, picks green, yellow or
 * red by threshold and redraws only on a real change.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HpBarView extends View {
    private float hp = 1f;
    private final Paint pBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float density = 1f;

    public HpBarView(Context c) {
        super(c);
        init(c);
    }

    public HpBarView(Context c, AttributeSet a) {
        super(c, a);
        init(c);
    }

    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        pBg.setColor(0x66000000);
        pEdge.setStyle(Paint.Style.STROKE);
        pEdge.setStrokeWidth(1f);
        pEdge.setColor(0x40FFFFFF);
        pFill.setColor(0xFF7FE3A0);
    }

    public void setHp(float v) {
        float nv = Math.max(0f, Math.min(1f, v));
        // Changes under 0.001 are ignored, so repeated calls with the same value cause no redraw.
        if (Math.abs(nv - hp) < 0.001f)
            return;
        hp = nv;
        // Above 0.55 is green, above 0.28 up to 0.55 yellow, 0.28 and below red; for example 0.3
        // is yellow.
        if (hp > 0.55f) {
            pFill.setColor(0xFF7FE3A0);
        } else if (hp > 0.28f) {
            pFill.setColor(0xFFFFD24D);
        } else {
            pFill.setColor(0xFFFF6B6B);
        }
        invalidate();
    }

    public float getHp() {
        return hp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar is 6 dp tall around the vertical centre, clamped to the view; at density 2 in a
        // 40-pixel view it spans 14 to 26.
        float barTop = Math.max(0f, (getHeight() / 2f) - (3f * density));
        float barBottom = Math.min(getHeight(), (getHeight() / 2f) + (3f * density));
        rect.set(0, barTop, getWidth(), barBottom);
        canvas.drawRoundRect(rect, 3f * density, 3f * density, pBg);
        // Fill width is view width times hp; it is skipped near zero so an empty bar shows no
        // sliver.
        if (hp > 0.001f) {
            rect.set(0, barTop, getWidth() * hp, barBottom);
            canvas.drawRoundRect(rect, 3f * density, 3f * density, pFill);
        }
        rect.set(0, barTop, getWidth(), barBottom);
        canvas.drawRoundRect(rect, 3f * density, 3f * density, pEdge);
    }
}
