/*
 * Checks the app's small helpers against fixed inputs: relative-time and duration text from
 * ParseTime, phone and decimal-amount patterns from RegexUtil, and OkHttpUtil's delivery of
 * replies and errors back on the main looper.
 */
package com.torsaren.miaoxiaoguanggao.utils;

import android.os.Looper;

import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void parseTimeSaysHowLongAgoThenTheDate() {
        // Each age is taken slightly past its boundary, so time passing before the call can't drop
        // it into a lower bucket. For example, 5*60000+1000 ms is 5 min 1 s, which reads "5分钟前".
        long now = System.currentTimeMillis();
        assertEquals("刚刚", ParseTime.parseTime(String.valueOf(now - 30_000)));
        assertEquals("5分钟前", ParseTime.parseTime(String.valueOf(now - 5 * 60_000 - 1000)));
        assertEquals("3小时前", ParseTime.parseTime(String.valueOf(now - 3 * 3_600_000 - 1000)));
        assertEquals("2天前", ParseTime.parseTime(String.valueOf(now - 2 * 86_400_000L - 1000)));
        // At 40 days the result stops being relative and becomes a yyyy-MM-dd date.
        assertTrue(ParseTime.parseTime(String.valueOf(now - 40 * 86_400_000L)).matches("\\d{4}-\\d{2}-\\d{2}"));
        // Text that isn't a millisecond timestamp is returned unchanged.
        assertEquals("昨天", ParseTime.parseTime("昨天"));
        assertEquals("01:15", ParseTime.secondToTime(75));
        // 3725 s is 1 h 2 min 5 s. The hour is not zero-padded, while under an hour the minutes
        // are ("01:15" for 75 s).
        assertEquals("1:02:05", ParseTime.secondToTime(3725));
    }

    @Test
    public void phoneAndAmountRules() {
        assertTrue(RegexUtil.checkPhone("13812345678"));
        // A second digit of 2 is rejected, and so is a 10-digit number.
        assertFalse(RegexUtil.checkPhone("12812345678"));
        assertFalse(RegexUtil.checkPhone("1381234567"));
        assertTrue(RegexUtil.isOnlyPointNumber("12.34"));
        // At most two decimals pass here, while the "One" variant rejects two, so it allows fewer.
        assertFalse(RegexUtil.isOnlyPointNumber("12.345"));
        assertFalse(RegexUtil.isOnlyPointNumberOne("12.34"));
    }

    @Test
    public void httpResultsReachTheMainThreadAndErrorsSayWhy() {
        List<String> seen = new ArrayList<>();
        OkHttpUtil http = new OkHttpUtil();
        String base = TestServer.get().getBaseUrl();
        http.get(base + "/adtypeareajob.txt", new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onSuccessData(String data) {
                // Records whether the callback ran on the main looper and whether the body looks
                // like the ad-type file.
                seen.add((Looper.myLooper() == Looper.getMainLooper()) + " " + data.contains("adTypeVersion"));
            }

            @Override
            public void onError(String msg) {
                seen.add("error " + msg);
            }
        });
        // An unknown path makes the server answer 404, which must reach onError rather than
        // onSuccessData.
        http.get(base + "/no/such/path.do", new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onSuccessData(String data) {
                seen.add("success");
            }

            @Override
            public void onError(String msg) {
                seen.add((Looper.myLooper() == Looper.getMainLooper()) + " " + msg);
            }
        });
        // Both requests complete asynchronously, so the test waits until each callback has added
        // its entry.
        AppTestRunner.waitFor("both replies", () -> seen.size() == 2);
        assertTrue(seen.contains("true true"));
        assertTrue(seen.contains("true 服务器错误: 404"));
    }
}
