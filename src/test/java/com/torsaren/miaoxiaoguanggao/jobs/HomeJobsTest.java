/*
 * Runs end-to-end Robolectric tests of the home screen against a stub server. Ads are posted
 * straight to the server over OkHttp, the app is launched from its start screen, and the tests
 * poll the list adapters until the expected titles arrive, since loading happens off the test
 * thread. Helpers find tabs, chips and rows by their visible text and play a finger by dispatching
 * MotionEvents to views. Screens started for a result are taken with AppTestRunner.next, and their
 * result is handed back to the caller with receiveResult. The one static state, lastTap, spaces
 * the taps made by tapRow.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdSearchActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.MenuActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.entity.AreaResult;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class HomeJobsTest {

    @Test
    public void browseByTypeWithRefreshLoadMoreAndOfflineRetry() throws Exception {
        // Each ad is posted by its own newly added user, so each call uses a different phone
        // number.
        publish("13901400001", "Lock service h1", "7", "1", "110101000");
        publish("13901400002", "Old bike h1", "5", "1", "110101000");
        MainActivity main = launch();
        ListView latest = currentList(main);
        waitForTitle(latest, "Lock service h1");
        assertTrue(titles(latest).contains("Old bike h1"));

        // the rows show title, nickname and time
        View row = rowOf(latest, "Lock service h1");
        assertEquals("Lock service h1", ((TextView) row.findViewById(R.id.tv_ad_title2)).getText().toString());
        assertEquals("用户0001", ((TextView) row.findViewById(R.id.tv_author2)).getText().toString());
        assertEquals("刚刚", ((TextView) row.findViewById(R.id.tv_time2)).getText().toString());

        // tab "便民服务" (type 7) lists only its own type
        tab(main, "便民服务").performClick();
        // currentList is read again after the tab click, because each tab page has its own
        // ListView.
        ListView services = currentList(main);
        waitForTitle(services, "Lock service h1");
        assertFalse(titles(services).contains("Old bike h1"));

        // pull to refresh brings a new ad
        publish("13901400003", "Moving help h1", "7", "2", "110101000");
        pull(services);
        waitForTitle(services, "Moving help h1");

        // a pull on one tab while another tab's refresh is on its way refreshes that tab too
        TextView latestHead = latest.findViewById(R.id.tv_pull_title);
        // Holding the server's db lock stalls its answers, so the first pull is still pending when
        // the second begins. The check below sees the latest tab in its refreshing state while the
        // services refresh is unanswered.
        synchronized (TestServer.get().db) { // the server answers once both pulls are done
            pullDown(services);
            tab(main, "最新").performClick();
            pullDown(latest);
            assertEquals("正在刷新", latestHead.getText().toString());
            tab(main, "便民服务").performClick();
        }
        // The wait runs outside the synchronized block, so the server can answer both refreshes
        // before their headers return to the idle text.
        AppTestRunner.waitFor("the refreshes done", () -> "下拉刷新".contentEquals(latestHead.getText())
                && "下拉刷新".contentEquals(((TextView) services.findViewById(R.id.tv_pull_title)).getText()));

        // load more: the second page is appended when the list stops near its end
        for (int i = 0; i < 21; i++) {
            publish("139014001" + (10 + i), "Service " + i + " h1", "7", "1", "110101000");
        }
        pull(services);
        waitForTitle(services, "Service 20 h1");
        assertFalse(titles(services).contains("Lock service h1"));
        // Selecting a row eight from the end, then dragging up, leaves the list stopped near its
        // last row, which is when a further page is loaded.
        services.setSelection(services.getCount() - 8);
        drag(services, 200, 100);
        waitForTitle(services, "Lock service h1");

        // offline: the next tab shows the offline panel; tapping it retries once online
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; setting null makes the app see
        // no active connection.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tab(main, "二手市场").performClick();
        // The offline panel belongs to the page of the tab just opened, so it is looked up in that
        // page's view.
        View page = home(main).getCurrentPage().view;
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_network_off).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        page.findViewById(R.id.rl_network_off).performClick();
        waitForTitle(currentList(main), "Old bike h1");
        assertEquals(View.GONE, page.findViewById(R.id.rl_network_off).getVisibility());
    }

    @Test
    public void secondTypeChipFiltersThePage() throws Exception {
        publish("13901400201", "Door lock h2", "7", "1", "110101000");
        publish("13901400202", "Fridge fix h2", "7", "2", "110101000");
        MainActivity main = launch();
        tab(main, "便民服务").performClick();
        ListView list = currentList(main);
        waitForTitle(list, "Fridge fix h2");
        assertTrue(titles(list).contains("Door lock h2"));

        chip(list, "开锁/搬家").performClick();
        waitForTitle(list, "Door lock h2");
        assertFalse(titles(list).contains("Fridge fix h2"));
        // the rows on screen are the filtered ones, and a tap on a row opens the ad it shows
        AppTestRunner.waitFor("the filtered rows", () -> shown(list).equals(java.util.Arrays.asList("Door lock h2")));
        // Header views take the first positions, so getHeaderViewsCount is the position of the
        // first ad row.
        AppTestRunner.clickRow(list, list.getHeaderViewsCount());
        assertEquals("Door lock h2", shadowOf(main.getApplication()).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void choosingTheRegionReloadsTheListForIt() throws Exception {
        publish("13901400301", "Linyi noodles h3", "5", "1", "371302000");
        publish("13901400302", "Beijing noodles h3", "5", "1", "110101000");
        MainActivity main = launch();
        ListView list = currentList(main);
        waitForTitle(list, "Beijing noodles h3");
        assertFalse(titles(list).contains("Linyi noodles h3"));

        main.findViewById(R.id.tv_location).performClick();
        // Peeking leaves the intent queued. It is kept because receiveResult needs the request
        // intent to match the result to it.
        Intent started = shadowOf(main.getApplication()).peekNextStartedActivity();
        AdAreaSelectActivity area = AppTestRunner.next(AdAreaSelectActivity.class);
        pickArea(area, "山东省", "临沂市", "兰山区");
        area.findViewById(R.id.tv_submit).performClick();
        assertTrue(area.isFinishing());
        // Robolectric does not deliver results between activities by itself; receiveResult hands
        // the area screen's result to the main activity's onActivityResult.
        shadowOf(main).receiveResult(started, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());

        assertEquals("兰山区", ((TextView) main.findViewById(R.id.tv_location)).getText().toString());
        waitForTitle(list, "Linyi noodles h3");
        assertFalse(titles(list).contains("Beijing noodles h3"));
    }

    @Test
    public void reorderedTabsAreSavedAndSentAndAPickedTabOpens() throws Exception {
        MainActivity main = launch();
        ListView list = currentList(main);
        // The menu is opened only once the home list has its adapter, so the tabs are loaded
        // before they are reordered.
        AppTestRunner.waitFor("the home list", () -> list.getAdapter() != null);
        main.findViewById(R.id.ib_type_selector).performClick();
        Intent started = shadowOf(main.getApplication()).peekNextStartedActivity();
        MenuActivity menu = AppTestRunner.next(MenuActivity.class);
        // long-press "二手市场" (slot 3) and drop it on slot 2
        dragCell(menu, (GridView) menu.findViewById(R.id.dg_view), 3, 2);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.tv_finished).getVisibility());
        menu.findViewById(R.id.tv_finished).performClick();
        // The menu's result is passed back by hand, as with the area screen.
        shadowOf(main).receiveResult(started, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        // After the drop, the dragged tab and the one it landed on have swapped places in the tab
        // strip.
        assertEquals("二手市场", tabNames(main).get(2));
        assertEquals("便民服务", tabNames(main).get(3));
        String userId = SpUtils.getString(main, "userid", "");
        // The saved order is read from the server's user record under the db lock. Its myType
        // string must list "二手市场" before "便民服务".
        AppTestRunner.waitFor("the saved tabs on the server", () -> {
            synchronized (TestServer.get().db) {
                String sent = TestServer.get().db.users.get(userId).s("myType");
                return sent != null && sent.indexOf("二手市场") < sent.indexOf("便民服务");
            }
        });
        // The same order must also be kept locally, in the "firstAdType" preference.
        assertTrue(SpUtils.getString(main, "firstAdType", "").indexOf("二手市场") < SpUtils.getString(main, "firstAdType", "").indexOf("便民服务"));

        // tapping a tab in the menu opens it
        main.findViewById(R.id.ib_type_selector).performClick();
        started = shadowOf(main.getApplication()).peekNextStartedActivity();
        menu = AppTestRunner.next(MenuActivity.class);
        GridView grid = (GridView) menu.findViewById(R.id.dg_view);
        // After the swap, cell 3 holds "便民服务", the type 7 tab, so the page opened must have type
        // 7.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        shadowOf(main).receiveResult(started, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertEquals(7, home(main).getCurrentPage().type);
    }

    @Test
    public void searchInlineAndInTheSearchScreenWithItsOwnArea() throws Exception {
        publish("13901400501", "Piano lessons h5", "5", "1", "110101000");
        publish("13901400502", "Guitar lessons h5", "5", "1", "110101000");
        publish("13901400503", "Piano tuning h5", "5", "1", "371302000");
        MainActivity main = launch();
        ListView list = currentList(main);
        waitForTitle(list, "Guitar lessons h5");

        // inline: the home box filters the current tab
        EditText box = (EditText) main.findViewById(R.id.et_input);
        box.setText("Piano");
        // Calling onEditorAction with IME_ACTION_SEARCH plays the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForTitle(list, "Piano lessons h5");
        assertFalse(titles(list).contains("Guitar lessons h5"));
        // "Piano tuning h5" is posted in another district, so the inline search also keeps the
        // home screen's current region.
        assertFalse(titles(list).contains("Piano tuning h5"));

        // the search screen, with an area picked there
        box.performClick();
        AdSearchActivity search = AppTestRunner.next(AdSearchActivity.class);
        // The search screen opens with "东城区" as its area.
        assertEquals("东城区", ((TextView) search.findViewById(R.id.tv_location)).getText().toString());
        search.findViewById(R.id.tv_location).performClick();
        Intent started = shadowOf(search.getApplication()).peekNextStartedActivity();
        AdAreaSelectActivity area = AppTestRunner.next(AdAreaSelectActivity.class);
        pickArea(area, "山东省", "临沂市", "兰山区");
        area.findViewById(R.id.tv_submit).performClick();
        shadowOf(search).receiveResult(started, shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
        EditText input = (EditText) search.findViewById(R.id.et_input);
        input.setText("Piano");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = (ListView) search.findViewById(R.id.lv_ad_list);
        waitForTitle(results, "Piano tuning h5");
        // The area picked on the search screen applies to its search only, so the same district's
        // "Piano lessons h5" is left out.
        assertFalse(titles(results).contains("Piano lessons h5"));

        // paging goes on past the second page
        for (int i = 0; i < 25; i++) {
            publish("139014006" + (10 + i), "Violin " + i + " h5", "5", "1", "371302000");
        }
        input.setText("Violin");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Pages hold 10 results, so each drag near the end loads one more page: 10, then 20, then
        // the last 5 make 25. Each lambda captures its own loop's count.
        for (int count : new int[]{10, 20, 25}) {
            AppTestRunner.waitFor(count + " results", () -> titles(results).size() == count);
            results.setSelection(results.getCount() - 3);
            drag(results, 200, 100);
        }
    }

    // ---- helpers ----

    static J publish(String phone, String title, String type, String second, String district) throws Exception {
        J user = TestServer.get().addUser(phone, "123456");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", user.s("user_id")).addFormDataPart("token", user.s("token"))
                .addFormDataPart("title", title).addFormDataPart("content", title + " content")
                .addFormDataPart("status", "1").addFormDataPart("ispush", "0").addFormDataPart("type", type)
                .addFormDataPart("secondtype", second).addFormDataPart("province", district.substring(0, 2) + "0000000")
                .addFormDataPart("city", district.substring(0, 4) + "00000").addFormDataPart("district", district).build();
        Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + "/ad/stickAd.do").post(body).build();
        // try-with-resources closes the response once its success is asserted.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
        return user;
    }

    static MainActivity launch() {
        // The app is started from StartActivity, and the activity AppLauncher returns is cast to
        // MainActivity.
        return (MainActivity) AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    static HomeFragment home(MainActivity main) {
        // The home fragment is found by its "home" tag, so this returns null before the fragment
        // is added.
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("home");
    }

    static ListView currentList(MainActivity main) {
        // Waiting for more than one page ensures the tab pages exist before the current page's
        // list is read.
        AppTestRunner.waitFor("the home pages", () -> home(main).pages.size() > 1);
        return (ListView) home(main).getCurrentPage().view.findViewById(R.id.lv_ad);
    }

    static List<String> tabNames(MainActivity main) {
        // The indicator's first child is the strip that holds one TextView per tab, in tab order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.viewpager_indicator)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            out.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /** A second-type chip in the list header. */
    static TextView chip(ListView list, String name) {
        // The chip row sits in the list's header, so it is found through the list's view tree. A
        // missing chip fails with its name.
        ViewGroup chips = (ViewGroup) list.findViewById(R.id.secondAdTypeView);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(name)) {
                return (TextView) chips.getChildAt(i);
            }
        }
        throw new AssertionError("no chip " + name);
    }

    /** Taps a province, city and district in the area screen, each list loading from the server. */
    static void pickArea(AdAreaSelectActivity area, String... names) {
        // Names are matched level by level, so fewer than three names stop early. Each list fills
        // only after the previous level's tap has loaded it, hence the wait per level.
        int[] lists = {R.id.lv_province, R.id.lv_city, R.id.lv_district};
        for (int level = 0; level < names.length; level++) {
            ListView lv = (ListView) area.findViewById(lists[level]);
            String name = names[level];
            AppTestRunner.waitFor(name, () -> indexOfArea(lv, name) >= 0);
            int p = indexOfArea(lv, name);
            // getView builds a row for the click, because the clicked item may not have a laid-out
            // child yet.
            lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
        }
    }

    static int indexOfArea(ListView lv, String name) {
        // A null adapter counts as no match (-1), so waitFor keeps polling until the list is
        // loaded.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof AreaResult.Area && name.equals(((AreaResult.Area) o).areaname)) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses a grid cell, moves it onto another cell and lets go. */
    static void dragCell(Activity a, GridView grid, int from, int to) {
        // Events go to the decor view in window coordinates, so they pass through the whole view
        // tree as a real finger would. Each point is a cell's center, offset by the grid's place
        // in the window.
        View decor = a.getWindow().getDecorView();
        int[] g = new int[2];
        grid.getLocationInWindow(g);
        View f = grid.getChildAt(from);
        View t = grid.getChildAt(to);
        float fx = g[0] + f.getLeft() + f.getWidth() / 2f;
        float fy = g[1] + f.getTop() + f.getHeight() / 2f;
        float tx = g[0] + t.getLeft() + t.getWidth() / 2f;
        float ty = g[1] + t.getTop() + t.getHeight() / 2f;
        touch(decor, MotionEvent.ACTION_DOWN, fx, fy);
        // Advancing the main looper 700 ms with the finger held down lets the long-press delay
        // pass before any move.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 5; i++) {
            // The move is split into five steps. At i = 5 the finger lands exactly on the target
            // cell's center.
            touch(decor, MotionEvent.ACTION_MOVE, fx + (tx - fx) * i / 5, fy + (ty - fy) * i / 5);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        touch(decor, MotionEvent.ACTION_UP, tx, ty);
        // Idling after the release lets the grid finish the drop and any resulting animation.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    static TextView tab(MainActivity main, String name) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.viewpager_indicator)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(name)) {
                return (TextView) strip.getChildAt(i);
            }
        }
        // A missing tab fails with its name, rather than with a null result.
        throw new AssertionError("no tab " + name);
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Only AdResult.Ad items are collected, so header and footer entries are skipped; a null
        // adapter yields an empty list.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof AdResult.Ad) {
                out.add(((AdResult.Ad) a.getItem(i)).title);
            }
        }
        return out;
    }

    /** The titles of the rows the list shows. */
    static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_ad_title2);
            // Rows whose title view is absent or hidden are left out.
            if (title != null && title.isShown()) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    static void waitForTitle(ListView list, String title) {
        AppTestRunner.waitFor(title, () -> titles(list).contains(title));
    }

    static int positionOf(ListView list, String title) {
        ListAdapter a = list.getAdapter();
        // Positions include the header views, because getAdapter returns the header wrapper; that
        // is the position performItemClick expects.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof AdResult.Ad && title.equals(((AdResult.Ad) a.getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static View rowOf(ListView list, String title) {
        return list.getAdapter().getView(positionOf(list, title), null, list);
    }

    /**
     * Wall-clock time of the last tapRow. It starts at 0, so the first tap does not wait.
     */
    private static long lastTap;

    /** Taps the row of the ad with this title. */
    static void tapRow(ListView list, String title) {
        // the list ignores a second tap within 500 ms (wall-clock time): a user pauses between taps
        AppTestRunner.waitFor("a pause between taps", () -> System.currentTimeMillis() - lastTap > 600);
        // The time is stored before the click, so the next tapRow measures from this tap.
        lastTap = System.currentTimeMillis();
        int p = positionOf(list, title);
        // The item id comes from the adapter, as the list would pass it for a real tap.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
    }

    /** A finger pulls the list down from its top and lets go (once its first load is in). */
    static void pull(ListView list) {
        AppTestRunner.waitFor("the list", () -> list.getAdapter() != null);
        // A refresh attaches a new adapter, so comparing by identity shows that the refresh has
        // finished.
        ListAdapter before = rows(list);
        pullDown(list);
        AppTestRunner.waitFor("the refreshed list", () -> rows(list) != before);
    }

    /** The finger's pull alone. */
    private static void pullDown(ListView list) {
        list.setSelection(0);
        // Idling the main looper applies the selection before the touch, so the pull starts at the
        // list's top.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        touch(list, MotionEvent.ACTION_DOWN, 20);
        // The finger moves down from y = 20 to y = 420 in 40-pixel steps, ten moves in all.
        for (int y = 40; y <= 420; y += 40) {
            touch(list, MotionEvent.ACTION_MOVE, y);
        }
        touch(list, MotionEvent.ACTION_UP, 420);
    }

    /** The list's own adapter (a refresh attaches a new one), without the header wrapper. */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // The header wrapper is unwrapped so that pull compares the inner adapter, the one a
        // refresh replaces.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** A finger drags the list up and lets go. */
    static void drag(ListView list, int from, int to) {
        // Pending layout is run first, so a selection set just before takes effect before the
        // drag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        touch(list, MotionEvent.ACTION_DOWN, from);
        // Moving the finger from y = 200 to y = 100 in 10-pixel steps (ten moves) scrolls the list
        // toward its end.
        for (int y = from - 10; y >= to; y -= 10) {
            touch(list, MotionEvent.ACTION_MOVE, y);
        }
        touch(list, MotionEvent.ACTION_UP, to);
    }

    static void touch(View v, int action, int y) {
        // The x coordinate is fixed at 50; only the vertical position matters to these gestures.
        touch(v, action, 50, y);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down time and event time are the same instant, with no meta keys pressed.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled once dispatched, as obtain takes it from a shared pool.
        e.recycle();
    }
}
