package com.example.musicgame;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/* 배경 + 하단 대화창 + 타이핑 + 클릭으로 진행 + 선택지. */
public class StoryActivity extends BaseActivity {
    /**
     * Full-screen container; it takes taps anywhere outside the dialog, while taps on the dialog
     * go to the dialog's own listener, so each tap triggers advance only once.
     */
    private FrameLayout root;
    private ImageView portrait;
    private TextView tvName, tvText, tvHint;
    private LinearLayout choiceBox;

    /**
     * Holds every loaded line in play order: all acts loaded so far, plus any appended choice
     * replies; index is never reset, so each act continues from the next position.
     */
    private final ArrayList<StoryData.Line> queue = new ArrayList<>();
    /**
     * Set by loadAct for the current act and cleared by showChoices, so each act's choices appear
     * at most once.
     */
    private StoryData.Choice[] pendingChoices = null;
    private int index = 0;
    /**
     * True while typeTask is still revealing characters; advance uses it to complete the line
     * instead of moving on.
     */
    private boolean typing = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable typeTask;
    private int act = 1;
    /**
     * Taps within 220 ms of the last accepted one are dropped; e.g. accepted at 1000, a tap at
     * 1150 is ignored and one at 1220 is accepted.
     */
    private static final long ADVANCE_GAP_MS = 220L;
    private long lastAdvanceMs = 0L;
    /**
     * Stops a second choice button from acting once a choice has been handled.
     */
    private boolean choicePicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setOnClickListener(v -> advance()); // 화면 아무 데나 누르면 진행

        // 배경/전신(인물)
        portrait = new ImageView(this);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        portrait.setAdjustViewBounds(false);
        root.addView(portrait, pp);

