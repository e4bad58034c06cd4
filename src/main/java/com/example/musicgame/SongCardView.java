/*
 * Builds a reusable song card in one of two layouts, chosen once by the vertical flag: a compact
 * row with the cover on the left, or an immersive column with the cover above the title, artist
 * and BPM/duration columns. bind(songIndex) reads the song from App.songs and rewrites only the
 * text fields whose content changed. A cover load starts only when the bound index differs from
 * the last one. Covers try a memory peek first, then decode on a shared two-thread daemon pool,
 * and the result is posted back to the main looper, where it is dropped if the card has since
 * moved to another song. Clicks, long presses and star taps forward the current index to
 * Callbacks, and only when that index is non-negative.
 */
package com.example.musicgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 歌曲卡片视图 —— 可复用的自定义 View。
 *
 * <ul>
 *   <li>文本字段仅在内容变化时才更新</li>
 *   <li>通过静态共享的很小的线程池加载封面，避免 onBind 上同步 IO</li>
 * </ul>
 *
 * 用法：
 * <pre>
 *   SongCardView card = new SongCardView(ctx, vertical, cardWpx, cardHpx, callbacks);
 *   card.bind(songIndex);   // 每次页面/卡片切换时调用
 * </pre>
 */
public class SongCardView extends LinearLayout {

