/*
 * Lays out a scrolling strip of items at a fixed span each while keeping child views only for the
 * visible window. It measures itself to the full content length, padding plus itemSpan × count, so
 * an enclosing scroll container has the whole range to scroll through. update() reads that
 * container's scroll offset and turns it into a window of positions with one item of overscan on
 * each side. It then sends views that left the window to a capped pool, and binds, measures and
 * lays out views for newly visible positions. It runs on scroll, size, span, fade and data
 * changes; attached and viewIndex must always describe the same position↔view pairs.
 */
package com.example.musicgame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A virtualized strip/list that only keeps real Views for the items near the
 * viewport. Items are addressed by position and laid out at a fixed span along
 * the scroll axis.
 *
 *   - Horizontal mode lays items left-to-right in a wide strip; vertical mode
 *     stacks them top-to-bottom filling the available width.
 *   - Views are recycled through a small pool and bound through an Adapter so
 *     only visible (+overscan) items exist at any time.
 *   - An optional edge fade (view alpha) softens the items at the ends in
 *     horizontal mode.
 */
public class VirtualStrip extends ViewGroup {

    /** Supplies item count, views and bindings to the strip. */
    public interface Adapter {
        /** Total number of logical items. */
        int getItemCount();

        /** Create (inflate) a fresh view for an item. */
        View onCreateView(ViewGroup parent);

        /** Bind the logical data of `position` into `view` (recycling). */
        void onBindView(View view, int position);
    }

    // Layout config (read by onMeasure/onLayout)
    private boolean horizontal = true;
    /**
     * Always positive, because setItemSpan ignores values ≤ 0, so the divisions in update never
     * divide by zero.
     */
    private int itemSpan = 1;        // px per item along the scroll axis

    // Bound source
    private View scroller;           // the scroll container (supplies scroll position)
    private Adapter adapter;

    // Optional edge fade (px), 0 = off
    private float edgeFadePx = 0f;

    // Recycling
    private static final int POOL_MAX = 8;
    /**
     * attached maps position→view and viewIndex maps view→position; every attach, recycle and
     * detach updates both together.
     */
    private final SparseArray<View> attached = new SparseArray<>();   // pos -> view
    private final Map<View, Integer> viewIndex = new HashMap<>();
    /**
     * Holds detached views for reuse, capped at POOL_MAX; a view offered beyond the cap is dropped
     * and left for the garbage collector.
     */
    private final List<View> pool = new ArrayList<>();

    // Last computed visible window (to skip redundant layout work)
    private int lastFirst = Integer.MIN_VALUE, lastLast = Integer.MIN_VALUE, lastCount = Integer.MIN_VALUE;

    public VirtualStrip(Context c) { super(c); }
    public VirtualStrip(Context c, AttributeSet a) { super(c, a); }
    public VirtualStrip(Context c, AttributeSet a, int s) { super(c, a, s); }

    /** Bind to the scroll container that supplies the scroll position. */
    public void bind(View scrollContainer, boolean horizontal, Adapter adapter) {
        this.scroller = scrollContainer;
        this.horizontal = horizontal;
        this.adapter = adapter;
        if (scrollContainer != null) {
            // Scroll events from the container drive update(); this replaces any scroll-change
            // listener already set on that view.
            scrollContainer.setOnScrollChangeListener((v, sx, sy, ox, oy) -> update());
        }
        // Forces a full reset on the first bind, because lastCount starts at Integer.MIN_VALUE and
        // can never equal a real count.
        notifyDataSetChanged();
    }

    /** Pixels-per-item along the scroll axis. */
    public void setItemSpan(int px) {
        if (px <= 0 || px == itemSpan) return;
        itemSpan = px;
        // Every position's offset changes with the span, so the cached window is cleared and all
        // views are detached to be rebuilt at their new offsets.
        lastFirst = lastLast = lastCount = Integer.MIN_VALUE;
        detachAll();
        requestLayout();
        // Posted so the window is computed after the relayout has given the strip its new size.
        post(this::update);
    }

    /** Soft fade at the leading/trailing edge in px. Horizontal mode only. 0 disables. */
    public void setEdgeFade(float px) {
        this.edgeFadePx = Math.max(0f, px);
        requestLayout();
        post(this::update);
    }

