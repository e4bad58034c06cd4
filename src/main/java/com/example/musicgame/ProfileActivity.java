/*
 * The logged-in user's profile: avatar, display name, rating and server, the cloud best scores
 * and the recent score history. On open it refreshes the name and avatar from the server (getMe).
 * Changing the name calls updateDisplayName; a new avatar is picked, cropped in
 * AvatarCropActivity, uploaded with uploadAvatar and then kept locally. Logging out clears the
 * session; MainActivity re-reads the login state on resume.
 */
package com.example.musicgame;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class ProfileActivity extends BaseActivity {
    /**
     * REQ_PICK_IMAGE and REQ_CROP tell apart the two results that come back through
     * onActivityResult: the picked image, then the cropped file.
     */
    private static final int REQ_PICK_IMAGE = 301;
    private static final int REQ_CROP = 302;
    /**
     * The count of recent entries asked for from getScoreHistory.
     */
    private static final int HISTORY_LIMIT = 20;

    private ImageView profileAvatar;
    private TextView profileName;
    private LinearLayout scoreList, historyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        profileAvatar = findViewById(R.id.profileAvatar);
        profileName = findViewById(R.id.profileName);
        scoreList = findViewById(R.id.scoreList);
        historyList = findViewById(R.id.historyList);
        TextView profileRating = findViewById(R.id.profileRating);
        TextView profileServer = findViewById(R.id.profileServer);
        // The rating is worked out once, from local data, when the screen opens; the server
        // refresh below does not change it.
        profileRating.setText(getString(R.string.rating_label, RatingManager.computeRating(this)));
        profileServer.setText(getString(R.string.server_current, AccountApi.getServerUrl(this)));
        // The locally kept name and avatar are shown at once, so the screen is filled while
        // refreshFromServer is still waiting on the network.
        showAccount();

        Button btnBack = findViewById(R.id.btnProfileBack);
        Button btnChangeName = findViewById(R.id.btnChangeName);
        Button btnUploadAvatar = findViewById(R.id.btnUploadAvatar);
        Button btnLogout = findViewById(R.id.btnLogout);
        btnBack.setOnClickListener(v -> finish());
        btnChangeName.setOnClickListener(v -> showChangeNameDialog());
        // Starts the avatar chain: the picker's result leads to the crop screen, whose output file
        // is then uploaded.
        btnUploadAvatar.setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            startActivityForResult(pick, REQ_PICK_IMAGE);
        });
        btnLogout.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.logout, (d, w) -> {
                    AccountApi.clearSession(this);
                    Toast.makeText(this, R.string.logged_out, Toast.LENGTH_SHORT).show();
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());

        // Called last, after every view field is set, because its UI-thread callbacks write into
        // profileName, scoreList and historyList.
        refreshFromServer();
    }

    private void showAccount() {
        profileName.setText(AccountApi.getCurrentDisplayName(this));
        Bitmap bmp = AccountApi.getAvatarBitmap(this);
        if (bmp != null) profileAvatar.setImageBitmap(bmp);
        else profileAvatar.setImageResource(R.drawable.default_avatar);
    }

    /** getMe (name, avatar), then the cloud bests and the recent history. */
    private void refreshFromServer() {
        // The network calls run on a plain background thread; each view change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject me = AccountApi.getMe(this);
                // The reply may hold the user under "user" or be the user object itself; both
                // shapes are read the same way.
                JSONObject user = me.optJSONObject("user");
                if (user == null) user = me;
                String dn = user.optString("displayName", "");
                String avatar = user.optString("avatar", "");
                // Empty fields are skipped, so a missing name or avatar never overwrites the value
                // kept locally.
                if (!avatar.isEmpty()) AccountApi.saveAvatarLocal(this, avatar);
                if (!dn.isEmpty()) AccountApi.setCurrentDisplayName(this, dn);
                runOnUiThread(this::showAccount);
            } catch (Exception ignored) {}
            // Each request has its own try, so a failed getMe or a failed bests call does not stop
            // the other lists from loading; a failure leaves that array null.
            JSONArray bests = null, recent = null;
            try { bests = AccountApi.getScores(this).optJSONArray("scores"); } catch (Exception ignored) {}
            try { recent = AccountApi.getScoreHistory(this, HISTORY_LIMIT).optJSONArray("items"); } catch (Exception ignored) {}
            // Final copies are needed because the lambda can only capture effectively final
            // locals.
            final JSONArray b = bests, r = recent;
            runOnUiThread(() -> {
                // A null array, from a failed request or a missing key, is shown as the single
                // empty row.
                fillScores(scoreList, b);
                fillScores(historyList, r);
            });
        }).start();
    }

    private void fillScores(LinearLayout list, JSONArray items) {
        // Clearing first means a second fill replaces the rows instead of adding to them.
        list.removeAllViews();
        if (items == null || items.length() == 0) {
            list.addView(row(getString(R.string.history_scores_empty), 0xFF6B7280));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            // The time is read as epoch milliseconds; a missing "time" gives 0, the epoch start.
            String when = DateFormat.format("yyyy-MM-dd HH:mm", o.optLong("time")).toString();
            // Each score takes two rows: a dark chart-and-time line, then a grey detail line.
            list.addView(row(getString(R.string.history_row_meta, chartLabel(o.optString("songId")), when), 0xFF1B1B24));
            list.addView(row(getString(R.string.history_row_detail, o.optString("difficulty"), o.optInt("score"),
                    String.format(Locale.US, "%.2f", o.optDouble("accuracy", 0)), o.optInt("maxCombo")), 0xFF6B7280));
        }
    }

    /** The uploaded songId is the chart source: shown as the local song and chart name when known. */
    private String chartLabel(String source) {
        // This is a linear scan of every chart in the library, and the first chart whose source
        // matches gives the label.
        for (Song s : App.songs) {
            for (Chart c : s.charts) {
                // source comes from optString, which does not return null, so calling equals on it
                // works even when c.source is null.
                if (source.equals(c.source)) {
                    String name = c.displayName();
                    // A chart with an empty name is shown by its song title alone.
                    return name.isEmpty() ? s.title : s.title + " · " + name;
                }
            }
        }
        // An unknown source is cut to its last path segment, so "a/b/hard.tja" becomes "hard.tja";
        // with no slash, lastIndexOf gives -1 and the whole string is kept.
        return source.substring(source.lastIndexOf('/') + 1);
    }

    private TextView row(String text, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        // 4dp is converted to pixels; at density 3 that is 12px at the sides and 6px above and
        // below.
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        return tv;
    }

    private void showChangeNameDialog() {
        EditText input = new EditText(this);
        input.setHint(R.string.change_name_hint);
        input.setSingleLine(true);
        input.setText(AccountApi.getCurrentDisplayName(this));
        new AlertDialog.Builder(this)
                .setTitle(R.string.change_name)
                .setView(input)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // The name is trimmed, and blank input closes the dialog without sending any
                    // request.
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    new Thread(() -> {
                        try {
                            // The local name is stored only after the server call returns; if it
                            // throws, both the name and the label stay unchanged and a toast shows
                            // the error message.
                            AccountApi.updateDisplayName(this, name);
                            AccountApi.setCurrentDisplayName(this, name);
                            runOnUiThread(() -> {
                                profileName.setText(name);
                                Toast.makeText(this, R.string.change_name_success, Toast.LENGTH_SHORT).show();
                            });
                        } catch (Exception e) {
                            runOnUiThread(() -> Toast.makeText(this,
                                    getString(R.string.change_name_failed, e.getMessage()), Toast.LENGTH_LONG).show());
                        }
                    }).start();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or crop, or a result with no data, ends the flow for both request
        // codes.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_PICK_IMAGE) {
            Uri uri = data.getData();
            if (uri != null) {
                // The picked URI is only passed on; nothing is uploaded until the crop screen
                // returns an output path.
                startActivityForResult(new Intent(this, AvatarCropActivity.class)
                        .putExtra(AvatarCropActivity.EXTRA_URI, uri), REQ_CROP);
            }
        } else if (requestCode == REQ_CROP) {
            String path = data.getStringExtra(AvatarCropActivity.EXTRA_OUT);
            if (path != null) uploadAvatar(new File(path));
        }
    }

    private void uploadAvatar(File png) {
        new Thread(() -> {
            try {
                // The whole file is read into one array sized from its length; readFully throws if
                // the file turns out shorter.
                byte[] data = new byte[(int) png.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(png))) { in.readFully(data); }
                // NO_WRAP keeps the Base64 text on one line, with no line breaks.
                String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
                // The upload comes before the local save, so a failed upload keeps the old avatar
                // and only shows the error toast.
                AccountApi.uploadAvatar(this, b64);
                AccountApi.saveAvatarLocal(this, b64);
                runOnUiThread(() -> {
                    showAccount();
                    Toast.makeText(this, R.string.upload_avatar_success, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        getString(R.string.upload_avatar_failed, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