    /** 两个守护线程的共享池，用于后台解码封面。 */
    private static ExecutorService coverPool;
    private static Handler mainHandler;
    /**
     * Creates the pool lazily on first use. It is synchronized so that concurrent first calls
     * cannot create two pools. The threads are daemons with one below normal priority, so pending
     * decodes never keep the process alive and run below normal threads.
     */
    private static synchronized ExecutorService coverPool() {
        if (coverPool == null) {
            coverPool = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "cover-decode");
                t.setPriority(Thread.NORM_PRIORITY - 1);
                t.setDaemon(true);
                return t;
            });
        }
        return coverPool;
    }
    /**
     * One main-looper Handler is shared by all cards. Decode results are posted through it because
     * the ImageView may only be changed on the main thread.
     */
    private static synchronized Handler mainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /**
     * Fixed for the card's lifetime, this flag decides which view fields are created: sub exists
     * only when it is true, and artist, bpmValue and durValue only when it is false.
     */
    private final boolean vertical;
    private final Callbacks callbacks;

    // 视图引用（按 vertical 分别填充）
    private final ImageView cover;
    private final TextView  title;
    private final TextView  star;
    private TextView sub;          // 竖排：曲名下副标题；沉浸式：null
    private TextView artist;       // 沉浸式：艺人；竖排：null
    private TextView bpmValue;     // 沉浸式：BPM 值；竖排：null
    private TextView durValue;     // 沉浸式：时长；竖排：null

    /** 当前绑定的歌曲下标；-1 表示空卡。 */
    private int songIndex = -1;
    /** 上次绑定的歌曲下标（用于 bind 节流，避免重复更新）。 */
    private int boundSongIndex = -1;

    /** 当前绑定的封面源；用于异步回调时校验（避免被新绑定的歌复写）。 */
    private String boundCoverSource;

    public interface Callbacks {
        void onOpen(int songIndex);
        void onLongPress(int songIndex);
        void onToggleFavorite(int songIndex);
    }

    public SongCardView(Context ctx, boolean vertical, int cardW, int cardH, Callbacks cb) {
        super(ctx);
        this.vertical = vertical;
        this.callbacks = cb;

        // Density converts dp to pixels. For example, at density 2.0 the 96 dp row becomes 192 px
        // and the 78 dp cover becomes 156 px.
        float d = ctx.getResources().getDisplayMetrics().density;

        if (vertical) {
            // 竖排紧凑卡片：左封面 + 右侧信息（标题 + 星标 + 副标题）
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding((int) (12 * d), (int) (7 * d), (int) (12 * d), (int) (7 * d));
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * d));
            setLayoutParams(lp);
            setBackgroundResource(R.drawable.bg_card_noround);

            cover = new ImageView(ctx);
            cover.setLayoutParams(new LayoutParams((int) (78 * d), (int) (78 * d)));
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundResource(R.drawable.cover_white_border);
            addView(cover);

            LinearLayout infoCol = new LinearLayout(ctx);
            infoCol.setOrientation(VERTICAL);
            infoCol.setGravity(Gravity.CENTER_VERTICAL);
            infoCol.setPadding((int) (14 * d), 0, 0, 0);
            // Width 0 with weight 1 makes the info column take all the width left after the cover.
            infoCol.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            addView(infoCol);

            LinearLayout titleRow = new LinearLayout(ctx);
            titleRow.setOrientation(HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            infoCol.addView(titleRow);

            title = new TextView(ctx);
            title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            title.setTextColor(0xff1B1B24);
            title.setTextSize(18);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            titleRow.addView(title);

            // The title's weight of 1 lets it shrink and ellipsize first, so the star stays
            // visible beside long titles, with 10 dp of left padding.
            star = makeStar(ctx, 22, (int) (10 * d), 0);
            titleRow.addView(star);

            sub = new TextView(ctx);
            sub.setTextColor(0xff6B7280);
            sub.setTextSize(13);
            sub.setPadding(0, (int) (3 * d), 0, 0);
            infoCol.addView(sub);
        } else {
            // 沉浸式卡片：封面 + 下方标题 + 星标 + 艺人 + 元信息
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            // cardW and cardH are used as raw pixels here, unlike the dp values above that are
            // scaled by d.
            LayoutParams lp = new LayoutParams(cardW, cardH);
            setLayoutParams(lp);
            setBackgroundResource(android.R.color.transparent);

            cover = new ImageView(ctx);
            // The cover takes 46% of the card height. For example, cardH 600 px gives a 276 px
            // cover, and the rest goes to the title, artist and meta rows.
            cover.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) (cardH * 0.46f)));
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundResource(R.drawable.cover_white_border);
            addView(cover);

            LinearLayout titleRow = new LinearLayout(ctx);
            titleRow.setOrientation(HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(titleRow);

            title = new TextView(ctx);
            title.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            title.setTextColor(0xff1B1B24);
            title.setTextSize(13);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, (int) (2 * d), 0, 0);
            // Unlike the vertical layout, the title may wrap onto several lines here.
            title.setSingleLine(false);
            titleRow.addView(title);

            star = makeStar(ctx, 20, (int) (10 * d), (int) (6 * d));
            titleRow.addView(star);

            artist = new TextView(ctx);
            artist.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            artist.setTextColor(0xff1B1B24);
            artist.setTextSize(13);
            artist.setGravity(Gravity.CENTER);
            artist.setSingleLine(true);
            // A middle ellipsis keeps both the start and the end of a long artist name visible.
            artist.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            artist.setPadding(0, (int) (2 * d), 0, (int) (2 * d));
            addView(artist);

            LinearLayout metaRow = new LinearLayout(ctx);
            metaRow.setOrientation(HORIZONTAL);
            metaRow.setGravity(Gravity.CENTER);
            metaRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Each call returns the value TextView. The labels are set once here, and only the
            // values change in bind.
            bpmValue = addMetaCol(ctx, metaRow, ctx.getString(R.string.card_bpm_label));
            durValue = addMetaCol(ctx, metaRow, ctx.getString(R.string.card_duration_label));
            addView(metaRow);
        }

        // —— 卡片级点击/长按 ——
        setOnClickListener(v -> {
            // songIndex is read at click time, so the callback always gets the latest bound index.
            // An empty card (-1) ignores the click.
            if (songIndex >= 0 && callbacks != null) callbacks.onOpen(songIndex);
        });
        setOnLongClickListener(v -> {
            if (songIndex >= 0 && callbacks != null) callbacks.onLongPress(songIndex);
            // Returning true consumes the long press even on an empty card, so no click fires
            // after it.
            return true;
        });
    }

    /**
     * Giving the star its own click listener makes it consume its taps. A tap on the star toggles
     * the favorite instead of reaching the card's open handler.
     */
    private TextView makeStar(Context ctx, int sizeSp, int padLeft, int padTop) {
        TextView t = new TextView(ctx);
        t.setTextSize(sizeSp);
        t.setPadding(padLeft, padTop, 0, 0);
        t.setOnClickListener(v -> {
            if (songIndex >= 0 && callbacks != null) callbacks.onToggleFavorite(songIndex);
        });
        return t;
    }

    /**
     * Builds a column with a small gray label above a larger value. Equal weights split the meta
     * row evenly between BPM and duration, with 4 dp margins on each side.
     */
    private TextView addMetaCol(Context ctx, LinearLayout row, String label) {
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(VERTICAL);
        col.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins((int) (4 * d), 0, (int) (4 * d), 0);
        col.setLayoutParams(lp);
        TextView l = new TextView(ctx);
        l.setText(label);
        l.setTextColor(0xff6B7280);
        l.setTextSize(11);
        l.setGravity(Gravity.CENTER);
        col.addView(l);
        TextView v = new TextView(ctx);
        v.setTextColor(0xff1B1B24);
        v.setTextSize(15);
        v.setGravity(Gravity.CENTER);
        v.setPadding(0, (int) (1 * d), 0, 0);
        col.addView(v);
        row.addView(col);
        return v;
    }

    public int getSongIndex() { return songIndex; }

    /**
     * 绑定到指定歌曲（或空卡）。
     * 关键节流：boundSongIndex 没变就只做少量字段更新；变了才异步加载封面。
     */
    public void bind(int songIndex) {
        // The index is stored before the range check. A negative index therefore makes the card
        // ignore clicks, while its views keep showing the previous song.
        this.songIndex = songIndex;
        if (songIndex < 0 || songIndex >= App.songs.size()) {
            return;
        }
        Song s = App.songs.get(songIndex);
        Context ctx = getContext();

        // Only a change of index restarts cover loading. Rebinding the same index, for example
        // after a favorite toggle, refreshes just the text.
        if (boundSongIndex != songIndex) {
            // 整卡切换：重新加载封面
            boundSongIndex = songIndex;
            bindCoverAsync(s.coverSource);
        }
        // 文本字段仅在内容真变化时才 setText，避免无谓 invalidate
        if (!s.title.contentEquals(title.getText())) title.setText(s.title);

        // 星标
        String starText = ctx.getString(s.favorite ? R.string.favorite_on : R.string.favorite_off);
        // The text and color both come from s.favorite, so the color only needs setting when the
        // text changes.
        if (!starText.contentEquals(star.getText())) {
            star.setText(starText);
            star.setTextColor(s.favorite ? 0xffF59E0B : 0xff9ca3af);
        }

        // BPM and duration come from the first chart only. Zero means the song has no charts, and
        // such values are left out or shown as "-".
        double dur = 0, bpm = 0;
        if (s.charts != null && !s.charts.isEmpty()) {
            dur = s.charts.get(0).durationSec;
            bpm = s.charts.get(0).bpm;
        }
        // 副标题
        if (vertical) {
            // Each part appears only when it is present and is followed by the separator, which is
            // cut from the last part. BPM is rounded with %.0f under Locale.US, so 127.6 becomes
            // "BPM 128" regardless of the device locale.
            String subText =
                    (s.artist != null && !s.artist.isEmpty() ? (s.artist + "  ·  ") : "")
                    + (bpm > 0 ? ("BPM " + String.format(Locale.US, "%.0f", bpm) + "  ·  ") : "")
                    + (dur > 0 ? (formatDur(dur) + "  ·  ") : "");
            if (subText.endsWith("  ·  ")) subText = subText.substring(0, subText.length() - 5);
            if (!subText.contentEquals(sub.getText())) sub.setText(subText);
        } else {
            // A missing or empty artist is shown as a single space.
            String artistS = (s.artist != null && !s.artist.isEmpty()) ? s.artist : " ";
            if (!artistS.contentEquals(artist.getText())) artist.setText(artistS);
            String bpmS = bpm > 0 ? String.format(Locale.US, "%.0f", bpm) : "-";
            if (!bpmS.contentEquals(bpmValue.getText())) bpmValue.setText(bpmS);
            String durS = dur > 0 ? formatDur(dur) : "-";
            if (!durS.contentEquals(durValue.getText())) durValue.setText(durS);
        }
    }

    private void bindCoverAsync(String src) {
        // The source is recorded first, so any decode still pending for an earlier source fails
        // the source check when it posts back.
        boundCoverSource = src;
        if (src == null || src.isEmpty()) {
            cover.setImageResource(R.drawable.default_cover);
            return;
        }
        // 命中内存缓存直接显示（快路径，无需切线程）
        Bitmap cached = CoverLoader.peek(src, 720);
        // Fast path: a memory hit is shown synchronously with no thread switch. The same size,
        // 720, is requested from both peek and load.
        if (cached != null) {
            cover.setImageBitmap(cached);
            return;
        }
        // 立即显示默认图避免空白
        cover.setImageResource(R.drawable.default_cover);
        // The index and source are captured at submission and later compared with fields that a
        // newer bind may have changed.
        final int wantSong = songIndex;
        final String want = src;
        coverPool().execute(() -> {
            Bitmap bmp;
            // Any failure, including an Error, drops the result silently, and the default cover
            // stays.
            try {
                bmp = CoverLoader.load(getContext(), want, 720);
            } catch (Throwable ignore) {
                return;
            }
            // A recycled bitmap cannot be drawn, so it is skipped.
            if (bmp == null || bmp.isRecycled()) return;
            // 必须在主线程赋位图；同时校验卡片仍然绑定同一首
            mainHandler().post(() -> {
                // The index check rejects results for a card that has been reused. The source
                // check also rejects them if a later bind recorded a different cover source.
                if (boundSongIndex != wantSong) return; // 卡片已被复用到别的歌
                if (boundCoverSource == null || !boundCoverSource.equals(want)) return;
                cover.setImageBitmap(bmp);
            });
        });
    }

    /**
     * Rounds to the nearest whole second, then splits the total into minutes and zero-padded
     * seconds. For example, 125.6 becomes 126, shown as "2:06", and 59.5 becomes 60, shown as
     * "1:00".
     */
    public static String formatDur(double sec) {
        int total = (int) Math.round(sec);
        int m = total / 60, s = total % 60;
        return m + ":" + (s < 10 ? "0" : "") + s;
    }
}
