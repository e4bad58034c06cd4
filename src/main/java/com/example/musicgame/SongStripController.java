/*
 * Drives one VirtualStrip of SongCardView cards on the main screen: a horizontal gallery of tall
 * cards or a vertical list of compact rows, fixed at construction. It keeps the App.songs indices
 * of the songs on show, in display order, and never reorders App.songs itself, so every callback
 * and the chart screen receive App.songs positions. refresh() rebuilds that list: hidden songs are
 * skipped, the favourites-only switch and the search (title or artist) filter, and the song_sort
 * preference orders it. Card actions go to the Host, which MainActivity implements.
 */
package com.example.musicgame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** 首页歌曲画廊（横）/ 列表（竖）的控制器。 */
public class SongStripController {

    /** 卡片动作与筛选条件的提供者（MainActivity）。 */
    public interface Host {
        void openSong(int songIndex);
        void showSongOptions(int songIndex);
        void toggleFavorite(int songIndex);
        String searchQuery();
        boolean favoritesOnly();
    }

    private final Activity act;
    private final Host host;
    private final VirtualStrip strip;
    private final View scroller;
    private final boolean vertical;
    /** 当前显示的歌曲在 App.songs 中的下标（显示顺序）。 */
    private final List<Integer> shown = new ArrayList<>();
    private final int gap;
    /** 横向卡片尺寸（px）；首次拿到画廊高度时定下。 */
    private int cardW, cardH;
    private int itemSpan;

    public SongStripController(Activity act, Host host, VirtualStrip strip, View scroller, boolean vertical) {
        this.act = act;
        this.host = host;
        this.strip = strip;
        this.scroller = scroller;
        this.vertical = vertical;
        float d = act.getResources().getDisplayMetrics().density;
        gap = (int) (vertical ? 8 * d : 20 * d);
        if (vertical) {
            // SongCardView's compact row is 96 dp tall.
            itemSpan = (int) (96 * d) + gap;
        } else {
            // Up to 200×240 dp; a lower gallery shrinks the card to fit its height.
            cardW = (int) (200 * d);
            cardH = (int) (240 * d);
            itemSpan = cardW + gap;
            strip.setEdgeFade(48 * d);
            scroller.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    int h = b - t - strip.getPaddingTop() - strip.getPaddingBottom() - gap;
                    if (h <= 0) return;
                    // Decided once, before the first card exists, so no pooled card has another size.
                    v.removeOnLayoutChangeListener(this);
                    if (h < cardH) {
                        cardW = cardW * h / cardH;
                        cardH = h;
                        itemSpan = cardW + gap;
                        strip.setItemSpan(itemSpan);
                    }
                }
            });
        }
        strip.setItemSpan(itemSpan);
        strip.bind(scroller, !vertical, new VirtualStrip.Adapter() {
            @Override public int getItemCount() { return shown.size(); }
            @Override public View onCreateView(ViewGroup parent) {
                return new SongCardView(SongStripController.this.act, SongStripController.this.vertical, cardW, cardH,
                        new SongCardView.Callbacks() {
                            @Override public void onOpen(int songIndex) { SongStripController.this.host.openSong(songIndex); }
                            @Override public void onLongPress(int songIndex) { SongStripController.this.host.showSongOptions(songIndex); }
                            @Override public void onToggleFavorite(int songIndex) { SongStripController.this.host.toggleFavorite(songIndex); }
                        });
            }
            @Override public void onBindView(View view, int position) {
                ((SongCardView) view).bind(position < shown.size() ? shown.get(position) : -1);
            }
        });
    }

    /** 按当前筛选与排序重建显示列表（UI 线程）。 */
    public void refresh() {
        shown.clear();
        String q = host.searchQuery();
        q = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        boolean favOnly = host.favoritesOnly();
        for (int i = 0; i < App.songs.size(); i++) {
            Song s = App.songs.get(i);
            if (s.hidden) continue;
            if (favOnly && !s.favorite) continue;
            if (!q.isEmpty() && !contains(s.title, q) && !contains(s.artist, q)) continue;
            shown.add(i);
        }
        Comparator<Integer> order;
        switch (Prefs.getString(act, "song_sort", "name")) {
            case "length": order = Comparator.comparingDouble(i -> firstChart(i, true)); break;
            case "bpm":    order = Comparator.comparingDouble(i -> firstChart(i, false)); break;
            // Newest first.
            case "added":  order = Comparator.comparingLong((Integer i) -> App.songs.get(i).addedAt).reversed(); break;
            default:       order = (a, b) -> title(a).compareToIgnoreCase(title(b)); break;
        }
        // List.sort is stable, so ties keep their App.songs order.
        shown.sort(order);
        strip.notifyDataSetChanged();
    }

    /** 滚动到指定歌曲（App.songs 下标）；不在当前列表中则不动。 */
    public void scrollToSong(int songIndex) {
        final int pos = shown.indexOf(songIndex);
        if (pos < 0) return;
        // Posted behind rebuildStrip's own scroll restore; if the strip still has to grow, wait
        // for that layout so the target is not clamped.
        scroller.post(() -> {
            if (!strip.isLayoutRequested()) { scrollTo(pos); return; }
            strip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    strip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    scrollTo(pos);
                }
            });
        });
    }

    private void scrollTo(int pos) {
        // The item is centred in the viewport where the content allows.
        if (vertical) {
            int y = strip.getPaddingTop() + pos * itemSpan - (scroller.getHeight() - itemSpan) / 2;
            scroller.scrollTo(0, Math.max(0, y));
        } else {
            int x = strip.getPaddingLeft() + pos * itemSpan - (scroller.getWidth() - itemSpan) / 2;
            scroller.scrollTo(Math.max(0, x), 0);
        }
    }

    private static boolean contains(String s, String q) {
        return s != null && s.toLowerCase(Locale.ROOT).contains(q);
    }

    private static String title(int i) {
        String t = App.songs.get(i).title;
        return t == null ? "" : t;
    }

    /** 第一张谱面的时长或 BPM（卡片显示的值）；没有谱面记 0。 */
    private static double firstChart(int i, boolean duration) {
        Song s = App.songs.get(i);
        if (s.charts.isEmpty()) return 0;
        Chart c = s.charts.get(0);
        return duration ? c.durationSec : c.bpm;
    }
}
