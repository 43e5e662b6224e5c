/*
 * Opens four activities directly by their intents, first asking the package manager for each one's
 * manifest entry. Robolectric's buildActivity(...).setup() runs each through create, start and
 * resume. The test then checks what each layout shows, and that the payment result screen closes
 * from its button.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.DemoActivity;
import com.torsaren.miaoxiaoguanggao.activity.DemoAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.PayGoodsResultActivity;
import com.torsaren.miaoxiaoguanggao.activity.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Screens that no code starts: declared in the manifest, each opens by its intent with its layout. */
@RunWith(AppTestRunner.class)
public class UnstartedScreensTest {

    @Test
    public void screensWithNoCallerOpenByTheirIntents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Activity> type : new Class[]{DemoActivity.class, DemoAdActivity.class,
                ResultActivity.class, PayGoodsResultActivity.class}) {
            // getActivityInfo throws PackageManager.NameNotFoundException for an activity not
            // declared in the manifest; its result is not used.
            app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0);
        }
        Activity demo = Robolectric.buildActivity(DemoActivity.class, new Intent(app, DemoActivity.class)).setup().get();
        assertEquals("演示", ((TextView) content(demo).getChildAt(0)).getText().toString());
        Activity demoAd = Robolectric.buildActivity(DemoAdActivity.class, new Intent(app, DemoAdActivity.class)).setup().get();
        // This screen's layout root has no children.
        assertEquals(0, content(demoAd).getChildCount());
        // ResultActivity must stay open after setup rather than finish at once.
        assertFalse(Robolectric.buildActivity(ResultActivity.class, new Intent(app, ResultActivity.class)).setup().get().isFinishing());

        // With status "1" the screen names the balance as the payment method and shows total_fee
        // with a "元" suffix, so "12" reads "12元".
        Activity paid = Robolectric.buildActivity(PayGoodsResultActivity.class, new Intent(app, PayGoodsResultActivity.class)
                .putExtra("status", "1").putExtra("total_fee", "12")).setup().get();
        assertEquals("余额支付", ((TextView) paid.findViewById(R.id.tv_pay_method)).getText().toString());
        assertEquals("12元", ((TextView) paid.findViewById(R.id.tv_price)).getText().toString());
        paid.findViewById(R.id.tv_finished).performClick();
        assertTrue(paid.isFinishing());
    }

    /** The root of the screen's own layout. */
    private static ViewGroup content(Activity activity) {
        // The first child of android.R.id.content is the root that the activity's setContentView
        // installed.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
