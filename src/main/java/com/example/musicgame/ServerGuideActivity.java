/*
 * Shows the bundled server setup guide in a WebView, passes the app's language to the page as a
 * lang query parameter, and closes the screen from a back button.
 */
package com.example.musicgame;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

/**
 * 服务端教程页
 * <p>
 * 以 WebView 加载 assets/server_guide/guide.html，按当前 App 语言选择页面版本。
 */
public class ServerGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_guide);

        WebView web = findViewById(R.id.guideWebView);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDefaultTextEncodingName("utf-8");
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        // 按当前 App 语言选页面版本：?lang=zh | en | fr | ja | ko | es
        web.loadUrl("file:///android_asset/server_guide/guide.html?lang=" + currentLangCode());

        Button btnBack = findViewById(R.id.btnGuideBack);
        btnBack.setOnClickListener(v -> finish());
    }

    /** 当前 App 语言对应的引导页语言代码；不支持的语言回退到中文 */
    private String currentLangCode() {
        // The stored language defaults to "zh". Any code outside en, ja, ko, fr and es, such as
        // "de", also maps to "zh", so the page always receives one of six values.
        String code = Prefs.getString(this, "language", "zh");
        if ("en".equals(code) || "ja".equals(code) || "ko".equals(code)
                || "fr".equals(code) || "es".equals(code)) return code;
        return "zh";
    }
}
