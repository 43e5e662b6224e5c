/*
 * Checks the plain launch path: StartActivity resolves a location, stores it in shared preferences
 * and hands over to MainActivity. The home list of MainActivity must then show an ad that was
 * published on TestServer before the launch.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void launcherLocatesAndOpensTheMainScreenWithTheHomeList() throws Exception {
        TestServer.publishAd("13900000001", "Start test ad", "2");
        Activity front = AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));

        assertTrue(front instanceof MainActivity);
        // The stored area code and location flag come from the launch's location step. The list
        // check then waits for the ad published before launch.
        assertEquals("110101000", SpUtils.getString(front, "latestadcode", ""));
        assertEquals("location", SpUtils.getString(front, "islocation", ""));
        ListView list = HomeJobsTest.currentList((MainActivity) front);
        HomeJobsTest.waitForTitle(list, "Start test ad");
    }
}
