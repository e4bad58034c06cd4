/*
 * The launcher. It plays splash_bgm in a loop and offers two ways in: Offline records
 * net_mode=offline and opens the main screen; Online asks for a local (LAN) or public (WAN) server
 * and opens ServerConfigActivity with from=online or from=wan, whose Save then opens the main
 * screen and asks to log in. The music stops when the screen is left.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

/** 启动页：选择单机 / 联机（局域网或公网）。 */
public class SplashActivity extends BaseActivity {

    private MediaPlayer bgm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.btnOffline).setOnClickListener(v -> {
            Prefs.setString(this, "net_mode", "offline");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        findViewById(R.id.btnOnline).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.select_network_title)
                .setItems(new String[]{getString(R.string.lan), getString(R.string.wan)},
                        (d, which) -> openServerConfig(which == 0 ? "online" : "wan"))
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    private void openServerConfig(String from) {
        Intent i = new Intent(this, ServerConfigActivity.class);
        i.putExtra(ServerConfigActivity.EXTRA_FROM, from);
        startActivity(i);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            bgm = MediaPlayer.create(this, R.raw.splash_bgm);
            if (bgm != null) {
                bgm.setLooping(true);
                float v = Prefs.getFloat(this, "music_volume", 1f);
                bgm.setVolume(v, v);
                bgm.start();
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bgm != null) {
            try { bgm.stop(); } catch (Exception ignored) {}
            bgm.release();
            bgm = null;
        }
    }
}
