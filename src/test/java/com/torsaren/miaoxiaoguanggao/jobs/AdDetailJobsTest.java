/*
 * Robolectric tests that drive the app's ad screens (detail, video, reply thread, map and share
 * sheets) against the in-process TestServer. Each test signs a viewer in and launches the main
 * screen, has other users publish ads or comments by posting multipart forms with OkHttp,
 * refreshes the home list, taps a row and takes the opened activity from AppTestRunner.next.
 * Checks then read views and the server's records, which are always read while holding a lock on
 * TestServer.get().db. Activity results are not delivered by the shadows, so tests replay them to
 * the caller with receiveResult, using the start intent captured when the screen was opened (the
 * startedDetail field set by openFromHome).
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailReplysActivity;
import com.torsaren.miaoxiaoguanggao.activity.CheckImagesActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.activity.WebLinkActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.entity.Comment2;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import cn.jzvd.JZVideoPlayerStandard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.J;

import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.currentList;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.home;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.positionOf;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.pull;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.rowOf;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.tapRow;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.titles;
import static com.torsaren.miaoxiaoguanggao.jobs.HomeJobsTest.waitForTitle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppTestRunner supplies the static next, waitFor, signIn and typeDigits helpers these tests
 * depend on.
 */
@RunWith(AppTestRunner.class)
public class AdDetailJobsTest {
    /**
     * Bytes sent as the image/png file part when ads are published with a photo or a video cover.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @Test
    public void imageAdShowsImagesAndCommentsAndItsPushRewardIsClaimedFromTheList() throws Exception {
        // The viewer must exist and be located before the push ad is paid, so that the ad reaches
        // the viewer's district.
        MainActivity main = viewer("13901400601");
        // The price 0.50 is the reward per claim, and it is what the dialog text and the balance
        // check below expect.
        String adId = publishPushAd("13901400602", "Fresh bread d6", "0.50");
        comment("13901400603", adId, "Looks tasty");
        ListView list = currentList(main);
        // The ad was published after the list loaded, so a pull-to-refresh is needed before its
        // row appears.
        pull(list);
        waitForTitle(list, "Fresh bread d6");
        View row = rowOf(list, "Fresh bread d6");
        // The ad carries a photo and ispush=1, so its row shows both the image indicator and the
        // reward badge.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_has_image).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_red_package).getVisibility());

        tapRow(list, "Fresh bread d6");
        // The start intent is kept so that the detail's result can be replayed to main after the
        // back press.
        Intent started = shadowOf(main.getApplication()).peekNextStartedActivity();
        AdDetailActivity detail = AppTestRunner.next(AdDetailActivity.class);
        // Opening the detail claims the reward, and a dialog then reports the amount.
        AppTestRunner.waitFor("the reward dialog", () -> ShadowDialog.getLatestDialog() != null);
        TextView desc = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_desc);
        assertEquals("您有一笔信息费收入钱包0.50元", desc.getText().toString());
        // compareTo ignores scale, so a stored 0.5 and 0.50 both pass. The viewer is a new user,
        // which is why the balance equals exactly one reward.
        assertEquals(0, new BigDecimal("0.50").compareTo(TestServer.get().balance(userId(main))));
        // the body rows (text, image, text, address) and the comment
        ListView rows = (ListView) detail.findViewById(R.id.lv_ad_comments);
        // Comments load asynchronously, so the test waits until a row with that text is past
        // position 0.
        AppTestRunner.waitFor("the comment", () -> commentRow(rows, "Looks tasty") > 0);
        // The pushed content puts an image between "Intro" and "Outro", so item 1 is the first
        // text part and item 2 is the uploaded image, stored under upload/ad/.
        assertEquals("Intro", ((Comment2) rows.getAdapter().getItem(1)).ad_content);
        assertTrue(((Comment2) rows.getAdapter().getItem(2)).image.startsWith("upload/ad/"));

        // tapping the inline image opens the gallery on it
        rows.performItemClick(null, 2, 2);
        // getNextStartedActivity consumes the gallery intent, so later peeks see only newer
        // starts.
        Intent gallery = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(CheckImagesActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives absolute URLs: the server base, "/", then the stored relative path.
        // A single image gives a one-element array.
        assertArrayEquals(new String[]{TestServer.get().getBaseUrl() + "/" + ((Comment2) rows.getAdapter().getItem(2)).image},
                gallery.getStringArrayExtra("images"));
        // The index is passed as a String extra, so "0" means the first image.
        assertEquals("0", gallery.getStringExtra("imageIndex"));

        // closing the screen tells the home page that a reward was claimed; the badge is gone
        detail.onBackPressed();
        // The shadow records the result that onBackPressed set, and this line hands it to main as
        // if the system had delivered it.
        shadowOf(main).receiveResult(started, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The detail reports the claim with MainActivity.REQUEST_AD_DETAIL as its result code, not
        // RESULT_OK.
        assertEquals(MainActivity.REQUEST_AD_DETAIL, shadowOf(detail).getResultCode());
        assertTrue(home(main).getCurrentPage().needRefresh);
        // The row is fetched again because the adapter redraws it after the result. The badge is
        // gone and the counter shows 1, from this test's single opening of the ad.
        row = rowOf(list, "Fresh bread d6");
        assertEquals(View.GONE, row.findViewById(R.id.rl_red_package).getVisibility());
        assertEquals("浏览1次", ((TextView) row.findViewById(R.id.tv_clicks)).getText().toString());
    }

    @Test
    public void rewardIsClaimedWhenOpenedFromANoticeAndAnExpiredOneIsReportedAsExpired() throws Exception {
        MainActivity main = viewer("13901400611");
        String userId = userId(main);
        String noticed = publishPushAd("13901400612", "Hot tea d6", "0.30");
        // StartActivity reads "fromnotice"="todetail" and a message of the form "ad_id|<id>", and
        // routes to the detail for that id.
        Intent notice = new Intent(main, StartActivity.class)
                .putExtra("fromnotice", "todetail").putExtra("message", "ad_id|" + noticed);
        AppLauncher.launch(notice);
        AdDetailActivity detail = AppTestRunner.next(AdDetailActivity.class);
        assertEquals(noticed, detail.getAdId());
        // The claim happens in the background, so the test polls the server balance until it
        // reaches 0.30.
        AppTestRunner.waitFor("the reward", () -> new BigDecimal("0.30").compareTo(TestServer.get().balance(userId)) == 0);

        String expired = publishPushAd("13901400613", "Old tea d6", "0.20");
        // The expiry is set only on the server. The home list still shows the reward badge, and
        // only the detail's claim learns of the expiry.
        TestServer.get().expirePush(expired);
        ListView list = currentList(main);
        pull(list);
        waitForTitle(list, "Old tea d6");
        assertEquals(View.VISIBLE, rowOf(list, "Old tea d6").findViewById(R.id.rl_red_package).getVisibility());
        tapRow(list, "Old tea d6");
        AppTestRunner.next(AdDetailActivity.class);
        AppTestRunner.waitFor("the expiry notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("信息费已超过领取时间(24小时内有效)!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The balance stays at the 0.30 from the first ad, which proves the expired claim credited
        // nothing.
        assertEquals(0, new BigDecimal("0.30").compareTo(TestServer.get().balance(userId)));
    }

    @Test
    public void videoAdPlaysWithItsPosterAndComments() throws Exception {
        MainActivity main = viewer("13901400701");
        J owner = TestServer.get().addUser("13901400702", "123456");
        // Two file parts are sent in this order: the video, 64 zero bytes, then the cover. videot
        // "12" is the length in seconds, which the row formats as "00:12".
        String adId = post("/ad/stickAdFileVideo.do", form(owner, "Cooking show d7", "5")
                .addFormDataPart("content", "Watch me cook").addFormDataPart("videot", "12")
                .addFormDataPart("file", "show.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[64]))
                .addFormDataPart("file", "cover.png", RequestBody.create(MediaType.parse("image/png"), PNG)).build())
                .getAsJsonObject("data").get("ad_id").getAsString();
        comment("13901400703", adId, "Yummy");
        ListView list = currentList(main);
        pull(list);
        waitForTitle(list, "Cooking show d7");
        assertEquals("00:12", ((TextView) rowOf(list, "Cooking show d7").findViewById(R.id.tv_video_time)).getText().toString());

        tapRow(list, "Cooking show d7");
        VideoActivity video = AppTestRunner.next(VideoActivity.class);
        // The server's ad record holds the relative video and poster paths. The player gets base +
        // "/" + video, while the poster extra is passed as the raw stored path.
        J ad = TestServer.get().db.ads.get(adId);
        JZVideoPlayerStandard player = (JZVideoPlayerStandard) video.findViewById(R.id.videoplayer);
        assertEquals(TestServer.get().getBaseUrl() + "/" + ad.s("video"), player.getCurrentUrl());
        assertEquals(ad.s("poster"), video.getIntent().getStringExtra("poster"));
        ListView rows = (ListView) video.findViewById(R.id.lv_ad_comments);
        // findViewById on the list finds the header views drawn inside it, so the title and click
        // counter are read there.
        assertEquals("Cooking show d7", ((TextView) rows.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("浏览1次", ((TextView) rows.findViewById(R.id.tv_clicks)).getText().toString());
        AppTestRunner.waitFor("the comment", () -> commentRow(rows, "Yummy") > 0);
    }

    @Test
    public void commentOnAnAdLikeACommentAndDeleteOnesOwn() throws Exception {
        MainActivity main = viewer("13901400801");
        String adId = publishTextAd("13901400802", "Garden tools d8");
        comment("13901400803", adId, "Nice offer");
        AdDetailActivity detail = openFromHome(main, "Garden tools d8");
        ListView rows = (ListView) detail.findViewById(R.id.lv_ad_comments);
        AppTestRunner.waitFor("the comment", () -> commentRow(rows, "Nice offer") > 0);

        ((TextView) detail.findViewById(R.id.ed_comment)).setText("I want one");
        detail.findViewById(R.id.tv_publish).performClick();
        AppTestRunner.waitFor("my comment", () -> commentRow(rows, "I want one") > 0);
        // The server now holds the other user's comment and the viewer's comment.
        assertEquals(2, Db.comments(adId).size());

        // row() builds a fresh, unattached view through the adapter. Clicks on it still run the
        // listeners the adapter set.
        View other = row(rows, commentRow(rows, "Nice offer"));
        // The remove control of another user's comment is INVISIBLE (so it still takes up space),
        // while the viewer's own is VISIBLE.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.tv_remove).getVisibility());
        other.findViewById(R.id.rl_good).performClick();
        AppTestRunner.waitFor("the like", () -> "1".equals(((TextView) other.findViewById(R.id.tv_goodnumber)).getText().toString()));
        // Likes are recorded as marks keyed "like|<comment id>|<user id>".
        assertTrue(Db.marked("like|" + Db.comments(adId).get(0).s("comment_id") + "|" + userId(main)));

        View mine = row(rows, commentRow(rows, "I want one"));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_remove).getVisibility());
        mine.findViewById(R.id.tv_remove).performClick();
        // The test waits for -1, which means the comment has left the adapter. The server keeps
        // only the other user's comment.
        AppTestRunner.waitFor("my comment gone", () -> commentRow(rows, "I want one") < 0);
        assertEquals(1, Db.comments(adId).size());
    }

    @Test
    public void replyThreadRepliesLikesDeletesAndReportsTheComment() throws Exception {
        MainActivity main = viewer("13901400901");
        String adId = publishTextAd("13901400902", "Sofa for sale d9");
        comment("13901400903", adId, "Is it leather?");
        AdDetailActivity detail = openFromHome(main, "Sofa for sale d9");
        ListView rows = (ListView) detail.findViewById(R.id.lv_ad_comments);
        AppTestRunner.waitFor("the comment", () -> commentRow(rows, "Is it leather?") > 0);
        int p = commentRow(rows, "Is it leather?");
        // Tapping a comment opens its reply thread. The start intent is peeked so that the
        // thread's result can be replayed to the detail later.
        rows.performItemClick(row(rows, p), p, p);
        Intent started = shadowOf(detail).peekNextStartedActivity();
        AdDetailReplysActivity thread = AppTestRunner.next(AdDetailReplysActivity.class);
        ListView replies = (ListView) thread.findViewById(R.id.lv_comment_reply);

        ((TextView) thread.findViewById(R.id.ed_comment)).setText("Yes, real leather");
        thread.findViewById(R.id.tv_publish).performClick();
        AppTestRunner.waitFor("the reply", () -> commentRow(replies, "Yes, real leather") > 0);
        View reply = row(replies, commentRow(replies, "Yes, real leather"));
        reply.findViewById(R.id.rl_good).performClick();
        AppTestRunner.waitFor("the reply's like", () -> "1".equals(((TextView) reply.findViewById(R.id.tv_goodnumber)).getText().toString()));
        // Searching the reply list finds the first attached iv_good, which is the comment's own
        // header rather than the unattached reply view, so this likes the comment itself.
        replies.findViewById(R.id.iv_good).performClick();
        AppTestRunner.waitFor("the comment's like", () -> "1".equals(((TextView) replies.findViewById(R.id.tv_goodnumber)).getText().toString()));
        reply.findViewById(R.id.tv_remove).performClick();
        AppTestRunner.waitFor("the reply gone", () -> commentRow(replies, "Yes, real leather") < 0);

        // report the comment with a preset reason; an empty free-text report is refused
        replies.findViewById(R.id.tv_report).performClick();
        View panel = thread.findViewById(R.id.fragment_report);
        AppTestRunner.waitFor("the report panel", () -> panel.getVisibility() == View.VISIBLE);
        // Submitting with no free text is refused with a toast, and no report is stored.
        panel.findViewById(R.id.tv_submit).performClick();
        assertEquals("内容不可为空", ShadowToast.getTextOfLatestToast());
        // The count before reporting lets the next check look for exactly one new record and read
        // it at index reports.
        int reports = TestServer.get().db.reports.size();
        TextView reason = (TextView) panel.findViewById(R.id.tv_item1);
        // Tapping a preset reason submits at once. The panel hides and the stored reason equals
        // that item's text.
        reason.performClick();
        AppTestRunner.waitFor("the report", () -> panel.getVisibility() == View.GONE);
        assertEquals(reports + 1, TestServer.get().db.reports.size());
        assertEquals(reason.getText().toString(), TestServer.get().db.reports.get(reports).s("reason"));

        // back in the ad, the comment shows its new like
        thread.onBackPressed();
        shadowOf(detail).receiveResult(started, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        // After the replayed result, the detail's copy of the comment shows the like given in the
        // thread.
        assertEquals(1, ((Comment2) rows.getAdapter().getItem(commentRow(rows, "Is it leather?"))).goodnumber);
    }

    @Test
    public void collectAndUncollectTheAdFollowAndUnfollowTheStore() throws Exception {
        MainActivity main = viewer("13901401001");
        String userId = userId(main);
        String adId = publishTextAd("13901401002", "Bakery d10");
        // The store is identified by the ad owner's user id, which is the id the follow mark uses.
        String storeId = TestServer.get().db.ads.get(adId).s("user_id");
        AdDetailActivity detail = openFromHome(main, "Bakery d10");
        TextView collect = (TextView) detail.findViewById(R.id.tv_collect);
        TextView follow = (TextView) detail.findViewById(R.id.tv_concern);

        collect.performClick();
        // Marks are keyed "collect|<ad id>|<user id>". The server mark is confirmed first, then
        // the button's drawable.
        AppTestRunner.waitFor("collected", () -> Db.marked("collect|" + adId + "|" + userId));
        // The shadow drawable remembers its resource id, which is how the collected and
        // uncollected looks are told apart.
        AppTestRunner.waitFor("the collected mark", () -> R.drawable.collect_selected == shadowOf(collect.getBackground()).getCreatedFromResId());
        collect.performClick();
        AppTestRunner.waitFor("uncollected", () -> R.drawable.collect_normal == shadowOf(collect.getBackground()).getCreatedFromResId());
        assertFalse(Db.marked("collect|" + adId + "|" + userId));

        follow.performClick();
        // The follow button text switches between the followed and unfollowed labels, while the
        // mark "follow|<store id>|<user id>" appears and goes away.
        AppTestRunner.waitFor("followed", () -> "已关注".equals(follow.getText().toString()));
        assertTrue(Db.marked("follow|" + storeId + "|" + userId));
        follow.performClick();
        AppTestRunner.waitFor("unfollowed", () -> "关注".equals(follow.getText().toString()));
        assertFalse(Db.marked("follow|" + storeId + "|" + userId));
    }

    @Test
    public void signingUpCountsTheUserOnceAndTheHomeListLearnsIt() throws Exception {
        MainActivity main = viewer("13901401101");
        String adId = publishTextAd("13901401102", "Yoga class d11");
        AdDetailActivity detail = openFromHome(main, "Yoga class d11");
        ListView rows = (ListView) detail.findViewById(R.id.lv_ad_comments);
        // Row 2 of the detail is the item that carries intent_number and the sign-up button; row 1
        // holds the text.
        int signRow = 2;
        assertEquals("0", ((Comment2) rows.getAdapter().getItem(signRow)).intent_number);

        // The first attempt succeeds and the second is answered with the "already signed up"
        // toast, so the count must stay at 1.
        for (int attempt = 0; attempt < 2; attempt++) {
            row(rows, signRow).findViewById(R.id.tv_sign_up).performClick();
            // The confirmation is a support-library AlertDialog, and its positive button sends the
            // sign-up.
            android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String expected = attempt == 0 ? "报名成功" : "您已报名";
            AppTestRunner.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals("1", ((Comment2) rows.getAdapter().getItem(signRow)).intent_number);
        assertEquals("目前有1人报名", ((TextView) row(rows, signRow).findViewById(R.id.tv_intent_number)).getText().toString());
        // The server stores intent_number as a number, so it is compared with the int 1.
        assertEquals(1, TestServer.get().db.ads.get(adId).get("intent_number"));

        detail.onBackPressed();
        // Replaying the detail's result lets the home list copy the new sign-up count into its own
        // AdResult.Ad item.
        shadowOf(main).receiveResult(startedDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        ListView list = currentList(main);
        assertEquals(Integer.valueOf(1), ((AdResult.Ad) list.getAdapter().getItem(positionOf(list, "Yoga class d11"))).intent_number);
    }

    @Test
    public void anAdDeletedMeanwhileShowsItsPanelAndLeavesTheHomeList() throws Exception {
        MainActivity main = viewer("13901401201");
        String adId = publishTextAd("13901401202", "Gone soon d12");
        J owner = TestServer.get().db.users.get(TestServer.get().db.ads.get(adId).s("user_id"));
        ListView list = currentList(main);
        pull(list);
        waitForTitle(list, "Gone soon d12");
        // The owner deletes the ad after the list already shows it, so the tap opens an ad the
        // server no longer has.
        post("/ad/deleteAd.do", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", owner.s("user_id")).addFormDataPart("token", owner.s("token"))
                .addFormDataPart("ad_id", adId).build());
        AdDetailActivity detail = openFromHome(main, "Gone soon d12");
        // The detail shows its no-data panel in place of the ad.
        AppTestRunner.waitFor("the deleted panel", () -> detail.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
        detail.onBackPressed();
        shadowOf(main).receiveResult(startedDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // After the replayed result the home list drops the deleted ad.
        assertFalse(titles(list).contains("Gone soon d12"));
    }

    @Test
    public void sharingToWeChatFromBothAdScreensReportsThatWeChatIsMissing() throws Exception {
        MainActivity main = viewer("13901401301");
        publishTextAd("13901401302", "Share me d13");
        AdDetailActivity detail = openFromHome(main, "Share me d13");
        detail.findViewById(R.id.rl_share).performClick();
        View sheet = detail.findViewById(R.id.fl_share_method);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        sheet.findViewById(R.id.iv_weixin).performClick();
        // No client app is installed under Robolectric, so both share icons answer with the
        // not-installed toast.
        assertEquals("请检查当前设备是否安装了微信客户端", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.iv_friends).performClick();
        // shownToastCount accumulates over the whole test: 2 here, and 3 after the video screen's
        // icon.
        assertEquals(2, ShadowToast.shownToastCount());

        J owner = TestServer.get().addUser("13901401303", "123456");
        // A video ad with only the video file and no cover.
        post("/ad/stickAdFileVideo.do", form(owner, "Share my video d13", "5").addFormDataPart("content", "clip")
                .addFormDataPart("file", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[64])).build());
        ListView list = currentList(main);
        pull(list);
        waitForTitle(list, "Share my video d13");
        tapRow(list, "Share my video d13");
        VideoActivity video = AppTestRunner.next(VideoActivity.class);
        video.findViewById(R.id.tv_share).performClick();
        View videoSheet = video.findViewById(R.id.fl_share_method);
        assertEquals(View.VISIBLE, videoSheet.getVisibility());
        videoSheet.findViewById(R.id.iv_weixin).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("请检查当前设备是否安装了微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAddressOpensTheMapChoiceAndALinkInTheTextOpensTheWebPage() throws Exception {
        // Registering this package with the shadow package manager makes the map sheet show its
        // installed-app row.
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(amap);
        MainActivity main = viewer("13901401401");
        J owner = TestServer.get().addUser("13901401402", "123456");
        String page = TestServer.get().getBaseUrl() + "/mobile/shareAd.do?ad_id=1";
        String secure = page.replace("http:", "https:");
        // The content embeds the same page as an http link and as an https link. The storeLon and
        // storeLat values reappear in the route intents below.
        post("/ad/stickAd.do", form(owner, "Noodle bar d14", "5").addFormDataPart("content", "Menu at " + page + " or " + secure)
                .addFormDataPart("address", "东城区三号").addFormDataPart("storeLon", "116.41")
                .addFormDataPart("storeLat", "39.92").build());
        AdDetailActivity detail = openFromHome(main, "Noodle bar d14");
        ListView rows = (ListView) detail.findViewById(R.id.lv_ad_comments);

        // the link in the text
        TextView text = (TextView) row(rows, 1).findViewById(R.id.tv_ad_text);
        // The text is linkified, and span 0 belongs to the first link, the http page.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        WebLinkActivity web = AppTestRunner.next(WebLinkActivity.class);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.wv_web_link)).getLastLoadedUrl());
        // an https link opens the same way (a tap takes the first span at its place)
        int at = text.getText().toString().indexOf(secure);
        ((Spanned) text.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(text);
        web = AppTestRunner.next(WebLinkActivity.class);
        assertEquals(secure, shadowOf((WebView) web.findViewById(R.id.wv_web_link)).getLastLoadedUrl());

        // the address row opens the map choice: the installed map app, or the built-in route
        row(rows, 2).findViewById(R.id.rl_address).performClick();
        View sheet = detail.findViewById(R.id.fl_map_select);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.rl_amap).getVisibility());
        sheet.findViewById(R.id.rl_amap).performClick();
        Intent route = shadowOf(main.getApplication()).getNextStartedActivity();
        assertTrue(route.getDataString(), route.getDataString().startsWith("androidamap://route?"));
        // The installed map app's route URI carries the destination latitude taken from storeLat.
        assertTrue(route.getDataString(), route.getDataString().contains("&dlat=39.92&"));
        sheet.findViewById(R.id.rl_my_navi).performClick();
        // The built-in route starts its activity later, so the test polls for it.
        AppTestRunner.waitFor("the route", () -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        // Only the first 20 characters, "geo:" through the start of the query value, are compared,
        // so the label after the coordinates is not checked.
        assertEquals("geo:39.92,116.41?q=39.92,116.41(%E7%9B%AE%E7%9A%84%E5%9C%B0)".substring(0, 20),
                shadowOf(main.getApplication()).getNextStartedActivity().getDataString().substring(0, 20));
    }

    // ---- helpers ----

    /** A signed-in user opens the app; the main screen has sent his position to the server. */
    static MainActivity viewer(String phone) {
        // The password is the same for every test user, and the returned record is the server's
        // live user object.
        J user = TestServer.get().addUser(phone, "123456");
        // the device account from the app's start arrives first; then the user has logged in
        AppTestRunner.waitFor("the device account", () -> !userId(RuntimeEnvironment.getApplication()).isEmpty());
        // Sign-in comes only after the device account is stored.
        AppTestRunner.signIn(user);
        MainActivity main = (MainActivity) AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // The main screen reports the viewer's location to the server, and "district" is set on
        // the user record once that arrives. Push ads reach only users with a district.
        AppTestRunner.waitFor("the viewer's position", () -> {
            synchronized (TestServer.get().db) {
                return user.s("district") != null;
            }
        });
        return main;
    }

