/*
 * Exercises the app's start path with Robolectric: the launcher intent leads to MainActivity's
 * splash, its permission request and release prompt, then StartActivity's home screen, followed by
 * the home menu, both exit paths and the first write and later read of AppConfig.dat. exitCode
 * checks exits by installing a SecurityManager that records the System.exit status and throws, so
 * the test process keeps running. The home menu's open state is read by reflection from
 * StartActivity's private menu field. The launcher test starts only the publish server; the home
 * and settings tests call TestSupport.startApp first.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.Utils.FileUtil;
import com.dralaro.btlogger.app_pages.AboutActivity;
import com.dralaro.btlogger.app_pages.RegisteredDeviceActivity;
import com.dralaro.btlogger.app_pages.ReportActivity;
import com.dralaro.btlogger.app_pages.StartActivity;
import com.dralaro.btlogger.app_pages.SysSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.List;

/** The start from the launcher, the home menu and the settings file. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The README's start command: the manifest's launcher, the splash, then the home screen. */
    @Test
    public void launcherOpensSplashThenHome() throws Exception {
        // The splash checks for a release, so the publish server must be up to offer 1.1.0.
        TestSupport.startPublishServer();
        Application app = RuntimeEnvironment.getApplication();
        // Asks the package manager for the manifest's launcher entry rather than naming the
        // activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(splash.findViewById(R.id.newton_cradle_loading));
        // the user grants what the splash asks for
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // the release server publishes 1.1.0: the update prompt shows its description, and Cancel goes on
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faster downloads and a new report layout.", shadowOf(prompt).getMessage().toString());
        // Clicking the dialog's positive button lets the splash move on to the home screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] next = new Intent[1];
        // The intent is kept in an array so it can be read after the lambda; intents without a
        // component are skipped until the home screen's intent arrives.
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 10000));
        assertEquals(StartActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());

        StartActivity home = Robolectric.buildActivity(StartActivity.class, next[0]).setup().get();
        String version = ((TextView) home.findViewById(R.id.txtAppVersion)).getText().toString();
        assertEquals("v1.0.0", version);
        StringBuilder shown = new StringBuilder();
        // Gathers the text of every visible view into bracketed pieces, and the output is printed
        // for inspection.
        collectTexts(home.getWindow().getDecorView(), shown);
        System.out.println("Home screen shows:" + shown);
        assertTrue(shown.toString().contains("[v1.0.0]"));
    }

    /** Backing out of the splash during its two seconds opens no home screen afterwards. */
    @Test
    public void backingOutOfSplashOpensNoHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        // Starts the splash's delayed move to the home screen, then destroys the activity before
        // the delay ends.
        splash.get().ToStart();
        splash.pause().stop().destroy();
        // Waits 3000 ms, longer than the splash delay, and expects no start of StartActivity in
        // that time.
        assertFalse(TestSupport.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(StartActivity.class.getName());
        }, 3000));
    }

    @Test
    public void homeMenuOpensScreensAndExitAsks() throws Exception {
        TestSupport.startApp();
        Application app = RuntimeEnvironment.getApplication();
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        View options = home.findViewById(R.id.btnOptions);
        options.performClick();
        // The options button toggles the menu: one click opens it and a second click closes it.
        assertTrue(menuShowing(home));
        options.performClick();
        assertFalse(menuShowing(home));

        // The two arrays are paired by index: each menu item must start the screen at the same
        // position.
        int[] items = {R.id.txtRegistredDevices, R.id.txtHistory, R.id.txtSysSetting, R.id.txtAbout};
        Class<?>[] screens = {RegisteredDeviceActivity.class, ReportActivity.class, SysSettingActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        home.findViewById(R.id.btnLogout).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.l_117), shadowOf(ask).getMessage().toString());
        assertEquals(0, exitCode(() -> {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work posted by the click, so a System.exit happens
            // inside the trapped action.
            ShadowLooper.idleMainLooper();
        }));
    }

    @Test
    public void backTwiceExitsOnceShowsTip() throws Exception {
        TestSupport.startApp();
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the l_118 tip and leaves the screen open; the second one
        // exits with status 0.
        assertEquals(home.getString(R.string.l_118), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertEquals(0, exitCode(() -> home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
    }

    @Test
    public void firstStartWritesSettingsAndNextStartReadsThem() throws Exception {
        TestSupport.startApp();
        String path = AppBase.RootFolderPath + "AppConfig.dat";
        List<String> lines = FileUtil.ReadFile(path);
        assertNotNull(lines);
        // On a first start the file is written with defaults: index 0 is 0 and index 12 is the
        // 20-second connect timeout.
        assertEquals("0", lines.get(0));
        assertEquals("20", lines.get(12));

        lines.set(0, "1");
        lines.set(12, "45");
        // The edited lines go back to the file with a trailing newline before InitConfig reads it
        // again.
        FileUtil.WriteFile(path, String.join("\n", lines) + "\n");
        AppConfig.InitConfig();
        // Index 0 read as 1 turns PlayAlarm on, and index 12 sets ConnectOverTime to 45.
        assertTrue(AppConfig.PlayAlarm);
        assertEquals(45, AppConfig.ConnectOverTime);
    }

    private static boolean menuShowing(StartActivity home) throws Exception {
        java.lang.reflect.Field field = StartActivity.class.getDeclaredField("menu");
        field.setAccessible(true);
        Object menu = field.get(home);
        // The menu object's class is not referenced here, so isMenuShowing is looked up and
        // invoked by name.
        return (Boolean) menu.getClass().getMethod("isMenuShowing").invoke(menu);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Runs the action with System.exit trapped; returns the exit status, or -1 when nothing exited. */
    @SuppressWarnings("removal")
    private static int exitCode(Runnable action) {
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission check keeps the installed manager from blocking
            // anything but exit.
            @Override public void checkPermission(Permission perm) {}
            // Records the status and throws, so System.exit returns control to exitCode instead of
            // stopping the process.
            @Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
        });
        try {
            action.run();
        } catch (SecurityException expected) {
            // System.exit was called
        } finally {
            // Restores the previous manager even when the action throws something else.
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
