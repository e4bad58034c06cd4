/*
 * Lets the user enter, test and save the game server address, and records the network mode
 * ("offline", "lan" or "wan") in Prefs under "net_mode". The entered text is normalized before
 * use. The health check runs on a background thread while the stored address is temporarily
 * switched, and its results come back on the UI thread. A URL counts as "wan" only when it exactly
 * equals the stored WAN address. Saving may also launch MainActivity, depending on the EXTRA_FROM
 * value the caller passed.
 */
package com.example.musicgame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class ServerConfigActivity extends BaseActivity {

    /** 进入本页时附带的来源，决定保存后是否进入主界面 */
    public static final String EXTRA_FROM = "from";

    /**
     * Request code for the settings screen; onActivityResult matches it to refresh the status
     * line, whatever the result code.
     */
    private static final int WIFI_SETTINGS_REQ = 22;

    private TextView tvStatus;
    private EditText etServerUrl;
    /** The running test's dialog; dismissed at destroy so a later answer finds no dead window. */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_config);
        tvStatus = findViewById(R.id.tvStatus);
        etServerUrl = findViewById(R.id.etServerUrl);
        Button btnWifi = findViewById(R.id.btnWifi);
        Button btnTestServer = findViewById(R.id.btnTestServer);
        Button btnSaveServer = findViewById(R.id.btnSaveServer);
        Button btnBack = findViewById(R.id.btnServerBack);

        // 优先显示当前服务端地址；未设置时给出公网地址作为填写参考
        String saved = AccountApi.getServerUrl(this);
        // A null or empty saved address falls back to the stored WAN address, and if that is also
        // null the field is left empty.
        if (saved == null || saved.isEmpty()) {
            saved = AccountApi.getWanUrl(this);
        }
        etServerUrl.setText(saved == null ? "" : saved);

        refreshStatus();

        btnWifi.setOnClickListener(v -> openWifiSettings());
        btnTestServer.setOnClickListener(v -> testConnection());
        btnSaveServer.setOnClickListener(v -> saveAndFinish());
        btnBack.setOnClickListener(v -> finish());
    }

    /** 刷新本地保存的网络模式状态行 */
    private void refreshStatus() {
        // A missing key reads as "offline"; any value other than "offline" or "wan", including
        // "lan" or an unknown string, gets the LAN label.
        String mode = Prefs.getString(this, "net_mode", "offline");
        boolean online = !"offline".equals(mode);
        String label;
        if (!online) label = getString(R.string.server_status_offline);
        else if ("wan".equals(mode)) label = getString(R.string.server_status_wan);
        else label = getString(R.string.server_status_lan);
        tvStatus.setText(getString(R.string.server_status, label));
    }

    /** 由服务端地址归类网络模式（局域网 / 公网） */
    private String modeFor(String url) {
        String wan = AccountApi.getWanUrl(this);
        return (url != null && url.equals(wan)) ? "wan" : "lan";
    }

    /** 打开系统 Wi-Fi 设置，失败时退回无线设置 */
    private void openWifiSettings() {
        try {
            // Uses the raw action string; if starting it throws, the wireless settings screen is
            // tried, and a toast is shown if both fail.
            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
            startActivityForResult(intent, WIFI_SETTINGS_REQ);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                startActivityForResult(intent, WIFI_SETTINGS_REQ);
            } catch (Exception e2) {
                Toast.makeText(this, R.string.open_link_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** 测试连接：访问该服务端地址的 /api/health 判断是否畅通 */
    private void testConnection() {
        String url = etServerUrl.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.server_url_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        String nurl = normalizeUrl(url);

        ProgressDialog pd = progress = new ProgressDialog(this);
        pd.setMessage(getString(R.string.server_test));
        // Not cancelable, so the user cannot start a second test while one is still running on the
        // background thread.
        pd.setCancelable(false);
        pd.show();

        // 测试前临时指向该地址；失败则还原旧地址
        final String prev = AccountApi.getServerUrl(this);
        AccountApi.setServerUrl(this, nurl);
        // The request runs off the UI thread; every dialog, toast and Prefs update is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject r = AccountApi.request(this, "GET", "/api/health", null, false);
                // Only an "ok" field that is true counts as success; a response without the field
                // counts as failure.
                boolean ok = r.optBoolean("ok", false);
                runOnUiThread(() -> {
                    pd.dismiss();
                    if (ok) {
                        // 连通：写入地址、归类网络模式、记住公网地址
                        AccountApi.setServerUrl(this, nurl);
                        String mode = modeFor(nurl);
                        if ("wan".equals(mode)) AccountApi.setWanUrl(this, nurl);
                        Prefs.setString(this, "net_mode", mode);
                        refreshStatus();
                        Toast.makeText(this, R.string.connection_success, Toast.LENGTH_SHORT).show();
                    } else {
                        AccountApi.setServerUrl(this, prev);
                        Toast.makeText(this, getString(R.string.connection_failed, r.toString()),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // The message may be null; it is passed as the format argument of the failure
                // string.
                final String msg = e.getMessage();
                runOnUiThread(() -> {
                    pd.dismiss();
                    AccountApi.setServerUrl(this, prev);
                    Toast.makeText(this,
                            getString(R.string.connection_failed, msg), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** 保存并返回；来源为 online / wan 时改为进入主界面 */
    private void saveAndFinish() {
        String url = etServerUrl.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.server_url_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        String nurl = normalizeUrl(url);
        // Saved without a connection test, unlike testConnection.
        AccountApi.setServerUrl(this, nurl);

        String from = getIntent().getStringExtra(EXTRA_FROM);
        // Example: from "online" with an address that is not the stored WAN gives mode "lan",
        // while from "wan" forces "wan" and records this address as the WAN address.
        boolean asWan = "wan".equals(from) || "wan".equals(modeFor(nurl));
        String mode = asWan ? "wan" : "lan";
        Prefs.setString(this, "net_mode", mode);
        if (asWan) AccountApi.setWanUrl(this, nurl);

        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();

        // 来源为 online / wan 时，保存后直接进入主界面，未登录则请求自动登录
        if ("online".equals(from) || "wan".equals(from)) {
            Intent i = new Intent(this, MainActivity.class);
            if (!AccountApi.isLoggedIn(this)) i.putExtra("autoLogin", true);
            startActivity(i);
        }
        finish();
    }

    /** 规范化服务端地址：去掉结尾斜杠、补 http:// 协议头 */
    private String normalizeUrl(String url) {
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
        return u;
    }

    @Override
    protected void onDestroy() {
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from Wi-Fi settings rereads the stored mode; the mode itself is not changed
        // here.
        if (requestCode == WIFI_SETTINGS_REQ) refreshStatus();
    }
}
