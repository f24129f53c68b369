package com.syvonex.engage;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.syvonex.engage.view.MainActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * README's start: runs the app in Robolectric, its host, as Android would (EngageApp, then the
 * launcher activity), with the server set from the command line. Arguments: the server's root
 * (host_name is ROOT/webclient, s3p_host_name ROOT/s3p), the screenshot file, then optional steps
 * done on the screen reached (a view in a showing dialog first): "type:id=text" (into the view or
 * its first shown text field), "pick:spinnerOrItsParentId=index", "click:id", "tab:pagerId=index",
 * "row:listOrRecyclerId=index", "menu:id" (an options or drawer menu item), "dialog:button1" (the
 * latest dialog's button), "clock:seconds" (the app's timers fire), "wait:seconds". Prints each
 * screen reached and its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] argv) {
        System.setProperty("engage.start", String.join("\n", argv));
        // SeededApp.server() reads this property, so it must be set before the test builds the
        // app.
        System.setProperty("engage.server", argv[0]);
        int failed = 0;
        for (Failure f : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(f.getTrace());
            failed++;
        }
        // The exit code is 1 if any failure was reported, else 0.
        System.exit(failed == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The test runs in Robolectric's own class loader: the arguments come as a property.
        String[] args = System.getProperty("engage.start").split("\n");
        // The user allows what the app asks for (location, storage).
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission in the manifest, so no permission prompt can block a step.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = follow(activity);
        // Steps start at index 2, because 0 is the server and 1 is the screenshot file.
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 keeps later colons in the value. For example, "type:note=a:b" splits
            // into "type" and "note=a:b".
            String[] step = args[i].split(":", 2);
            if (step[0].equals("wait")) {
                // Waits in real time while the looper keeps running, so background work can
                // finish.
                settle(Integer.parseInt(step[1]) * 1000L);
            } else if (step[0].equals("clock")) {
                // Advances the main looper's clock without waiting, so timers due within that span
                // fire.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(step[1])));
            } else if (step[0].equals("dialog")) {
                // Button names are looked up among android's own ids, so "button1" means
                // android.R.id.button1.
                ShadowDialog.getLatestDialog().findViewById(activity.getResources().getIdentifier(step[1], "id", "android")).performClick();
                settle(500);
            } else {
                String[] target = step[1].split("=", 2);
                // Ids are looked up in the app's package. An unknown name gives 0.
                int id = activity.getResources().getIdentifier(target[0], "id", activity.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A view in a showing dialog takes precedence over one with the same id in the
                // activity.
                View v = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
                if (step[0].equals("type"))
                    ((TextView) find(v, EditText.class, TextView.class)).setText(target[1]);
                else if (step[0].equals("pick"))
                    ((Spinner) find(v, Spinner.class, Spinner.class)).setSelection(Integer.parseInt(target[1]));
                else if (step[0].equals("tab"))
                    ((ViewPager) v).setCurrentItem(Integer.parseInt(target[1]));
                else if (step[0].equals("row") && v instanceof ListView)
                    ((ListView) v).performItemClick(null, Integer.parseInt(target[1]), 0);
                else if (step[0].equals("row"))
                    clickable(((RecyclerView) v).findViewHolderForAdapterPosition(Integer.parseInt(target[1])).itemView).performClick();
                else if (step[0].equals("menu")) {
                    // The options menu is tried first. If it does not handle the item, the
                    // activity must be the drawer's listener, or the cast fails.
                    RoboMenuItem item = new RoboMenuItem(id);
                    if (!activity.onOptionsItemSelected(item))
                        ((NavigationView.OnNavigationItemSelectedListener) activity).onNavigationItemSelected(item);
                }
                else
                    v.performClick();
                settle(500);
            }
            // Each step may open or finish a screen, so the current activity is followed after
            // every step.
            activity = follow(activity);
        }
        View root = activity.getWindow().getDecorView();
        // 1080 x 1920 pixels is 360dp x 640dp at xxhdpi (3x), matching the qualifiers in @Config.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Drawing real pixels depends on @GraphicsMode NATIVE.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(args[1])) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + args[1]);
    }

    /**
     * Holds the screens below the current one. The latest is on top.
     */
    private static final Deque<Activity> back = new ArrayDeque<>();

    /** Moves to the activity that the current one started, or back when it finished, and prints the screen. */
    private static Activity follow(Activity activity) {
        settle(300);
        Intent next;
        // Loops while a new activity was started, or while the current one finished and a screen
        // lies below it. && binds before ||.
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null || activity.isFinishing() && !back.isEmpty()) {
            if (next == null) {
                // Back to the screen below, with the finished one's result.
                Activity done = activity;
                activity = back.pop();
                // The screen below gets the finished one's request intent, result code and data,
                // as onActivityResult would.
                Shadows.shadowOf(activity).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
            } else try {
                back.push(activity);
                // Built from the started intent, so the new activity's getIntent() returns that
                // intent.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            settle(300);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    /** The view itself if a "self" kind, else its first shown descendant of the given kind. */
    private static View find(View v, Class<?> kind, Class<?> self) {
        // A view of the "self" kind matches even when hidden. A "kind" match must be shown.
        if (self.isInstance(v) || kind.isInstance(v) && v.isShown())
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            // Children are searched with kind as self, and the caller drops hidden results. The
            // search is depth-first, in child order.
            View found = find(((ViewGroup) v).getChildAt(i), kind, kind);
            if (found != null && found.isShown())
                return found;
        }
        return null;
    }

    /** The view if it has a click listener, else its first descendant that has one. */
    private static View clickable(View v) {
        // If neither the view nor any descendant has a click listener, the view itself is
        // returned.
        for (int i = 0; !v.hasOnClickListeners() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (clickable(((ViewGroup) v).getChildAt(i)).hasOnClickListeners())
                return clickable(((ViewGroup) v).getChildAt(i));
        return v;
    }

    private static void print(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint instead.
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0)
                System.out.println("  " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }

    /** Runs the main looper while background work (dispatcher, HTTP) goes on. */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The looper idles at least once, even for a zero duration. An interrupt ends the wait
        // early.
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