        // 상단 비네트 그라데이션
        View topFade = new View(this);
        GradientDrawable tf = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99FFFBF4, 0x00FFFBF4});
        topFade.setBackground(tf);
        // Height is 150 raw pixels, not converted through dp, so it looks different across screen
        // densities.
        FrameLayout.LayoutParams tfp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150);
        root.addView(topFade, tfp);

        // 하단 비네트(대화창 받쳐주는) 그라데이션
        View bottomFade = new View(this);
        GradientDrawable bf = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF2FFFDF8, 0x00FFFDF8});
        bottomFade.setBackground(bf);
        // Bottom fade is 420 raw pixels tall and sits under the dialog so the text stays readable
        // over the portrait.
        FrameLayout.LayoutParams bfp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 420, Gravity.BOTTOM);
        root.addView(bottomFade, bfp);

        // 건너뛰기(스킵) 버튼
        Button skip = new Button(this);
        skip.setText(R.string.story_skip);
        skip.setTextSize(13);
        skip.setBackgroundResource(R.drawable.btn_3d);
        skip.setTextColor(0xFF1B1B24);
        skip.setPadding(dp(14), 0, dp(14), 0);
        // Ends the activity immediately; no remaining lines, choices or acts are played.
        skip.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(38), Gravity.TOP | Gravity.END);
        sp.topMargin = dp(12); sp.rightMargin = dp(12);
        root.addView(skip, sp);

        // 하단 대화창
        LinearLayout dialog = new LinearLayout(this);
        dialog.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable db = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xDD1B1E26, 0xF21B1E26});
        db.setCornerRadius(dp(16));
        db.setStroke(dp(1), 0x33FFFFFF);
        dialog.setBackground(db);
        dialog.setPadding(dp(20), dp(14), dp(20), dp(16));
        dialog.setOnClickListener(v -> advance()); // 대화창 탭으로도 진행 가능

        tvName = new TextView(this);
        tvName.setTextSize(16);
        tvName.setTypeface(null, android.graphics.Typeface.BOLD);
        tvName.setTextColor(0xFFFF8FB1);
        tvName.setVisibility(View.GONE);
        dialog.addView(tvName);

        tvText = new TextView(this);
        tvText.setTextSize(17);
        tvText.setTextColor(0xFFEDEFF5);
        tvText.setLineSpacing(dp(5), 1.0f);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(6);
        dialog.addView(tvText, tp);

        tvHint = new TextView(this);
        tvHint.setText(R.string.story_continue);
        tvHint.setTextSize(12);
        tvHint.setTextColor(0x99FFFFFF);
        tvHint.setGravity(Gravity.END);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dp(8);
        dialog.addView(tvHint, hp);

        // 선택지 컨테이너
        choiceBox = new LinearLayout(this);
        choiceBox.setOrientation(LinearLayout.VERTICAL);
        // The visibility of this box is the flag that advance checks to ignore taps while choices
        // are on screen.
        choiceBox.setVisibility(View.GONE);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(10);
        dialog.addView(choiceBox, cp);

        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        dlp.leftMargin = dp(16); dlp.rightMargin = dp(16); dlp.bottomMargin = dp(20);
        root.addView(dialog, dlp);

        setContentView(root);
        // Act 1 must supply at least one line, because queue.get(0) is called right after loading.
        loadAct(1);
        showLine(queue.get(index));
    }

    // 막의 대사를 큐 뒤에 이어 붙임 (index는 그대로 이어짐)
    private void loadAct(int a) {
        // Any number other than 1 to 4 loads no lines and no choices.
        act = a;
        StoryData.Line[] arr;
        switch (a) {
            case 1: arr = StoryData.act1(); pendingChoices = StoryData.act1Choices(); break;
            case 2: arr = StoryData.act2(); pendingChoices = StoryData.act2Choices(); break;
            case 3: arr = StoryData.act3(); pendingChoices = StoryData.act3Choices(); break;
            case 4: arr = StoryData.act4(); pendingChoices = StoryData.act4Choices(); break;
            default: arr = new StoryData.Line[0]; pendingChoices = null; break;
        }
        // Appends rather than replaces, so index stays valid; e.g. with act 1 at indices 0 to 4,
        // index becomes 5 and act 2 starts at queue position 5.
        Collections.addAll(queue, arr);
    }

    private void showLine(StoryData.Line l) {
        choiceBox.setVisibility(View.GONE);
        choiceBox.removeAllViews();
        tvHint.setVisibility(View.VISIBLE);

        // A portrait of 0 keeps the previous image; the view is hidden only if nothing has been
        // shown yet.
        if (l.portrait != 0) { portrait.setImageResource(l.portrait); portrait.setVisibility(View.VISIBLE); }
        else if (portrait.getDrawable() == null) portrait.setVisibility(View.INVISIBLE);

        if (l.speaker == null) tvName.setVisibility(View.GONE);
        else { tvName.setVisibility(View.VISIBLE); tvName.setText(l.speaker);
               // A nameColor of 0 falls back to the body text color.
               tvName.setTextColor(l.nameColor != 0 ? l.nameColor : 0xFFEDEFF5); }

        startTyping(l.text);
    }

    private void startTyping(String full) {
        typing = true;
        tvText.setText("");
        // A one-element array lets the anonymous Runnable change the counter between ticks.
        final int[] i = {0};
        typeTask = new Runnable() { @Override public void run() {
            // The tick after the last character clears typing and stops reposting.
            if (i[0] >= full.length()) { typing = false; return; }
            // Texts over 30 characters show two characters per 28 ms tick; e.g. 40 characters take
            // 20 ticks (about 560 ms), while 30 characters take 30 ticks (about 840 ms). Math.min
            // clamps odd lengths to the exact end.
            int step = (full.length() > 30) ? 2 : 1;
            i[0] = Math.min(full.length(), i[0] + step);
            tvText.setText(full.substring(0, i[0]));
            handler.postDelayed(this, 28);
        }};
        handler.postDelayed(typeTask, 28);
    }

    private void finishTyping() {
        if (typeTask != null) handler.removeCallbacks(typeTask);
        typing = false;
        // Shows the full text of the current line from the queue; this relies on index still
        // pointing at the line being typed.
        if (index >= 0 && index < queue.size()) tvText.setText(queue.get(index).text);
    }

    private void advance() {
        // While choices are shown, only the buttons move the story forward.
        if (choiceBox != null && choiceBox.getVisibility() == View.VISIBLE) return; // 선택 대기 중엔 무시
        long now = System.currentTimeMillis();
        if (now - lastAdvanceMs < ADVANCE_GAP_MS) return;
        lastAdvanceMs = now;

        // The first tap during typing completes the line; a later tap moves on.
        if (typing) { finishTyping(); return; }
        index++;
        if (index < 0) index = 0;
        if (index < queue.size()) { showLine(queue.get(index)); return; }

        // When an act's lines run out, its choices come first; because showChoices clears them,
        // the next time the lines run out control goes to nextActOrFinish.
        if (pendingChoices != null && pendingChoices.length > 0) { showChoices(pendingChoices); return; }
        nextActOrFinish();
    }

    private void nextActOrFinish() {
        // After act 4, or if the next act adds no lines, the activity finishes.
        if (act < 4) { loadAct(act + 1); if (index < queue.size()) showLine(queue.get(index)); else finish(); }
        else finish();
    }

    private void showChoices(StoryData.Choice[] choices) {
        pendingChoices = null; // 소비
        choicePicked = false;
        choiceBox.setVisibility(View.VISIBLE);
        tvHint.setVisibility(View.GONE);
        // The prompt replaces the dialog text while the buttons are showing.
        tvText.setText(R.string.story_choice_hint); // 선택 유도 문구
        for (final StoryData.Choice c : choices) {
            Button b = new Button(this);
            b.setText(c.label);
            b.setTextSize(15);
            b.setTextColor(0xFF1B1B24);
            b.setAllCaps(false);
            b.setBackgroundResource(R.drawable.btn_3d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
            lp.topMargin = dp(8);
            b.setOnClickListener(v -> {
                if (choicePicked) return; // 중복 선택 방지
                choicePicked = true;
                // 선택 → 반응 대사를 큐 뒤에 추가
                if (c.reply != null) Collections.addAll(queue, c.reply);
                choiceBox.setVisibility(View.GONE);
                choiceBox.removeAllViews();
                tvHint.setVisibility(View.VISIBLE);
                // Restarts the tap gap, so a quick tap right after choosing cannot skip the
                // reply's typing at once.
                lastAdvanceMs = System.currentTimeMillis(); // 즉시 advance 잠금 리셋
                // With no reply lines, the queue is unchanged and the story moves straight on to
                // the next act.
                if (index < queue.size()) showLine(queue.get(index));
                else nextActOrFinish();
            });
            choiceBox.addView(b, lp);
        }
    }

    /**
     * Scales by screen density and rounds; e.g. at density 2.75, dp(16) gives 44 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Back works like the skip button and leaves the story.
     */
    @Override public void onBackPressed() { finish(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes the pending typing callback so it does not keep updating views after the
        // activity is destroyed.
        if (typeTask != null) handler.removeCallbacks(typeTask);
    }
}