    static String userId(Context context) {
        // Reads the signed-in user's id from the app's preferences, returning "" when none is
        // stored yet.
        return SpUtils.getString(context, "userid", "");
    }

    static JsonObject post(String path, MultipartBody body) throws Exception {
        Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + path).post(body).build();
        // try-with-resources closes the response. The body is parsed as a JSON object without
        // checking its status, and callers read data.ad_id from it.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * Another user publishes a push ad with one photo to the district and pays for it, so every
     * user located there (the viewer too) may claim its reward. Returns the ad id.
     */
    static String publishPushAd(String phone, String title, String price) throws Exception {
        // status 2, ispush 1 and number 9999 make a paid push ad, and price is the reward per
        // claim. The province, city and district codes match those of form().
        J owner = TestServer.get().addUser(phone, "123456");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", owner.s("user_id")).addFormDataPart("token", owner.s("token"))
                .addFormDataPart("title", title).addFormDataPart("content", "Intro|ggxm|xggimagedxc|ggxm|Outro")
                .addFormDataPart("tel", "01088886666").addFormDataPart("address", "东城区一号")
                .addFormDataPart("storeLon", "116.41").addFormDataPart("storeLat", "39.92")
                .addFormDataPart("status", "2").addFormDataPart("ispush", "1").addFormDataPart("pushmethod", "0")
                .addFormDataPart("number", "9999").addFormDataPart("price", price)
                .addFormDataPart("type", "5").addFormDataPart("secondtype", "1").addFormDataPart("has_intent_user", "1")
                .addFormDataPart("province", "110000000").addFormDataPart("city", "110100000")
                .addFormDataPart("district", "110101000")
                .addFormDataPart("file", "bread.png", RequestBody.create(MediaType.parse("image/png"), PNG)).build();
        String adId = post("/ad/stickAdFile.do", body).getAsJsonObject("data").get("ad_id").getAsString();
        // Payments succeed only inside this window. The finally block turns them off again even if
        // the call throws, so other payments keep failing by default.
        TestServer.get().setPaymentsSucceed(true);
        try {
            post("/pay/doPayByAliPay.do", new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", owner.s("user_id")).addFormDataPart("token", owner.s("token"))
                    .addFormDataPart("ad_id", adId).build());
        } finally {
            TestServer.get().setPaymentsSucceed(false);
        }
        return adId;
    }

