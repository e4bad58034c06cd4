/*
 * Shown by App's crash handler after repeated crashes within a minute, in a new task. It has no
 * layout: the short report passed in the "stack" extra is shown in a dialog, and its one button
 * opens the main screen again, since the task holds nothing else to return to.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class CrashReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String stack = getIntent().getStringExtra("stack");
        new AlertDialog.Builder(this)
                .setTitle(R.string.crash_report_title)
                .setMessage(stack == null ? "" : stack)
                .setCancelable(false)
                .setPositiveButton(R.string.crash_report_back, (d, w) -> {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                })
                .show();
    }
}
