/*
 * Issue 6, job 11 (crash recovery) through App's own uncaught-exception handler. The handler ends
 * with System.exit, which would end the test JVM, so a security manager stops it there: the test
 * covers what the handler does up to that point (log, stored summary, crash count, the alarm that
 * relaunches a screen, the killed process), then opens the screen that alarm would start.
 */
package com.example.musicgame;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Landscape 800x400 dp, like the other screen tests. App.songs is a static list, so it is cleared
 * before and after each test to keep songs loaded by MainActivity out of the next test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class CrashRecoveryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() { App.songs.clear(); }
    @After public void tearDown() { App.songs.clear(); }

    /** Runs App's handler on a crash and returns the intent its alarm would start. */
    @SuppressWarnings("removal")
    private Intent crash(String msg) {
        // Read before the security manager goes in; whatever handler is the default at this point
        // is the one exercised.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Both checkPermission overrides accept everything, so checkExit is the only check this
        // manager refuses: a System.exit reached inside the handler throws instead of ending the
        // test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkPermission(Permission p, Object c) {}
            @Override public void checkExit(int status) { throw new SecurityException("System.exit(" + status + ")"); }
        });
        try {
            h.uncaughtException(Thread.currentThread(), new IllegalStateException(msg));
        } finally {
            // Removed in finally, so the refusal to exit never outlives this call, even when the
            // handler throws.
            System.setSecurityManager(null);
        }
        // ShadowProcess records killProcess calls without ending anything, so the handler's kill
        // of its own pid can be asserted.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm takes the alarm off the shadow's list, so each crash call reads
        // only the relaunch its own crash scheduled; three calls in one test read three alarms.
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        assertNotNull("no relaunch scheduled", alarm);
        // The alarm's PendingIntent is unwrapped to the Intent it would start.
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        // Masked to these two flags so other flags on the intent do not matter; both must be set,
        // so the relaunch starts a new task and clears the crashed one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        return next;
    }

    @Test public void aCrashRelaunchesTheMainScreenWhichShowsTheLastErrorOnce() throws Exception {
        Intent next = crash("boom");
        // A first crash relaunches MainActivity, not the report screen.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        String log = new String(Files.readAllBytes(new File(ctx.getExternalFilesDir(null), "crash_log.txt").toPath()));
        assertTrue(log.contains("IllegalStateException: boom"));

        // Started with the relaunch intent itself, as the alarm would start it.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // Blocks, under the label library, until App.songs holds at least three songs, so the main
        // screen's startup has run before the toast is read.
        MainScreenSupport.await("library", () -> App.songs.size() >= 3);
        // The summary is the exception's simple class name and message, then the frame that
        // created it. The exception is built inside crash(), so that frame reads
        // CrashRecoveryTest.crash: followed by a line number, hence startsWith.
        String brief = "IllegalStateException: boom\n@ " + CrashRecoveryTest.class.getName() + ".crash:";
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith(ctx.getString(R.string.crash_last) + "\n" + brief));
        // A second plain launch after the toasts are cleared must show none: the stored summary is
        // shown once and then forgotten.
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)).setup();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void theThirdCrashInAMinuteOpensTheReportWhichReturnsToTheMainScreen() {
        // Three crashes back to back, well inside a minute; the crash count the handler stores
        // carries over from call to call.
        crash("one");
        crash("two");
        Intent report = crash("three");
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        String stack = report.getStringExtra("stack");
        // The stack extra uses the same brief form as the toast summary.
        assertTrue(stack, stack.startsWith("IllegalStateException: three\n@ "));

        CrashReportActivity a = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
        // The report is an AlertDialog whose message is exactly the stack extra.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.crash_report_title), shadowOf(d).getTitle().toString());
        assertEquals(stack, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // past the launch throttle, as a user's tap
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work, which starts the main screen and finishes the report.
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