    /**
     * Start intent of the last detail opened by openFromHome, used by tests that replay the
     * detail's result to main. JUnit makes a new instance for each test, so it never carries over
     * between tests.
     */
    private Intent startedDetail;

    /** Taps the ad in the home list (after a refresh) and opens its detail screen. */
    AdDetailActivity openFromHome(MainActivity main, String title) {
        ListView list = currentList(main);
        // The list is refreshed only when the title is missing, which keeps a row that is already
        // shown from being reloaded.
        if (!titles(list).contains(title)) {
            pull(list);
            waitForTitle(list, title);
        }
        tapRow(list, title);
        // The intent is peeked rather than taken, and it is kept in startedDetail.
        startedDetail = shadowOf(main.getApplication()).peekNextStartedActivity();
        return AppTestRunner.next(AdDetailActivity.class);
    }

    /** Another user publishes a free text ad that takes sign-ups. Returns the ad id. */
    static String publishTextAd(String phone, String title) throws Exception {
        J owner = TestServer.get().addUser(phone, "123456");
        // type "5" with has_intent_user "1" gives the ad a sign-up row in the detail.
        return post("/ad/stickAd.do", form(owner, title, "5").addFormDataPart("content", title + " here")
                .addFormDataPart("has_intent_user", "1").addFormDataPart("address", "东城区二号").build())
                .getAsJsonObject("data").get("ad_id").getAsString();
    }

