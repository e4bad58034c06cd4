/*
 * Adds a press animation and a touch ripple to every pressable view under a root. install walks
 * the tree once and attaches a touch listener to each Button, ImageButton or clickable view,
 * marking it with a tag so repeat calls skip it. The listener shrinks the view on down, restores
 * it on up, cancel or a move beyond touch slop, and asks ViewOverlayHolder to add a Ripple
 * drawable to the view's overlay. Each Ripple redraws itself until its time runs out and then
 * removes itself, while a static counter caps how many exist at once.
 */
package com.example.musicgame;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * 全局按压特效：给界面里可点元素加「缩放回弹 + 手指涟漪」。
 * 绑定是 setOnTouchListener（返回 false，不吃事件），原有的点击监听照常收到点击；
 * 按下后移动超过系统 touch slop 即取消缩放。所有钩子套 try/catch，不能崩。
 */
public final class PressFx {
    private PressFx() {}

    /** 对整棵 View 递归绑定一次；已绑的打 tag 跳过，幂等。 */
    public static void install(View root) {
        // Children are visited before the parent's own check, so a non-pressable container still
        // has its pressable descendants bound.
        if (root == null) return;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) install(g.getChildAt(i));
        }
        if (!isPressable(root)) return;
        Object tag = root.getTag(R.id.tag_press_fx);
        // The tag marks a bound view; a second install on the same tree leaves existing listeners
        // alone.
        if (tag != null) return;
        root.setTag(R.id.tag_press_fx, Boolean.TRUE);
        attach(root);
    }

    // Button / ImageButton 一律绑定；其它 View（含 TextView）只在可点击时绑定。
    private static boolean isPressable(View v) {
        // Buttons are bound even when not clickable; any other view only if it is clickable at the
        // moment install runs.
        if (v instanceof Button || v instanceof ImageButton) return true;
        if (v instanceof TextView) return v.isClickable();
        return v.isClickable();
    }

    // 回弹缩放曲线：按下快速缩小（DecelerateInterpolator 快起）、松手回弹（Overshoot）
    private static final DecelerateInterpolator PRESS_IN = new DecelerateInterpolator(1.6f);
    private static final OvershootInterpolator PRESS_OUT = new OvershootInterpolator(2.2f);

    private static void attach(View v) {
        // Slop is in pixels for this context and is compared squared below, so slop 16 means a
        // move past a squared distance of 256.
        final int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
        // A view holds one touch listener, so a later setOnTouchListener call elsewhere replaces
        // this effect.
        v.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean pressing = false, moved = false;
            @Override public boolean onTouch(View view, MotionEvent ev) {
                try {
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            pressing = true; moved = false; downX = ev.getX(); downY = ev.getY();
                            // Cancelling first lets a quick second tap start shrinking from the
                            // current scale instead of waiting for the previous animation.
                            view.animate().cancel();
                            view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).setInterpolator(PRESS_IN).start();
                            spawnRipple(view, ev.getX(), ev.getY());
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (pressing && !moved) {
                                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                                if (dx * dx + dy * dy > slop * slop) {
                                    // Once moved, pressing is false, so the later UP or CANCEL
                                    // does not replay the overshoot animation.
                                    moved = true; pressing = false;
                                    view.animate().cancel(); view.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (pressing) {
                                pressing = false;
                                view.animate().cancel();
                                view.animate().scaleX(1f).scaleY(1f).setDuration(240).setInterpolator(PRESS_OUT).start();
                            }
                            break;
                    }
                } catch (Throwable ignored) { }
                return false; // 不消费：让原 onClick / ScrollView 照常处理
            }
        });
    }

    /** 给 View 加一朵手指落点扩散涟漪（覆盖层，自动淡出移除）；失败忽略。 */
    private static void spawnRipple(View host, float x, float y) {
        try { ViewOverlayHolder.add(host, x, y); } catch (Throwable ignored) { }
    }

    /** 涟漪用 ViewOverlay 方案：不改控件自身；同时最多存在 10 朵。 */
    private static final class ViewOverlayHolder {
        private static final int MAX_RIPPLES = 10;
        /**
         * Shared across all views; each Ripple decrements it once when it ends, drawn or not.
         */
        private static int live = 0;
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        static void add(View host, float x, float y) {
            if (live >= MAX_RIPPLES) return;
            int w = host.getWidth(), h = host.getHeight();
            // A view that has not been laid out yet gets no ripple.
            if (w <= 0 || h <= 0) return;
            float dx = Math.max(x, w - x);
            float dy = Math.max(y, h - y);
            // The radius reaches the farthest corner so the circle covers the whole view: in a
            // 200×100 view touched at (50,20), dx 150 and dy 80 give 170; tiny views get at least
            // 24 px.
            float maxR = (float) Math.sqrt(dx * dx + dy * dy);
            live++;
            Ripple r = new Ripple(host, x, y, Math.max(maxR, 24f));
            host.getOverlay().add(r);
            // Ends the ripple on time even when its host is hidden or detached and never draws it.
            MAIN.postDelayed(r::scheduleRemove, Ripple.DURATION);
        }
        static void onRemoved() { if (live > 0) live--; }
    }

    /** 极简 Drawable：白色填充圆 + 扩散环，430ms 内淡出消失 */
    private static final class Ripple extends Drawable {
        private final View host;
        private final float cx, cy, maxR;
        private final long start;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private static final long DURATION = 430L;
        private boolean removed = false;

        Ripple(View host, float cx, float cy, float maxR) {
            this.host = host; this.cx = cx; this.cy = cy; this.maxR = maxR;
            start = SystemClock.uptimeMillis();
            p.setStyle(Paint.Style.FILL);
        }

        @Override public void draw(Canvas canvas) {
            try {
                // t is the elapsed fraction of DURATION; at t 0.5 the radius is 0.875 of maxR,
                // fill alpha 43 and ring alpha 30.
                float t = (SystemClock.uptimeMillis() - start) / (float) DURATION;
                if (t >= 1f) { scheduleRemove(); return; }
                float prog = 1f - (1f - t) * (1f - t) * (1f - t); // easeOutCubic
                int fillA = (int) (86 * (1f - t)); // 填充 alpha 随进度线性衰减
                p.setColor(Color.argb(fillA, 255, 255, 255));
                canvas.drawCircle(cx, cy, maxR * prog, p);
                // 扩散环：线宽至少 1.5px，alpha 按 (1-t)² 衰减
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1.5f, host.getResources().getDisplayMetrics().density));
                int ringA = (int) (120 * (1f - t) * (1f - t));
                p.setColor(Color.argb(ringA, 255, 255, 255));
                canvas.drawCircle(cx, cy, maxR * prog, p);
                // The paint is shared between both circles, so its style is reset to FILL for the
                // next frame.
                p.setStyle(Paint.Style.FILL);
                // Requests the next frame; drawing stops only when t reaches 1 and the ripple is
                // removed.
                host.postInvalidateOnAnimation();
            } catch (Throwable ignored) { scheduleRemove(); }
        }
        private void scheduleRemove() {
            // The flag keeps repeated draws after the end from removing and decrementing more than
            // once.
            if (removed) return; removed = true;
            // Removal is posted rather than done inside draw; the counter is decremented at once,
            // since a detached host runs the posted removal only when attached again.
            ViewOverlayHolder.onRemoved();
            try { host.post(() -> {
                try { host.getOverlay().remove(this); } catch (Throwable ignored) {}
            }); } catch (Throwable ignored) { }
        }

        // 颜色在 draw 里自行计算，这些回调不用。
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
