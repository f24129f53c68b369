package com.syvonex.engage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.syvonex.engage.view.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * README's start: runs the app in Robolectric, its host, as Android would (EngageApp, then the
 * launcher activity), with the server set from the command line. Arguments: the server's root
 * (host_name is ROOT/webclient, s3p_host_name ROOT/s3p), the screenshot file, then optional steps
 * "type:id=text", "click:id", "tab:pagerId=index",
 * "row:listOrRecyclerId=index" (a view in a showing dialog first), "wait:seconds" done on the screen reached. Prints each screen reached and its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeededApp.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] argv) {
        System.setProperty("engage.start", String.join("\n", argv));
        System.setProperty("engage.server", argv[0]);
        int failed = 0;
        for (Failure f : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(f.getTrace());
            failed++;
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The test runs in Robolectric's own class loader: the arguments come as a property.
        String[] args = System.getProperty("engage.start").split("\n");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity = follow(activity);
        for (int i = 2; i < args.length; i++) {
            String[] step = args[i].split(":", 2);
            if (step[0].equals("wait")) {
                settle(Integer.parseInt(step[1]) * 1000L);
            } else {
                String[] target = step[1].split("=", 2);
                int id = activity.getResources().getIdentifier(target[0], "id", activity.getPackageName());
                Dialog dialog = ShadowDialog.getLatestDialog();
                View v = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog.findViewById(id) : activity.findViewById(id);
                if (step[0].equals("type"))
                    ((TextView) v).setText(target[1]);
                else if (step[0].equals("tab"))
                    ((ViewPager) v).setCurrentItem(Integer.parseInt(target[1]));
                else if (step[0].equals("row") && v instanceof ListView)
                    ((ListView) v).performItemClick(null, Integer.parseInt(target[1]), 0);
                else if (step[0].equals("row"))
                    ((RecyclerView) v).findViewHolderForAdapterPosition(Integer.parseInt(target[1])).itemView.performClick();
                else
                    v.performClick();
                settle(500);
            }
            activity = follow(activity);
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(args[1])) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + args[1]);
    }

    /** Moves to the activity that the current one started, and prints the screen. */
    private static Activity follow(Activity activity) {
        settle(300);
        Intent next;
        while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            try {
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

    private static void print(View v) {
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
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