    /** A row of the list as its adapter draws it. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new view on each call, so every call
        // returns a distinct, unattached view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The stand-in's records. */
    static class Db {
        /**
         * Marks are keyed "<kind>|<target id>|<user id>". Presence means the action is on, and an
         * unmark removes the key.
         */
        static boolean marked(String key) {
            synchronized (TestServer.get().db) {
                return TestServer.get().db.marks.containsKey(key);
            }
        }

        /**
         * The lock is held while the map is scanned. The result is a new list in the map's
         * iteration order, and it is empty when the ad has no comments.
         */
        static java.util.List<J> comments(String adId) {
            synchronized (TestServer.get().db) {
                java.util.List<J> out = new java.util.ArrayList<>();
                for (J c : TestServer.get().db.adComments.values()) {
                    if (c.is("ad_id", adId)) {
                        out.add(c);
                    }
                }
                return out;
            }
        }
    }

    /** The fields of a free ad that another user publishes in the district. */
    static MultipartBody.Builder form(J owner, String title, String type) {
        // Fields shared by the free ads: status 1, ispush 0, and the same district codes as the
        // push ad. Callers add content, files and extra fields, then build.
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", owner.s("user_id")).addFormDataPart("token", owner.s("token"))
                .addFormDataPart("title", title).addFormDataPart("status", "1").addFormDataPart("ispush", "0")
                .addFormDataPart("type", type).addFormDataPart("secondtype", "1")
                .addFormDataPart("province", "110000000").addFormDataPart("city", "110100000")
                .addFormDataPart("district", "110101000");
    }

    /** Another user comments on the ad. */
    static void comment(String phone, String adId, String text) throws Exception {
        // Each call adds a new user under the given phone, so tests pass a different phone for
        // every commenter.
        J user = TestServer.get().addUser(phone, "123456");
        post("/ad/publishAdComment.do", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", user.s("user_id")).addFormDataPart("token", user.s("token"))
                .addFormDataPart("ad_id", adId).addFormDataPart("content", text).build());
    }

    /** The list position of the comment with this text, or -1. */
    static int commentRow(ListView rows, String text) {
        // Returns -1 when the adapter is still null or no Comment2 has that exact content. Callers
        // test > 0 because row 0 is not a comment row.
        ListAdapter a = rows.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof Comment2 && text.equals(((Comment2) a.getItem(i)).content)) {
                return i;
            }
        }
        return -1;
    }
}
