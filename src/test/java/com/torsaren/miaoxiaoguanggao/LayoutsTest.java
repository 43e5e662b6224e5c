package com.torsaren.miaoxiaoguanggao;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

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

    /** Every layout of src/main/res inflates, custom views and all, in an activity of the app's theme. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        String[] files = new File("src/main/res/layout").list();
        List<String> failed = new ArrayList<>();
        for (String file : files) {
            String name = file.replace(".xml", "");
            try {
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false);
            } catch (Exception | Error e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(files.length > 170);
        assertEquals(new ArrayList<String>(), failed);
    }
}