    /** Rebind everything as if the data set changed (skips work on no-op same-size refresh). */
    public void notifyDataSetChanged() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        // A same-size refresh rebinds the existing views in place. A count of 0 always takes the
        // full path, so stale children are removed.
        if (count == lastCount && count > 0) {
            // Same number of items: keep existing views and just rebind the visible window.
            rebindVisible();
            return;
        }
        lastCount = count;
        detachAll();
        // Clearing the cached window stops update() from skipping the rebuild as unchanged.
        lastFirst = lastLast = Integer.MIN_VALUE;
        requestLayout();
        update();
    }

    private void rebindVisible() {
        if (adapter == null) return;
        int count = adapter.getItemCount();
        // Walks the actual children rather than the attached map, rebinding each at its recorded
        // position; views without a position, or whose position is now ≥ count, are left as they
        // are.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Integer pos = viewIndex.get(child);
            if (pos != null && pos < count) adapter.onBindView(child, pos);
        }
    }

    /** Recompute the visible window and (re)bind views. Cheap to call on scroll. */
    public void update() {
        if (adapter == null) return;
        int count = adapter.getItemCount();
        if (count <= 0) {
            if (getChildCount() > 0 || attached.size() > 0) detachAll();
            return;
        }
        int stripW = getWidth();
        int stripH = getHeight();
        // The strip spans the whole content, so the visible length is the scroll container's.
        View port = scroller == null ? this : scroller;
        int viewport = horizontal ? port.getWidth() : port.getHeight();
        // Before the first layout the size is 0, so the computation retries on the next
        // message-loop turn until a real size exists.
        if (viewport <= 0) { post(this::update); return; }

        int scroll = scroller == null ? 0 : (horizontal ? scroller.getScrollX() : scroller.getScrollY());
        // Padding offset of the content within the scrolling container.
        int pad = horizontal ? getPaddingLeft() : getPaddingTop();
        // Subtracting the padding makes scroll 0 correspond to the first item's leading edge.
        int relScroll = scroll - pad;

        // First/last visible item indices (with one-item overscan each side).
        int first = relScroll <= 0 ? 0 : relScroll / itemSpan;
        // For example, itemSpan 100, viewport 350, relScroll 250 gives first 2 and last
        // (250+350)/100 = 6. Overscan then widens this to 1..7 when count > 8; with count 5, last
        // is clamped to 4.
        int last  = (relScroll + viewport) / itemSpan;
        if (first < 0) first = 0;
        if (first > 0) first = first - 1;
        if (last < count - 1) last = last + 1;
        if (last > count - 1) last = count - 1;

        // Re-apply the edge fade even when the visible window is unchanged.
        applyEdgeFade(viewport, scroll, stripW);

        // Happens when the scroll lies past the last item, e.g. count 3 and first 9 after overscan
        // while last is clamped to 2; the existing views are kept.
        if (first > last) return;
        if (first == lastFirst && last == lastLast) return;   // window unchanged

        // Recycle anything outside [first, last].
        for (int i = attached.size() - 1; i >= 0; i--) {
            // Iterates from the end because recycleAt removes entries from attached, which shifts
            // later indices.
            int pos = attached.keyAt(i);
            if (pos < first || pos > last) recycleAt(pos);
        }
        // Bind/attach visible positions.
        int wSpec;
        // These specs match the ones onMeasure uses, so a child measured here gets the same size
        // as it does in a full measure pass.
        int hSpec;
        if (horizontal) {
            wSpec = MeasureSpec.makeMeasureSpec(itemSpan, MeasureSpec.AT_MOST);
            hSpec = MeasureSpec.makeMeasureSpec(Math.max(stripH, 0), MeasureSpec.AT_MOST);
        } else {
            wSpec = MeasureSpec.makeMeasureSpec(Math.max(stripW - getPaddingLeft() - getPaddingRight(), 0), MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        for (int pos = first; pos <= last; pos++) {
            // Positions that stay inside the window keep their view and their binding; only newly
            // visible positions are bound.
            if (attached.get(pos) != null) continue;
            View v = obtain();
            viewIndex.put(v, pos);
            attached.put(pos, v);
            adapter.onBindView(v, pos);
            // The child is bound before addView, then measured and placed at once, so it shows at
            // its offset without waiting for the next layout pass.
            addView(v);
            measureChild(v, wSpec, hSpec);
            layoutChild(v, pos);
        }
        lastFirst = first;
        lastLast = last;
        // Run again so the children attached just above also get their fade; the earlier call
        // covers the early-return cases.
        applyEdgeFade(viewport, scroll, stripW);
    }

    /** Soft edge fade for the leading/trailing edge (horizontal mode only). */
    private void applyEdgeFade(int viewport, int scroll, int contentW) {
        if (edgeFadePx <= 0f || !horizontal || viewport <= 0) return;
        int maxScroll = Math.max(0, contentW - viewport);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Position within the viewport: 0 = leading edge, viewport = trailing edge.
            float relLeft  = child.getLeft() - scroll;
            float relRight = child.getRight() - scroll;
            // Only fade at ends that actually have content off-screen.
            float distFromEdge = Float.MAX_VALUE;
            // The distance from the left edge counts only once the view has scrolled away from the
            // start.
            if (scroll > 0) distFromEdge = Math.min(distFromEdge, relLeft);              // left edge has content to scroll to
            if (scroll < maxScroll) distFromEdge = Math.min(distFromEdge, viewport - relRight); // right edge has content to scroll to
            // Distance is divided by the fade width, clamped to 0..1 and eased. With edgeFadePx 40
            // and a child 20px from the edge, a = 0.5, smoothstep keeps it at 0.5, and alpha is
            // 0.04 + 0.48 = 0.52.
            float a = distFromEdge == Float.MAX_VALUE ? 1f : distFromEdge / edgeFadePx;
            if (a < 0f) a = 0f;
            if (a > 1f) a = 1f;
            a = a * a * (3f - 2f * a);   // smoothstep: eases in from the edge, settles into full opacity
            // The 0.04 floor keeps faded items faintly visible rather than fully transparent.
            child.setAlpha(0.04f + 0.96f * a);
        }
    }

    private void detachAll() {
        // Iterates from the end because removeView shifts the indices of the remaining children.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            removeView(v);
            viewIndex.remove(v);
            offerPool(v);
        }
        attached.clear();
    }

    private void recycleAt(int pos) {
        View v = attached.get(pos);
        if (v == null) return;
        attached.remove(pos);
        viewIndex.remove(v);
        removeView(v);
        offerPool(v);
    }

    private View obtain() {
        while (!pool.isEmpty()) {
            // Takes the most recently pooled view first. Any pooled view that still has a parent
            // is discarded, and a new one is inflated only when the pool runs out.
            View v = pool.remove(pool.size() - 1);
            if (v.getParent() == null) return v;
        }
        return adapter.onCreateView(this);
    }

    private void offerPool(View v) {
        if (pool.size() >= POOL_MAX) return;
        pool.add(v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Horizontal mode ignores the width spec and reports padding + itemSpan × count; height
        // comes from the spec, or 0 when unspecified. Vertical mode does the same with the axes
        // swapped and forces each child to the padded width.
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (horizontal) {
            int w = getPaddingLeft() + itemSpan * count + getPaddingRight();
            int modeH = MeasureSpec.getMode(heightMeasureSpec);
            int h = modeH == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
            int ws = MeasureSpec.makeMeasureSpec(itemSpan, MeasureSpec.AT_MOST);
            int hs = MeasureSpec.makeMeasureSpec(Math.max(h, 0), MeasureSpec.AT_MOST);
            for (int i = 0; i < getChildCount(); i++) measureChild(getChildAt(i), ws, hs);
        } else {
            int h = getPaddingTop() + itemSpan * count + getPaddingBottom();
            int modeW = MeasureSpec.getMode(widthMeasureSpec);
            int w = modeW == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(w, h);
            int ws = MeasureSpec.makeMeasureSpec(Math.max(w - getPaddingLeft() - getPaddingRight(), 0), MeasureSpec.EXACTLY);
            int hs = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) measureChild(getChildAt(i), ws, hs);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Integer pos = viewIndex.get(child);
            // Children without a recorded position are not repositioned.
            if (pos != null) layoutChild(child, pos);
        }
    }

    private void layoutChild(View child, int pos) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        if (horizontal) {
            int left = getPaddingLeft() + itemSpan * pos;
            int availableH = getHeight() - getPaddingTop() - getPaddingBottom();
            // Centres the child in the padded height; a child taller than that is pinned to the
            // top padding. E.g. height 200, no padding, child 120 → top 40.
            int top = getPaddingTop() + Math.max(0, (availableH - h) / 2);
            child.layout(left, top, left + w, top + h);
        } else {
            int top = getPaddingTop() + itemSpan * pos;
            int left = getPaddingLeft();
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Only a real size change clears the cached window; the posted update then recomputes it
        // from the new dimensions.
        if (w != ow || h != oh) {
            lastFirst = lastLast = Integer.MIN_VALUE;
            post(this::update);
        }
    }
}
