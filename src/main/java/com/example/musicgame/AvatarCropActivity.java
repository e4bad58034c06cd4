/*
 * Lets the user pan and zoom an image behind a fixed circular crop area. It then saves the part
 * inside the circle as a square PNG with a circular clip in the cache directory and returns its
 * path. onCreate decodes a downsampled bitmap, sets up the shared matrix and wires pinch,
 * double-tap and drag gestures. Every gesture edits the same matrix and then calls clampMatrix so
 * the image keeps covering the circle. doCrop inverts that matrix to find the matching source
 * region. The caller gets RESULT_OK with EXTRA_OUT on success, or RESULT_CANCELED on any failure
 * or on cancel.
 */
package com.example.musicgame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AvatarCropActivity extends Activity {
    public static final String EXTRA_URI = "image_uri";
    public static final String EXTRA_OUT = "out_path";

    private ImageView ivCrop; private CropOverlayView overlay; private Bitmap srcBitmap;
    /**
     * Image-to-screen transform shared by every gesture and by doCrop; clampMatrix rebuilds it
     * from scale and translation only, so MSCALE_X is the uniform scale.
     */
    private final Matrix matrix = new Matrix();
    /**
     * minScale is the scale at which the bitmap's shorter side equals the circle's diameter; zoom
     * stays between it and 5x it for pinch, or 4x for double tap.
     */
    private float minScale = 1f, lastX, lastY; private boolean dragging=false;
    /**
     * The circle's center and radius are in display pixels taken from the display metrics, and the
     * matrix is compared against them directly.
     */
    private ScaleGestureDetector scaleDetector; private int screenWidth, screenHeight; private float centerX, centerY, cropRadius;

    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_crop);
        ivCrop = findViewById(R.id.ivCrop); overlay = findViewById(R.id.cropOverlay);
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        // The stream is read twice: the bounds-only pass consumes it, so it is reopened for the
        // real decode.
        try { InputStream is = getContentResolver().openInputStream(uri);
            // inSampleSize doubles until the longest side divided by it is at most 1024. For a
            // 4000 px side: 4000, then 2000, then 1000, so sample is 4.
            BitmapFactory.Options opt = new BitmapFactory.Options(); opt.inJustDecodeBounds = true; BitmapFactory.decodeStream(is, null, opt); int max = Math.max(opt.outWidth, opt.outHeight); int sample=1; while (max / sample > 1024) sample *= 2; opt.inJustDecodeBounds=false; opt.inSampleSize=sample; is.close(); is = getContentResolver().openInputStream(uri); srcBitmap = BitmapFactory.decodeStream(is, null, opt); is.close();
        } catch (Exception e) { srcBitmap=null; }
        // A null decode result or any exception while opening or decoding ends here with a cancel
        // before any view is set up.
        if (srcBitmap==null){ setResult(RESULT_CANCELED); finish(); return; }
        ivCrop.setImageBitmap(srcBitmap); ivCrop.setScaleType(ImageView.ScaleType.MATRIX);
        // The radius is 32% of the shorter screen side; on a 1080x2340 display that is 345.6 px,
        // centered at (540, 1170).
        DisplayMetrics dm = getResources().getDisplayMetrics(); screenWidth = dm.widthPixels; screenHeight = dm.heightPixels; centerX = screenWidth / 2f; centerY = screenHeight / 2f; cropRadius = Math.min(screenWidth, screenHeight) * .32f; overlay.setCircle(centerX, centerY, cropRadius);
        // Start at minScale and center the image. For a 1024x768 bitmap and radius 345.6: minScale
        // = 691.2 / 768 = 0.9, and dx = (1080 - 921.6) / 2 = 79.2.
        minScale = (cropRadius * 2f) / Math.min(srcBitmap.getWidth(), srcBitmap.getHeight()); float scale = minScale; matrix.setScale(scale, scale); float dx = (screenWidth - srcBitmap.getWidth() * scale) / 2f; float dy = (screenHeight - srcBitmap.getHeight() * scale) / 2f; matrix.postTranslate(dx, dy); clampMatrix(); ivCrop.setImageMatrix(matrix);
        // The new scale is clamped to the range minScale to 5*minScale, and only the ratio
        // target/cur is applied around the gesture focus, so the point under the fingers stays put
        // before clampMatrix adjusts.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener(){ @Override public boolean onScaleBegin(ScaleGestureDetector det){ return true; } @Override public boolean onScale(ScaleGestureDetector det){ float[] v=new float[9]; matrix.getValues(v); float cur=v[Matrix.MSCALE_X]; float target=Math.min(minScale*5f, Math.max(minScale, cur*det.getScaleFactor())); float factor=target/cur; matrix.postScale(factor, factor, det.getFocusX(), det.getFocusY()); clampMatrix(); ivCrop.setImageMatrix(matrix); return true; } });
        // 双击缩放
        final float[] targetScale = new float[]{minScale*2.5f}; final int[] toggle = new int[]{0}; final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){ @Override public boolean onDoubleTap(MotionEvent e){ float s = (toggle[0]==0)? targetScale[0] : minScale; toggle[0] = 1 - toggle[0]; float[] v=new float[9]; matrix.getValues(v); float cur=v[Matrix.MSCALE_X]; float target=Math.min(minScale*4f, Math.max(minScale, s)); float factor=target/cur; matrix.postScale(factor, factor, screenWidth/2f, screenHeight/2f); clampMatrix(); ivCrop.setImageMatrix(matrix); return true; }});
        // Both detectors see every event first. Dragging runs only with one pointer and no pinch
        // in progress, and lastX/lastY advance on each move so each translation is incremental;
        // when a finger lifts they move to the finger that stays. Returning true consumes every
        // event.
        ivCrop.setOnTouchListener((v,e)->{ scaleDetector.onTouchEvent(e); gd.onTouchEvent(e); switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN: if(e.getPointerCount()==1 && !scaleDetector.isInProgress()){ dragging=true; lastX=e.getX(); lastY=e.getY(); } break; case MotionEvent.ACTION_MOVE: if(dragging && e.getPointerCount()==1 && !scaleDetector.isInProgress()){ float mdx=e.getX()-lastX; float mdy=e.getY()-lastY; matrix.postTranslate(mdx,mdy); lastX=e.getX(); lastY=e.getY(); clampMatrix(); ivCrop.setImageMatrix(matrix);} break; case MotionEvent.ACTION_POINTER_UP: { int keep = e.getActionIndex()==0 ? 1 : 0; lastX=e.getX(keep); lastY=e.getY(keep); } break; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: dragging=false; break;} return true; });
        Button btnCancel = findViewById(R.id.btnCropCancel); Button btnConfirm = findViewById(R.id.btnCropConfirm); btnCancel.setOnClickListener(v->{ setResult(RESULT_CANCELED); finish(); }); btnConfirm.setOnClickListener(v-> doCrop());
    }

    /**
     * Rebuilds the matrix from a clamped scale and clamped translation. The left edge may not pass
     * the circle's left side (tx ≤ centerX-r), and the right edge must reach its right side
     * (tx+scaledW ≥ centerX+r); the same holds vertically. Because scale ≥ minScale, the scaled
     * size is at least 2r, so each range is non-empty.
     */
    private void clampMatrix(){
        float[] v=new float[9]; matrix.getValues(v); float scale=v[Matrix.MSCALE_X];
        scale=Math.min(minScale*5f, Math.max(minScale, scale));
        float scaledW=srcBitmap.getWidth()*scale; float scaledH=srcBitmap.getHeight()*scale;
        // With centerX 540, r 345.6 and scaledW 921.6: minTx = 885.6 - 921.6 = -36, maxTx = 194.4.
        float minTx=centerX+cropRadius - scaledW; float maxTx=centerX-cropRadius; float minTy=centerY+cropRadius-scaledH; float maxTy=centerY-cropRadius;
        float tx=v[Matrix.MTRANS_X]; float ty=v[Matrix.MTRANS_Y]; tx=Math.min(maxTx, Math.max(minTx, tx)); ty=Math.min(maxTy, Math.max(minTy, ty)); matrix.setScale(scale, scale); matrix.postTranslate(tx,ty);
    }

    /**
     * The circle's center and a point on its rim are mapped back through the inverse matrix to get
     * the circle's center and radius in bitmap pixels. The output side is 2*srcR truncated to an
     * int. At scale 0.9 and r 345.6, srcR is 384 and side is 768.
     */
    private void doCrop(){
        // The bitmap is drawn scaled by side/(2*srcR), at most 1 because of the truncation, and
        // shifted so the source center lands at the output center; the circular clip leaves the
        // corners transparent. Any failure, including the write, sets RESULT_CANCELED, and finish
        // always runs.
        try { Matrix inv = new Matrix(); matrix.invert(inv); float[] pts=new float[]{centerX, centerY, centerX + cropRadius, centerY}; inv.mapPoints(pts); float bx=pts[0], by=pts[1], bx2=pts[2], by2=pts[3]; float srcR=(float)Math.hypot(bx2-bx, by2-by); int side=(int)(srcR*2f); if(side<=0){ setResult(RESULT_CANCELED); finish(); return; } Bitmap out=Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888); Canvas c=new Canvas(out); android.graphics.Path clip = new android.graphics.Path(); clip.addCircle(side/2f, side/2f, side/2f, android.graphics.Path.Direction.CW); c.clipPath(clip); Matrix m2=new Matrix(); float mapScale=side/(srcR*2f); m2.postScale(mapScale, mapScale); m2.postTranslate(side/2f - bx*mapScale, side/2f - by*mapScale); Paint p=new Paint(); p.setFilterBitmap(true); c.drawBitmap(srcBitmap, m2, p); File outFile=new File(getCacheDir(),"cropped_avatar.png"); try(FileOutputStream fos=new FileOutputStream(outFile)){ out.compress(Bitmap.CompressFormat.PNG,100,fos);} out.recycle(); Intent res=new Intent(); res.putExtra(EXTRA_OUT, outFile.getAbsolutePath()); setResult(RESULT_OK,res);} catch(Exception ex){ setResult(RESULT_CANCELED);} finish(); }
}
