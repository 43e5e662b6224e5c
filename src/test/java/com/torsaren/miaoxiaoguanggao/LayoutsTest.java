/*
 * Checks every file under src/main/res/layout by inflating it through the R.layout field of the
 * same name, inside a DemoActivity whose context and theme the custom views receive. Any exception
 * or error is recorded with the layout name, and the loop goes on. Each inflated tree is walked
 * for texts holding two Latin letters in a row. Both lists must end empty, so one failing run
 * names every broken layout at once.
 */
package com.torsaren.miaoxiaoguanggao;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.activity.DemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class LayoutsTest {

    /**
     * Every layout of src/main/res inflates, custom views and all, in an activity of the app's theme,
     * and shows no English word in a text, hint or content description (the JiaoZi player's own
     * views follow the device's language from the library's resources).
     */
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The path is relative to the working directory, so the test must run from the module
        // root; if the folder is missing, list() returns null and the loop throws
        // NullPointerException.
        String[] files = new File("src/main/res/layout").list();
        List<String> failed = new ArrayList<>();
        List<String> english = new ArrayList<>();
        for (String file : files) {
            String name = file.replace(".xml", "");
            try {
                // The FrameLayout only supplies layout params (attach is false). A file with no
                // matching R.layout field throws NoSuchFieldException and is reported like an
                // inflation failure.
                findEnglish(name, inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false), english);
            } catch (Exception | Error e) {
                failed.add(name + ": " + e);
            }
        }
        // Without this, an empty or wrong folder would pass, because both lists would stay empty.
        assertTrue(files.length > 170);
        assertEquals(new ArrayList<String>(), failed);
        assertEquals(new ArrayList<String>(), english);
    }

    private static void findEnglish(String layout, View view, List<String> english) {
        if (view.getClass().getName().startsWith("cn.jzvd.")) {
            return;
        }
        List<CharSequence> texts = new ArrayList<>();
        texts.add(view.getContentDescription());
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText());
            texts.add(((TextView) view).getHint());
        }
        for (CharSequence text : texts) {
            // (?s) lets the dot cross line breaks; only two adjacent letters count, so "3G" passes
            // and "OK" is reported.
            if (text != null && text.toString().matches("(?s).*[A-Za-z]{2}.*")) {
                english.add(layout + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findEnglish(layout, ((ViewGroup) view).getChildAt(i), english);
            }
        }
    }
}
