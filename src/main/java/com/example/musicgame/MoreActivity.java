/*
 * Builds the "more" screen: it shows author and current server information and wires buttons to
 * the author link, changelog, server settings, local server guide and back. A hidden button opens
 * EggActivity after five taps and shows a hint toast on each earlier tap. refreshServerInfo reads
 * the saved net_mode preference and the server URL from AccountApi and writes them as two lines of
 * status text.
 */
package com.example.musicgame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MoreActivity extends BaseActivity {

    private static final String AUTHOR = "Lumen";
    private static final String AUTHOR_URL = "https://lumen-space.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        TextView authorInfo = findViewById(R.id.authorInfo);
        TextView serverInfo = findViewById(R.id.serverInfo);
        Button btnAuthor = findViewById(R.id.btnAuthor);
        Button btnChangelog = findViewById(R.id.btnChangelog);
        Button btnServer = findViewById(R.id.btnServer);
        Button btnLocalServerHelp = findViewById(R.id.btnLocalServerHelp);
        Button btnBack = findViewById(R.id.btnBack);

        authorInfo.setText(getString(R.string.author_label, AUTHOR));
        refreshServerInfo(serverInfo);

        // A one-element array lets the click lambda change the count, since captured locals must
        // be effectively final; the count restarts with each new activity instance, and once it
        // reaches five every later tap launches again.
        final int[] fenfuTapCount = new int[]{0};
        Button btnFenfu = findViewById(R.id.btnFenfu);
        // The null check lets layouts without this button still work.
        if (btnFenfu != null) {
            btnFenfu.setOnClickListener(v -> {
                fenfuTapCount[0]++;
                if (fenfuTapCount[0] >= 5) {
                    launchFenfu();
                } else {
                    Toast.makeText(this, getString(R.string.fenfu_egg_hint), Toast.LENGTH_SHORT).show();
                }
            });
        }

        btnAuthor.setOnClickListener(v -> {
            try {
                // Failure to open a browser is caught and shown as a toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AUTHOR_URL)));
            } catch (Exception e) {
                Toast.makeText(this, R.string.open_link_failed, Toast.LENGTH_SHORT).show();
            }
        });

        btnChangelog.setOnClickListener(v -> startActivity(new Intent(this, ChangelogActivity.class)));

        btnServer.setOnClickListener(v -> {
            Intent intent = new Intent(this, ServerConfigActivity.class);
            // Tells the settings screen it was opened from here through the extra from=more.
            intent.putExtra("from", "more");
            startActivity(intent);
        });

        btnLocalServerHelp.setOnClickListener(v -> startActivity(new Intent(this, ServerGuideActivity.class)));

        btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the server and mode, which the server settings opened from here may have changed.
        refreshServerInfo(findViewById(R.id.serverInfo));
    }

    private void launchFenfu() {
        startActivity(new Intent(this, EggActivity.class));
    }

    private void refreshServerInfo(TextView serverInfo) {
        // Any mode other than wan or lan, including the default offline, shows the offline status.
        String mode = Prefs.getString(this, "net_mode", "offline");
        String server = AccountApi.getServerUrl(this);
        String status;
        if ("wan".equals(mode)) {
            status = getString(R.string.server_status_wan);
        } else if ("lan".equals(mode)) {
            status = getString(R.string.server_status_lan);
        } else {
            status = getString(R.string.server_status_offline);
        }
        String text = getString(R.string.server_current, server) + "\n" + getString(R.string.server_status, status);
        serverInfo.setText(text);
    }
}
