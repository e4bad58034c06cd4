/*
 * Version history, built in code (there is no layout): a title, the version name from the
 * package, the entry written for this version, and a back button.
 */
package com.example.musicgame;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds every view in onCreate as one vertical column, sizes its padding and spacing in
 * density-independent units, and wraps the column in a ScrollView; the back button just finishes
 * the activity.
 */
public class ChangelogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Multiplying dp values by density gives pixels; at density 2, the 24 dp side padding
        // becomes 48 px.
        float dens = getResources().getDisplayMetrics().density;
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding((int) (24 * dens), (int) (16 * dens), (int) (24 * dens), (int) (16 * dens));

        TextView title = new TextView(this);
        title.setText(R.string.changelog);
        title.setTextColor(0xFF1B1B24);
        title.setTextSize(22);
        lay.addView(title);

        String version = "?";
        // If the package lookup throws, the header falls back to "v?".
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        TextView head = new TextView(this);
        head.setText("v" + version);
        head.setTextColor(0xFF1B1B24);
        head.setTextSize(16);
        head.setPadding(0, (int) (12 * dens), 0, (int) (4 * dens));
        lay.addView(head);

        TextView entry = new TextView(this);
        // The entry is a fixed string resource, whatever version name was read above.
        entry.setText(R.string.cl_1_0);
        entry.setTextColor(0xFF6B7280);
        lay.addView(entry);

        Button back = new Button(this);
        back.setText(R.string.back);
        back.setOnClickListener(v -> finish());
        lay.addView(back);

        // A ScrollView takes a single direct child, so the whole column goes in as one
        // LinearLayout and can scroll when the entry is long.
        ScrollView sv = new ScrollView(this);
        sv.addView(lay);
        setContentView(sv);
    }
}
