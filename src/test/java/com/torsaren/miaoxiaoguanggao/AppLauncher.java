/*
 * Drives the real start-up path under Robolectric against TestServer. launch builds StartActivity,
 * idles the main looper until that screen starts another one, and then builds the next screen from
 * the intent it sent, so the caller gets the main screen already set up. start publishes two ads,
 * launches the app and waits until the home list has more than one row. It then prints every
 * visible text and renders the window at a fixed 720×1280 size. The account tests also use launch
 * to reach the main screen.
 */
package com.torsaren.miaoxiaoguanggao;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does: the Application, then the launcher activity, then each
 * screen it starts, until the main screen shows its home list. Prints the screen in front and
 * writes a PNG of its window. Run: mvn -B test -Dtest=AppLauncher (not part of the test run).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** Launches StartActivity and follows the activities it starts; returns the one in front. */
    public static Activity launch(Intent launchIntent) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the first activity is created, so any permission check made during its
        // setup already passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity front = Robolectric.buildActivity(StartActivity.class, launchIntent).setup().get();
        // Only the first started screen is followed; it is rebuilt from the very intent it sent,
        // so any extras it put there arrive.
        AppTestRunner.waitFor("the main screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        try {
            // The class comes from the intent's component name; asSubclass throws if it is not an
            // Activity, and a missing class is rethrown as IllegalStateException.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            front = Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return front;
    }

    @Test
    public void start() throws Exception {
        TestServer.publishAd("13800000001", "新鲜水果当天送到", "2");
        TestServer.publishAd("13800000002", "修自行车，便宜又快", "3");
        Activity main = launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        View root = main.getWindow().getDecorView();
        // The list is looked up again on every poll; the wait ends only when it exists, has an
        // adapter and holds more than one row.
        AppTestRunner.waitFor("the home list", () -> root.findViewById(R.id.lv_ad) != null
                && ((android.widget.ListView) root.findViewById(R.id.lv_ad)).getAdapter() != null
                && ((android.widget.ListView) root.findViewById(R.id.lv_ad)).getAdapter().getCount() > 1);
        System.out.println("In front: " + main.getClass().getName());
        printTexts(root, "  ");
        // Measured and laid out at exact bounds before drawing, so the picture has the same size
        // as the bitmap whatever display Robolectric reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/launcher-main.png");
    }

    /**
     * Prints non-empty texts depth-first; a view that is not VISIBLE skips its whole subtree, and
     * the indent is passed down unchanged, so every line shares it.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
