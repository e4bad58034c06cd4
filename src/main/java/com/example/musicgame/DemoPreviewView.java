/*
 * Draws frames in a self-rescheduling loop while playing and advances demo time by real elapsed
 * time. The renderer is rebuilt from the factory whenever the factory is set or the size changes,
 * and a build or draw failure leaves renderer null so only the fallback color is painted.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 动画演示的实时预览控件：把 {@link DemoRenderer} 以一个 View 的形式播放，
 * 与离屏导出使用同一个渲染器。
 *
 * 稳定性：
 * - 渲染器构造放在 {@link #rebuild()} 的 try/catch 里，失败时优雅降级
 *   （画底色 + 记住最近一次错误），绝不向上抛——避免因谱面解析异常直接崩预览页。
 * - onDraw 内再加一层 try/catch 兜底，保证任何运行期渲染异常都不会中断。
 */
public class DemoPreviewView extends View implements Runnable {

    private DemoRenderer renderer;
    private RendererFactory factory;
    private Throwable lastError;

    private double time = 0;          // 演示时间(秒)
    /**
     * Loop length, floored at 0.1 s by every setter so time wrapping never runs against zero.
     */
    private double duration = 1;
    private boolean playing = false;
    /**
     * Zero means there is no previous frame; setPlaying resets it so paused time is never added.
     */
    private long lastNs = 0;
    private long lastFrameMs = 0;     // 帧率节流（避免无意义的高频重绘）

    public DemoPreviewView(Context c) { super(c); }
    public DemoPreviewView(Context c, AttributeSet a) { super(c, a); }

    /** 渲染器工厂（需要知道视图尺寸才能创建）。 */
    public interface RendererFactory {
        DemoRenderer create(int w, int h);
    }

    public void setRendererFactory(RendererFactory f) {
        this.factory = f;
        rebuild();
    }

    /** 用当前视图尺寸重建预览渲染器（构造失败会被吞掉并记录）。 */
    private void rebuild() {
        if (factory == null) return;
        int w = getWidth(), h = getHeight();
        // Before layout the size is zero, so the build waits for onSizeChanged.
        if (w <= 0 || h <= 0) return;
        try {
            renderer = factory.create(w, h);
            duration = Math.max(0.1, renderer.getDuration());
        } catch (Throwable t) {
            renderer = null;
            lastError = t;          // 保留最近一次构造失败的异常
        }
        invalidate();
    }

    /** 由外部展示最近一次出错信息（无则返回空串） */
    public String lastErrorText() {
        // Returns an empty string rather than null when no error has been recorded.
        return lastError == null ? "" : lastError.toString();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        rebuild();
    }

    public void setSongTime(double t) {
        time = Math.max(0, t);
        invalidate();
    }

    public double getSongTime() { return time; }

    public void setDuration(double d) { duration = Math.max(0.1, d); }

    public void setPlaying(boolean p) {
        playing = p;
        lastNs = 0;
        lastFrameMs = 0;
        if (p) postInvalidateOnAnimation();
    }

    public boolean isPlaying() { return playing; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null) {
            // 渲染器未就绪（构造失败/尺寸为 0）：降级画底色，不崩溃
            canvas.drawColor(DemoRenderer.fallbackColor());
            return;
        }
        // 帧率节流：播放时限制在 ~30fps
        long nowMs = SystemClock.uptimeMillis();
        // Frames closer than 32 ms to the last advanced one redraw the same demo time and are
        // retried 12 ms later; e.g. 16 ms vsync advances about every other frame, giving roughly
        // 30 fps of motion.
        boolean held = playing && lastFrameMs != 0 && (nowMs - lastFrameMs) < 32;
        if (held) postInvalidateDelayed(12);      // 节流：延后下一帧
        if (playing && !held) lastFrameMs = nowMs;

        if (playing && !held) {
            long now = System.nanoTime();
            if (lastNs != 0) {
                double dt = (now - lastNs) / 1e9;
                // Gaps of 0.25 s or more, such as after a stall, are dropped instead of jumping
                // the animation ahead.
                if (dt > 0 && dt < 0.25) {
                    time += dt;
                    // Wraps around, e.g. duration 10 and time 10.03 gives 0.03.
                    if (time > duration) time -= duration;   // loop the demo
                }
            }
            lastNs = now;
        }
        try {
            renderer.draw(canvas, time);
        } catch (Throwable t) {
            // 运行期异常：记录后停用渲染器，用降级底色填满（不影响进程）
            lastError = t;
            // The renderer stays disabled until the next rebuild from a size change or a new
            // factory.
            renderer = null;
            canvas.drawColor(DemoRenderer.fallbackColor());
            return;
        }
        if (playing && !held) postInvalidateOnAnimation();
    }

    @Override
    public void run() { invalidate(); }

    @Override
    protected void onDetachedFromWindow() {
        // Stops scheduling further frames once the view leaves the window.
        playing = false;
        super.onDetachedFromWindow();
    }
}
