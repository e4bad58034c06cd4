/*
 * The dimmed mask over the avatar crop screen: it darkens everything except a clear circle (the
 * crop area AvatarCropActivity sets in screen pixels) and draws a ring on its edge. It never takes
 * touches, so pinch and drag reach the image below it.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class CropOverlayView extends View {
    private float cx, cy, r;
    private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CropOverlayView(Context c) { this(c, null); }
    public CropOverlayView(Context c, AttributeSet a) { this(c, a, 0); }
    public CropOverlayView(Context c, AttributeSet a, int s) {
        super(c, a, s);
        mask.setColor(0xA0000000);
        ring.setColor(0xFFFFFFFF);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3 * c.getResources().getDisplayMetrics().density);
    }

    /** Circle centre and radius in screen pixels. */
    public void setCircle(float cx, float cy, float r) {
        this.cx = cx; this.cy = cy; this.r = r;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The overlay fills the screen from (0,0), so screen pixels are view pixels.
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (r > 0) path.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.drawPath(path, mask);
        if (r > 0) canvas.drawCircle(cx, cy, r, ring);
    }
}
