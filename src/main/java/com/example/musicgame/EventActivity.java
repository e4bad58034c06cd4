/*
 * Shows the event screen with a back button and a story card; the card and its start button share
 * one listener that opens StoryActivity. Taps within 700 ms of the last accepted one are ignored,
 * so a quick double tap opens only one story screen.
 */
package com.example.musicgame;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class EventActivity extends BaseActivity {
    /**
     * Starting at 0 lets the first tap always pass the 700 ms check.
     */
    private long lastStoryLaunchMs = 0L;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        Button btn = findViewById(R.id.btnEventBack);

        btn.setOnClickListener(v -> finish());

        View card = findViewById(R.id.cardStory);
        View start = findViewById(R.id.btnStoryStart);
        View.OnClickListener open = v -> {
            long now = System.currentTimeMillis();
            if (now - lastStoryLaunchMs < 700) return;
            lastStoryLaunchMs = now;
            startActivity(new Intent(this, StoryActivity.class));
        };
        card.setOnClickListener(open);
        start.setOnClickListener(open);
    }
}
