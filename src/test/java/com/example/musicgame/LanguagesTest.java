/*
 * The six languages: the settings choice switches open screens and the main screen, every
 * values-xx strings file holds every default string with the same format arguments, and the
 * server guide page is opened in the chosen language.
 */
package com.example.musicgame;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.example.musicgame.MainScreenSupport.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen here is built in a landscape 800 by 400 dp configuration, so buttons and texts are
 * searched in the layouts chosen for that configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LanguagesTest {
    /**
     * Localized folders compared against res/values. Chinese is not listed because the default
     * folder holds it, as the first test sees 导入 before any choice, so these five plus the default
     * make six languages.
     */
    private static final String[] LANGS = {"en", "ja", "ko", "fr", "es"};
    /**
     * Matches one printf-style specifier: an optional argument index, flags, width, precision,
     * then a conversion letter or a literal %. For "Score %1$d of %2$d" it finds "%1$d" and
     * "%2$d"; for "%.2f%%" it finds "%.2f" and "%%".
     */
    private static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");

    /** Clicks the button showing text in the screen's view tree. */
    private static void click(Activity a, String text) {
        // Buttons are matched by exact text with contentEquals, since getText may return a styled
        // CharSequence rather than a String. Only the first match is clicked, and the main looper
        // is idled so work the click posts has run before the caller checks the screen.
        for (Button b : find(a.getWindow().getDecorView(), Button.class)) {
            if (text.contentEquals(b.getText())) { b.performClick(); ShadowLooper.idleMainLooper(); return; }
        }
        throw new AssertionError("no button " + text);
    }

    private static boolean shows(Activity a, String text) {
        // Button extends TextView, so a button's label counts as shown, as well as a plain text.
        for (TextView t : find(a.getWindow().getDecorView(), TextView.class)) if (text.contentEquals(t.getText())) return true;
        return false;
    }

    /**
     * Throws if the id is absent or its view is not a TextView.
     */
    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void choosingALanguageSwitchesOpenScreensAndTheMainScreen() {
        // The default strings are Chinese, so before any choice the import button reads 导入.
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("导入", text(mainCtl.get(), R.id.btnImport));
        mainCtl.get().findViewById(R.id.btnSettings).performClick();
        Intent toSettings = shadowOf(mainCtl.get()).getNextStartedActivity();
        // The main screen is stopped while settings covers it, so the new language must be applied
        // when it restarts, not while it is in front.
        mainCtl.pause().stop();
        ActivityController<SettingsActivity> setCtl = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();

        // The settings screen switches itself at once: its own title shows the English text
        // without being reopened.
        click(setCtl.get(), "English");
        assertTrue(shows(setCtl.get(), "Settings"));
        setCtl.pause().stop();
        // On its return the main screen must apply the English strings to the button text and to
        // the search hint.
        mainCtl.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Import", text(mainCtl.get(), R.id.btnImport));
        assertEquals("Search songs / artists", ((TextView) mainCtl.get().findViewById(R.id.searchInput)).getHint().toString());

        mainCtl.pause().stop();
        setCtl.restart().start().resume();
        // The same round trip back to 简体中文 shows the choice works in both directions.
        click(setCtl.get(), "简体中文");
        assertTrue(shows(setCtl.get(), "设置"));
        mainCtl.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("导入", text(mainCtl.get(), R.id.btnImport));
    }

    /** name → format arguments (sorted), of every string in the strings*.xml files of one folder. */
    private static Map<String, Map<String, List<String>>> table(File dir) throws Exception {
        // Keyed by file name, then by string name; TreeMaps make equality independent of the order
        // of files and entries.
        Map<String, Map<String, List<String>>> files = new TreeMap<>();
        // A folder that does not exist gives null from listFiles, which becomes an empty map here
        // and then fails the comparison against the default folder.
        File[] xml = dir.listFiles((d, n) -> n.startsWith("strings") && n.endsWith(".xml"));
        for (File f : xml == null ? new File[0] : xml) {
            Map<String, List<String>> names = new TreeMap<>();
            // Only <string> elements are read; other resource kinds in the same files take no part
            // in the comparison.
            NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("string");
            for (int i = 0; i < l.getLength(); i++) {
                Element e = (Element) l.item(i);
                List<String> args = new ArrayList<>();
                // getTextContent joins the text of nested elements too, so arguments inside markup
                // are still counted.
                Matcher m = FORMAT.matcher(e.getTextContent());
                while (m.find()) args.add(m.group());
                // Sorting makes the check ignore order, so a translation that puts "%2$s" before
                // "%1$s" still matches. A dropped or extra argument does not.
                args.sort(null);
                // A name repeated within one file keeps only its last occurrence.
                names.put(e.getAttribute("name"), args);
            }
            files.put(f.getName(), names);
        }
        return files;
    }

    @Test public void everyLanguageHoldsEveryDefaultStringWithItsFormatArguments() throws Exception {
        Map<String, Map<String, List<String>>> zh = table(new File("src/main/res/values"));
        // Without this check, an empty or misplaced default folder would compare equal to equally
        // empty localized folders and pass.
        assertTrue(zh.containsKey("strings.xml"));
        for (String lang : LANGS) {
            // The whole nested map must match: the same file names, the same string names with
            // none missing or extra, and the same sorted arguments. The language code is the
            // failure message.
            assertEquals(lang, zh, table(new File("src/main/res/values-" + lang)));
        }
    }

    @Test public void theServerGuideOpensInTheChosenLanguage() throws Exception {
        ActivityController<SettingsActivity> setCtl = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(setCtl.get(), "日本語");
        SettingsActivity settings = setCtl.get();
        // The label is read from the activity after the switch, so the button is found by its
        // Japanese text.
        click(settings, settings.getString(R.string.settings_more));
        ActivityController<MoreActivity> moreCtl =
                Robolectric.buildActivity(MoreActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        assertEquals("ローカルサーバー構築ガイド", text(moreCtl.get(), R.id.btnLocalServerHelp));
        moreCtl.get().findViewById(R.id.btnLocalServerHelp).performClick();
        ServerGuideActivity guide = Robolectric.buildActivity(ServerGuideActivity.class,
                shadowOf(moreCtl.get()).getNextStartedActivity()).setup().get();
        // The chosen language reaches the page only as the lang query parameter on the bundled
        // asset URL.
        String url = shadowOf((android.webkit.WebView) guide.findViewById(R.id.guideWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/server_guide/guide.html?lang=ja", url);

        String page;
        try (InputStream in = guide.getAssets().open("server_guide/guide.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Non-greedy with DOTALL, this captures the Japanese block across line breaks up to the
        // first closing div after it; a div nested inside would cut the capture short.
        Matcher ja = Pattern.compile("<div class=\"page\" lang=\"ja\">(.*?)</div>", Pattern.DOTALL).matcher(page);
        assertTrue(ja.find());
        assertTrue(ja.group(1).contains("ローカルサーバー"));
        // Each other language must have its own page block in the same file, zh among them.
        for (String lang : new String[]{"zh", "en", "ko", "fr", "es"}) {
            assertTrue(lang, page.contains("<div class=\"page\" lang=\"" + lang + "\">"));
        }
    }
}
