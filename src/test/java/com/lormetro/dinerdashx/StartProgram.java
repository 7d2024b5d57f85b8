/*
 * Runs the launcher activity and then the game activity in Robolectric, and prints each screen's
 * visible texts and the calls the engine received. The launcher starts from a launcher intent, and
 * the main looper is run until the launcher starts its next activity. That intent is then used to
 * build the game activity.
 */
package com.lormetro.dinerdashx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;

import org.cocos2dx.lib.EngineRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the launcher under Robolectric, follows it to the game
 * activity, and prints what each screen shows and the calls the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The Play Store's billing service, from stubs/, where the device has the Play Store app.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"),
                new IInAppBillingService.Stub(RuntimeEnvironment.getApplication()));
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent the home screen uses to start an app.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(DownloaderActivity.class, launch).setup().get();
        show(launcher);
        Intent next = null;
        // Polls up to 500 times at 10 ms, about five seconds, for the launcher to start its next
        // activity.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        System.out.println("Launcher finished: " + launcher.isFinishing() + ", starts " + next.getComponent().getClassName());

        // Reuses the intent the launcher started, so the game receives whatever extras the
        // launcher gave it.
        Activity game = Robolectric.buildActivity(DinerDashX.class, next).setup().get();
        show(game);
        for (String line : EngineRecord.received()) {
            System.out.println("engine: " + line);
        }
    }

    private static void show(Activity activity) {
        System.out.println("Screen " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        // Walks the whole view tree, starting from the window's decor view.
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Prints only text views with non-empty text that are shown, which means the view and all
        // its ancestors are visible.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Visits every child; the indent is passed on unchanged, so the output stays flat.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
