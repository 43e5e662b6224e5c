/*
 * Hosts the app's four-tab main screen and the startup work around it. On a fresh start it checks
 * the server for a newer build, builds the tab fragments, follows any notification extras into
 * detail screens, uploads the stored location and registers a push service chosen by device maker.
 * Tab switching, back-press handling and runtime permission results all index the fragments list
 * in the fixed order home, stick, push, me set up in initViews, so that order is state every
 * handler relies on. The update path runs checkAppVersion, then startApkUpdate, downloadApk and
 * installApk; permission results 33 and 44 and activity result 111 re-enter that path.
 * MessageHandler lets messages reach the home fragment through a static handler without holding
 * the activity strongly.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.task.UserSyncHelper;

import bd.c_2;

import be.h_2;

import com.google.gson.Gson;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.igexin.sdk.PushManager;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.AdPushRecord;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.Version;
import com.torsaren.miaoxiaoguanggao.fragment.BaseFragment;
import com.torsaren.miaoxiaoguanggao.fragment.HomeFragment;
import com.torsaren.miaoxiaoguanggao.fragment.MeFragment;
import com.torsaren.miaoxiaoguanggao.fragment.PushAdFragment;
import com.torsaren.miaoxiaoguanggao.fragment.StickAdFragment;
import com.torsaren.miaoxiaoguanggao.service.MyGeTuiService;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.DownloadApkFileUtil;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.StatusBarUtil;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;
import com.xiaomi.mipush.sdk.j_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MultipartBody;


/**
 * Implements View.OnClickListener so the four bottom tab containers share one onClick method, and
 * ComponentCallbacks2 so onTrimMemory receives memory levels.
 */
public class MainActivity extends AppCompatActivity implements ComponentCallbacks2,View.OnClickListener {
    /**
     * Set only in initViews. onBackPressed and the restore branch of onCreate test it for null to
     * tell whether the tabs were built.
     */
    FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    /**
     * Raw list of the four tab fragments in the order home, stick, push, me. This class casts its
     * entries by index 0 to 3, so inserting or reordering entries breaks onClick, onActivityResult
     * and the permission handlers.
     */
    List fragments;
    /**
     * These three lists are filled in the same order as fragments, so index i picks the container,
     * icon and label of tab i.
     */
    List<RelativeLayout> tabLayouts;
    List<ImageView> tabIcons;
    List<TextView> tabTexts;
    /**
     * The home tab label is kept separately because showTopText, showHomeText and onClick rewrite
     * its text.
     */
    private TextView homeTabText;
    /**
     * Index 0 to 3 of the visible tab. onClick compares it to detect a repeat tap on home.
     */
    private int currentTab;
    /**
     * Filled from the checkAppVersion response. startApkUpdate and permission code 33 read apkPath
     * and size from it, so both need that response to have arrived first.
     */
    Version version;
    private OkHttpUtil httpClient;
    /**
     * True for 2000 ms after a first back press. A second press inside that window leaves the
     * screen.
     */
    private boolean exitPending=false;
    /**
     * openAdDetail passes these as request codes to startActivityForResult, and onActivityResult
     * compares them against resultCode.
     */
    public static final int REQUEST_AD_DETAIL=10;  //不是流媒体
    public static final int REQUEST_VIDEO_DETAIL=11; //流媒体
    /**
     * onNewIntent checks this extra. An intent carrying it as true finishes this activity.
     */
    static final String EXTRA_EXIT = "exit";
    public static final String ALARM_INTENT_ACTION = "intent_alarm_xgg";
    /**
     * Static so it can be reached without a MainActivity reference. Each onCreate path that
     * creates it replaces the previous instance.
     */
    public static MessageHandler handler;
    LinearLayout bottomBar;
    private LinearLayout contentContainer;
    /**
     * Measured height of the bottom bar, refreshed on each keyboard-up event.
     */
    int bottomBarHeight;
    Timer exitTimer;
    /**
     * Copied from Build.MANUFACTURER in initPushAndNotifyPrompt before any push init runs.
     * initOppoPush tests it again.
     */
    String manufacturer="";
    /**
     * Sent as the price extra to both detail screens. Nothing in this class assigns it again, so
     * it stays "1".
     */
    private String price="1";


    /**
     * Takes one of three paths. With no saved state it runs the full startup sequence. With saved
     * state and tabs already built, it re-applies fragment visibility from currentTab. With saved
     * state but no tabs, it rebuilds the screen from scratch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState!=null){
            if (fragmentManager!=null){

                handler=new MessageHandler(this);
                super.onCreate(savedInstanceState);

                //客户端自处受重建
                BaseFragment home=(BaseFragment) fragmentManager.findFragmentByTag("home");
                // The tags are the ones initViews assigns, so these lookups return the fragments
                // it added.
                BaseFragment stick=(BaseFragment) fragmentManager.findFragmentByTag("stick");
                BaseFragment push=(BaseFragment) fragmentManager.findFragmentByTag("push");
                BaseFragment my=(BaseFragment) fragmentManager.findFragmentByTag("my");
                // Shows only the fragment for currentTab and keeps the other three hidden, the
                // same visibility that onClick produces.
                switch (currentTab){
                    case 0:
                        fragmentManager.beginTransaction().show(home).hide(stick).hide(push).hide(my).commit();
                        break;
                    case 1:
                        fragmentManager.beginTransaction().show(stick).hide(home).hide(push).hide(my).commit();
                        break;
                    case 2:
                        fragmentManager.beginTransaction().show(push).hide(home).hide(stick).hide(my).commit();
                        break;
                    case 3:
                        fragmentManager.beginTransaction().show(my).hide(home).hide(stick).hide(push).commit();
                        break;
                }
                if (httpClient==null){
                    httpClient=new OkHttpUtil(this);
                }

            }else {
                // Passing null instead of the saved bundle stops the support FragmentManager from
                // restoring the old fragments. initViews can then add four fresh ones without
                // duplicates under the same tags.
                super.onCreate(null);

                StatusBarUtil.fixStatusBarMain(this,getResources().getColor(R.color.xgg_base_color));
                setContentView(R.layout.activity_main);
                //不是自处受重建
                initViews();
                initKeyboardListener();

                if (httpClient==null){
                    httpClient=new OkHttpUtil(this);
                }
            }

        }else {
            //正常情况
            handler=new MessageHandler(this);
            // The status bar gets the base color, matching the home tab that initViews selects
            // first.
            StatusBarUtil.fixStatusBarMain(this,getResources().getColor(R.color.xgg_base_color));
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            if (httpClient==null){
                httpClient=new OkHttpUtil(this);
            }
            // The check is asynchronous, so the update dialog may appear after the steps below
            // have finished.
            checkAppVersion();

            initViews();//初始化Main所需的所有视图
            initKeyboardListener();//监视键盘事件给底层bar加output
            handleNoticeIntent();//消息跳转


            // uploadUserLocation returns at once when no user id is stored.
            uploadUserLocation();//向服务器发送最新的位置信息

            // Chooses a push vendor from the device maker and may show the notification-permission
            // dialog once.
            initPushAndNotifyPrompt();

            // Both memory callbacks are invoked directly here. onLowMemory logs and calls
            // System.gc, and onTrimMemory with TRIM_MEMORY_RUNNING_CRITICAL only logs.
            onLowMemory();
            onTrimMemory(TRIM_MEMORY_RUNNING_CRITICAL);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // main_activity_status is false from onStart until onDestroy writes true, so the stored
        // flag reports whether this screen has been torn down.
        SpUtils.setBoolean(MainActivity.this,"main_activity_status",false);
        Log.i("main_activity_status","onstart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("main_activity_status","onstop");
    }

    /**
     * First registers one push service by device maker. It then decides whether to offer a dialog
     * that sends the user to the system notification settings.
     */
    private void initPushAndNotifyPrompt() {

        manufacturer= Build.MANUFACTURER;
        Log.i("manufacturer",manufacturer);

        // Matching is exact and case-sensitive on Build.MANUFACTURER. Xiaomi, HUAWEI and OPPO each
        // get their own SDK, while vivo, Meizu and every other maker fall through to Getui. Only
        // the Xiaomi and OPPO branches store a one-letter marker under the manufacturer
        // preference.
        if (manufacturer.equals("Xiaomi")){
            SpUtils.setString(getApplicationContext(),"manufacturer","m");
            initXiaomiPush();
        }else if (manufacturer.equals("HUAWEI")){

            initHuaweiPush();
        }else if (manufacturer.equals("vivo")){
            initGetuiPush();
        }else if (manufacturer.equals("OPPO")){
            SpUtils.setString(getApplicationContext(),"manufacturer","o");
            initOppoPush();
        }else if (manufacturer.equals("Meizu")){
            initGetuiPush();
        }else {
            initGetuiPush();
        }
        // XMPP_USERNAME is the key the OPPO callback writes. An empty value suppresses the prompt.
        String xmppUsername=getSharedPreferences("client_preferences",MODE_PRIVATE).getString("XMPP_USERNAME","");
        boolean alreadynotice=SpUtils.getBoolean(getApplicationContext(),"already_notice",false);

        // The prompt needs all three conditions: not shown before, a stored XMPP_USERNAME, and
        // notifications disabled. If notifications are already on, already_notice stays false, so
        // the check repeats on later starts.
        if (!alreadynotice&&!xmppUsername.equals("")){
            if (!CommonUtils.canPushNotice(getApplicationContext())){
                //通知提示
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("开启通知提示");
                builder.setMessage("系统检测到未开启通知是否现在开启？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        openNotificationSettings();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                // getButton returns null until the dialog is shown, so the positive button is
                // recoloured only after show().
                AlertDialog dialog=builder.create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLUE);
                // Set as soon as the dialog appears, whichever button is then pressed, so this
                // method will not offer it again while the flag stays true.
                SpUtils.setBoolean(getApplicationContext(),"already_notice",true);
            }
        }



    }
    /**
     * Called from initPushAndNotifyPrompt only when the maker string is exactly Xiaomi, right
     * after the marker m is stored.
     */
    public void initXiaomiPush() {
        //小米推送
        j_2.a(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
    }

    /**
     * Connects to HMS and asks for a push token. Both handlers only log their integer result code
     * under the same tag.
     */
    public void initHuaweiPush() {
        //华为推送
        HMSAgent.connect(this, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                Log.i("HMS connect end:", rst + "");
            }

        });

        HMSAgent.Push.getToken(new GetTokenHandler() {
            @Override
            public void onResult(int rtnCode) {
                Log.i("HMS connect end:", rtnCode + "");

            }
        });
    }

    public void initVivoPush() {
    }

    /**
     * Re-checks the maker, so a call on a non-OPPO device does nothing. When a_2.a(this) returns
     * false, it falls back to Getui.
     */
    public void initOppoPush() {
        if (manufacturer.equals("OPPO")){
            if (com.coloros.mcssdk.a_2.a(this)){
                // Only the (int, String) overload of this callback acts. It stores the received
                // string as XMPP_USERNAME in client_preferences, the same key
                // initPushAndNotifyPrompt reads, then calls UserSyncHelper.initUser. The other
                // overloads are left empty.
                com.coloros.mcssdk.a_2.c().a(this, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET", new c_2() {
                    @Override
                    public void a(int code, String s) {
                        Log.i("oppo_id_state",code+"");
                        Log.i("oppo_id",s);
                        SharedPreferences.Editor editor=getSharedPreferences("client_preferences",MODE_PRIVATE).edit();
                        editor.putString("XMPP_USERNAME",s);
                        // commit writes synchronously, so the value is on disk before
                        // UserSyncHelper.initUser runs.
                        editor.commit();
                        UserSyncHelper.initUser(MainActivity.this);
                    }

                    @Override
                    public void a(int i) {

                    }

                    @Override
                    public void b(int i, String s) {

                    }

                    @Override
                    public void a(int i, int i1) {

                    }

                    @Override
                    public void b(int i, int i1) {

                    }

                    @Override
                    public void a(int i, List<h_2> list) {

                    }

                    @Override
                    public void b(int i, List<h_2> list) {

                    }

                    @Override
                    public void c(int i, List<h_2> list) {

                    }

                    @Override
                    public void d(int i, List<h_2> list) {

                    }

                    @Override
                    public void e(int i, List<h_2> list) {

                    }

                    @Override
                    public void f(int i, List<h_2> list) {

                    }

                    @Override
                    public void g(int i, List<h_2> list) {

                    }

                    @Override
                    public void h(int i, List<h_2> list) {

                    }

                    @Override
                    public void i(int i, List<h_2> list) {

                    }
                });
            }else {
                Log.i("oppo","不支持oppo推送");
                initGetuiPush();
            }
        }
    }

    /**
     * Starts Getui with the application context and routes its messages to MyGeTuiService. It
     * serves every maker without its own branch, and OPPO devices whose SDK check fails.
     */
    public void initGetuiPush() {
        Log.i("init","初始化服务");
        //个推
        PushManager.getInstance().initialize(getApplicationContext(),null);
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), MyGeTuiService.class);
    }

    /**
     * Picks the settings screen by API level. 26 and above opens the app's notification page with
     * EXTRA_APP_PACKAGE. 21 to 25 opens the same action with app_package and app_uid extras. Older
     * versions fall back to the app details page addressed by a package: URI.
     */
    private void openNotificationSettings() {
        Intent intent=new Intent();
        if (Build.VERSION.SDK_INT>=26){
            //8.0及以后版本
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());
        }else if (Build.VERSION.SDK_INT>=21){
            //5.0以后版本
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid",getApplicationInfo().uid);
        }else {
            //5.0以下版本
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri=Uri.fromParts("package",getPackageName(),null);
            intent.setData(uri);
        }
        // NEW_TASK is set so the settings screen opens in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Runs when an intent is delivered to this existing instance. Only the exit extra is acted on.
     * Notice extras in a new intent are not followed, because handleNoticeIntent reads getIntent
     * only from onCreate, and getIntent is not replaced here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getBooleanExtra(EXTRA_EXIT,false)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager!=null){

            StickAdFragment stickAdFragment = (StickAdFragment) fragmentManager.findFragmentByTag("stick");
            PushAdFragment pushAdFragment = (PushAdFragment) fragmentManager.findFragmentByTag("push");
            // An open media panel in the stick tab is closed first and consumes the press, then
            // the push tab's. Only when neither is open does the exit logic run.
            if (stickAdFragment.mediaPanelVisible){
                stickAdFragment.hideMediaPanel();
                stickAdFragment.hideMask();
                return;
            }

            if (pushAdFragment.mediaPanelShown){
                pushAdFragment.hideMediaPanel();
                pushAdFragment.hideBackground();
                return;
            }

            // On the second press the forms in both ad fragments are cleared before leaving. Once
            // the tabs exist, control does not reach the branch below.
            if (exitPending){
                stickAdFragment.resetForm();
                pushAdFragment.resetForm();
                super.onBackPressed();
                return;
            }

        }

        // The timer is created once and reused for each two-second window.
        if (exitTimer==null){
            exitTimer=new Timer();
        }

        // A press that finds exitPending true leaves and stops the timer. Otherwise it shows the
        // hint and opens a new window.
        if(exitPending){
            super.onBackPressed();
            exitTimer.cancel();
        }else {
            Toast toast=Toast.makeText(getApplicationContext(),"再按一次退出",Toast.LENGTH_SHORT);
            toast.show();
            exitPending=true;
            // Clears the flag 2000 ms later on the timer's thread. A second press after that
            // starts a new window instead of exiting.
            exitTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending=false;
                }
            },2000);
        }
    }

    /**
     * Only logs and requests a collection. System.gc is a hint the runtime may ignore.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.i("mainactivity","内存太低了gc");
        System.gc();
    }

    /**
     * Passes every level to the superclass. TRIM_MEMORY_RUNNING_CRITICAL is only logged, and no
     * caches are released.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.i("mainactivity",level+"");
        super.onTrimMemory(level);
        if (level==TRIM_MEMORY_RUNNING_CRITICAL){
            Log.i("mainactivity","在此处释放内存");
        }
    }

    /**
     * Writes main_activity_status true before super.onDestroy, then drops the view references and
     * empties the tab lists.
     */
    @Override
    protected void onDestroy() {
        SpUtils.setBoolean(MainActivity.this,"main_activity_status",true);
        super.onDestroy();
        Log.i("main_activity_status","onDestroy");
        if (bottomBar!=null){
            bottomBar=null;
        }
        if (contentContainer!=null){
            contentContainer=null;
        }
        if (tabLayouts!=null){
            tabLayouts.clear();
            tabLayouts=null;
        }
        if (tabIcons!=null){
            tabIcons.clear();
            tabIcons=null;
        }
        if (tabTexts!=null){
            tabTexts.clear();
            tabTexts=null;
        }
        if (tabLayouts!=null){
            tabLayouts.clear();
            tabLayouts=null;
        }
    }



    /**
     * Returns null before initViews has run and after onDestroy.
     */
    public LinearLayout getBottomBar() {
        return bottomBar;
    }

    /**
     * Null until initViews runs.
     */
    public FragmentManager getTabFragmentManager() {
        return fragmentManager;
    }

    /**
     * Looks up the four tab containers, icons and labels and registers this activity as their
     * click listener. It then adds all four fragments in one transaction, with home shown and the
     * rest hidden. Keeping all four added and only toggling visibility preserves each fragment's
     * state across tab switches.
     */
    public void initViews(){

        StatusBarUtil.getStatusBarHeight(getApplicationContext());



        bottomBar=(LinearLayout)findViewById(R.id.ll_rb);
        contentContainer=(LinearLayout)findViewById(R.id.ll_container);

        tabLayouts=new ArrayList<>();
        tabTexts=new ArrayList<>();
        tabIcons=new ArrayList<>();
        homeTabText=(TextView)findViewById(R.id.btn_home);
        TextView stickTabText=(TextView)findViewById(R.id.btn_stickad);
        TextView pushTabText=(TextView)findViewById(R.id.btn_pushad);
        TextView myTabText=(TextView)findViewById(R.id.btn_me);

        RelativeLayout homeTab=(RelativeLayout)findViewById(R.id.rl_home);
        RelativeLayout stickTab=(RelativeLayout)findViewById(R.id.rl_stickad);
        RelativeLayout pushTab=(RelativeLayout)findViewById(R.id.rl_pushad);
        RelativeLayout myTab=(RelativeLayout)findViewById(R.id.rl_me);

        ImageView homeIcon=(ImageView)findViewById(R.id.iv_home);
        ImageView stickIcon=(ImageView)findViewById(R.id.iv_stickad);
        ImageView pushIcon=(ImageView)findViewById(R.id.iv_pushad);
        ImageView myIcon=(ImageView)findViewById(R.id.iv_me);

        homeTab.setOnClickListener(this);
        stickTab.setOnClickListener(this);
        pushTab.setOnClickListener(this);
        myTab.setOnClickListener(this);

        tabLayouts.add(homeTab);
        tabLayouts.add(stickTab);
        tabLayouts.add(pushTab);
        tabLayouts.add(myTab);

        tabTexts.add(homeTabText);
        tabTexts.add(stickTabText);
        tabTexts.add(pushTabText);
        tabTexts.add(myTabText);

        tabIcons.add(homeIcon);
        tabIcons.add(stickIcon);
        tabIcons.add(pushIcon);
        tabIcons.add(myIcon);

        // Home starts selected: its icon gets the selected state and its label the selector color,
        // matching currentTab 0 set below.
        tabIcons.get(0).setSelected(true);
        tabTexts.get(0).setTextColor(getResources().getColor(R.color.btn_selector));


        fragmentManager=getSupportFragmentManager();
        transaction=fragmentManager.beginTransaction();

        fragments=new ArrayList();
        HomeFragment homeFragment=new HomeFragment();
        StickAdFragment stickAdFragment=new StickAdFragment();
        PushAdFragment pushAdFragment=new PushAdFragment();
        MeFragment meFragment=new MeFragment();

        fragments.add(homeFragment);
        fragments.add(stickAdFragment);
        fragments.add(pushAdFragment);
        fragments.add(meFragment);

        // All four fragments share the ll_content container. onBackPressed, the restore path in
        // onCreate and MessageHandler find them again by these tags.
        transaction.add(R.id.ll_content,homeFragment,"home");
        transaction.add(R.id.ll_content,stickAdFragment,"stick");
        transaction.add(R.id.ll_content,pushAdFragment,"push");
        transaction.add(R.id.ll_content,meFragment,"my");

        transaction.hide(stickAdFragment);
        transaction.hide(pushAdFragment);
        transaction.hide(meFragment);

        transaction.show(homeFragment);

        currentTab=0;
        // One commit applies the adds and visibility changes together. The commit is asynchronous,
        // so the fragments are not yet attached when this method returns.
        transaction.commit();


    }

    /**
     * Each case walks all four indices, showing and highlighting the tapped tab and hiding and
     * greying the rest, inside one transaction committed at the end. The status bar takes the base
     * color for home and me, and colorPrimary for the two ad tabs.
     */
    @Override
    public void onClick(View view) {
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        switch (view.getId()){
            case R.id.rl_home:

                for (int i=0;i<tabLayouts.size();i++){
                    if (i==0){
                        // currentTab is still the previous tab at this point. If home was already
                        // showing, the tap refreshes its current page and resets the label from 置顶
                        // back to 首页.
                        StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.xgg_base_color));
                        //自动刷新首页
                        if (currentTab==0){
                            ((HomeFragment)fragments.get(i)).refreshCurrentPage();
                            homeTabText.setText("首页");
                        }
                        // textsizechange is a one-shot flag. When it is set, the home pages are
                        // reset and the flag is cleared, so the reset happens once per change.
                        Boolean textsizechange=SpUtils.getBoolean(getApplicationContext(),"textsizechange",false);
                        if (textsizechange){
                            ((HomeFragment) fragments.get(i)).resetPageStates();
                            SpUtils.setBoolean(getApplicationContext(),"textsizechange",false);
                        }
                        transaction.show((BaseFragment) fragments.get(i));
                        currentTab=0;
                        tabIcons.get(i).setSelected(true);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_selector));
                    }else {
                        transaction.hide((BaseFragment) fragments.get(i));
                        tabIcons.get(i).setSelected(false);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_nomal));
                    }
                }

                break;
            case R.id.rl_stickad:
                for (int i=0;i<tabLayouts.size();i++){
                    if (i==1){
                        StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.colorPrimary));
                        transaction.show((BaseFragment) fragments.get(i));
                        currentTab=1;
                        tabIcons.get(i).setSelected(true);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_selector));
                        // Leaving home restores the home label, undoing any showTopText.
                        homeTabText.setText("首页");
                    }else {
                        transaction.hide((BaseFragment) fragments.get(i));
                        tabIcons.get(i).setSelected(false);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_nomal));
                    }
                }
                break;
            case R.id.rl_pushad:

                for (int i=0;i<tabLayouts.size();i++){
                    if (i==2){
                        StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.colorPrimary));
                        transaction.show((BaseFragment) fragments.get(i));
                        currentTab=2;
                        tabIcons.get(i).setSelected(true);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_selector));
                        homeTabText.setText("首页");
                    }else {
                        transaction.hide((BaseFragment) fragments.get(i));
                        tabIcons.get(i).setSelected(false);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_nomal));
                    }
                }
                break;
            case R.id.rl_me:
                for (int i=0;i<tabLayouts.size();i++){
                    if (i==3){
                        StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.xgg_base_color));
                        transaction.show((BaseFragment) fragments.get(i));
                        currentTab=3;
                        tabIcons.get(i).setSelected(true);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_selector));
                        homeTabText.setText("首页");
                    }else {
                        transaction.hide((BaseFragment) fragments.get(i));
                        tabIcons.get(i).setSelected(false);
                        tabTexts.get(i).setTextColor(getResources().getColor(R.color.btn_nomal));
                    }
                }
                break;
        }

        // If the view id matches none of the four cases, an empty transaction is committed.
        transaction.commit();

    }



    /**
     * Registers a keyboard callback on the content container that hides the bottom bar while the
     * soft keyboard is up and restores it when the keyboard goes down.
     */
    public void initKeyboardListener(){
        new CommonUtils().initKeyboardListener(contentContainer, this, new CommonUtils.KeyboardCallBack() {
            @Override
            public void up() {
                // measure(0,0) uses UNSPECIFIED specs, which give the bar's natural height. A top
                // padding of minus that height, for example -150 for a 150 px bar, pushes its
                // content up out of view while the keyboard is open.
                bottomBar.measure(0,0);
                bottomBarHeight=bottomBar.getMeasuredHeight();
                bottomBar.setPadding(0,-bottomBarHeight,0,0);
            }

            @Override
            public void down() {
                // Zero padding restores the bar when the keyboard closes.
                bottomBar.setPadding(0,0,0,0);
            }
        });
    }

    /**
     * These two swap the home tab label. onClick puts 首页 back when another tab is tapped or home
     * is tapped again.
     */
    public void showTopText(){
        homeTabText.setText("置顶");
    }
    public void showHomeText(){
        homeTabText.setText("首页");
    }

    public void resetTopText() {
    }

    /**
     * Acts only when the launching intent has fromnotice equal to todetail. It then expects a
     * message extra of the form key|value and routes on the key.
     */
    public void handleNoticeIntent(){
        Intent intent=getIntent();
        if (intent.getStringExtra("fromnotice")!=null){
            if (intent.getStringExtra("fromnotice").equals("todetail")){
                //处理跳转到详情
                String string=intent.getStringExtra("message");
                // The backslashes are needed because split takes a regex in which a bare pipe
                // means alternation. For example, ad_id|123 loads ad 123 in mode 0 and
                // auditFailure|123 loads it in mode 1. pushfinished|7 loads push record 7, and
                // offline opens login without needing a second part.
                String []arrays=string.split("\\|");
                if (arrays[0].equals("ad_id")){
                    loadAdDetail(arrays[1],"0");
                }else if (arrays[0].equals("pushfinished")){
                    loadPushRecord(arrays[1]);
                }else if (arrays[0].equals("offline")){
                    //登陆界面
                    openLoginActivity();
                }else if (arrays[0].equals("auditFailure")){
                    loadAdDetail(arrays[1],"1");
                }

            }
        }
    }

    /**
     * Fetches the ad by id with a GET and hands the raw JSON to openAdDetail for mode 0 or
     * openRefuseAd for mode 1. Any other mode only logs the data.
     */
    public void loadAdDetail(String adID,final String mode){

        if (httpClient==null){
            httpClient=new OkHttpUtil(this);
        }
        String url= ConstantValue.serverUrl+"/ad/getAdById.do?id="+adID;

        httpClient.get(url,new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                // Request errors are only logged, and the user sees nothing.
                Log.i("error",msg);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
                if (mode.equals("0"))
                    openAdDetail(MainActivity.this,data);
                else if (mode.equals("1"))
                    openRefuseAd(MainActivity.this,data);
            }
        });
    }

    /**
     * Parses the JSON into AdDetail and copies its fields into extras for a detail screen.
     * mediatype 1 selects VideoActivity with REQUEST_VIDEO_DETAIL, and any other value selects
     * AdDetailActivity with REQUEST_AD_DETAIL. The screen is started for a result on the given
     * activity, so the result comes back to that activity's onActivityResult.
     */
    public void openAdDetail(Activity context,String data){

        Gson gson=new Gson();
        AdDetail adDetail=gson.fromJson(data,AdDetail.class);
        // A status of 0 stops here without opening anything.
        if (adDetail.status==0){
            return;
        }

        String adId=adDetail.data.ad_id;
        String ownerID=adDetail.data.user_id;
        String nickname=adDetail.data.nickname;
        String title=adDetail.data.title;
        String content=adDetail.data.content;
        String photos=adDetail.data.photos;
        String imageWhs=adDetail.data.imagewhs;
        String videoSize=adDetail.data.videoSize;
        String pullTime=adDetail.data.pull_time;
        String address=adDetail.data.address;
        String telNumber=adDetail.data.tel;
        String storeLon=adDetail.data.storeLon;
        String storeLat=adDetail.data.storeLat;
        int commentNumber=adDetail.data.comment_number;
        int mediaType=adDetail.data.mediatype;
        String has_intent_user = adDetail.data.has_intent_user;

        if (mediaType==1){
            Integer videoWidth=adDetail.data.videow;
            Integer videoHeight=adDetail.data.videoh;
            String video=adDetail.data.video;
            String videoUrl=adDetail.data.video;
            String poster=adDetail.data.poster;

            Intent intent=new Intent(context,VideoActivity.class);
            intent.putExtra("ad_id",adId);
            intent.putExtra("fromnotice","todetail");
            intent.putExtra("price",price);
            intent.putExtra("ad_own_user_id",ownerID);
            intent.putExtra("nickname",nickname);
            intent.putExtra("comment_number",commentNumber);
            intent.putExtra("videow",videoWidth);
            intent.putExtra("videoh",videoHeight);
            // videot and video carry the same value from data.video.
            intent.putExtra("videot",video);
            intent.putExtra("video",videoUrl);
            intent.putExtra("poster",poster);
            intent.putExtra("title",title);
            intent.putExtra("content",content);
            intent.putExtra("videoSize",videoSize);

            intent.putExtra("pull_time",pullTime);
            intent.putExtra("address",address);
            intent.putExtra("telNumber",telNumber);
            intent.putExtra("storeLon",storeLon);
            intent.putExtra("storeLat",storeLat);
            intent.putExtra("has_intent_user", has_intent_user);

            context.startActivityForResult(intent,REQUEST_VIDEO_DETAIL);

        }else {
            // Image ads pass photos and imagewhs instead of the video fields.
            Intent intent=new Intent(context,AdDetailActivity.class);
            intent.putExtra("ad_id",adId);
            intent.putExtra("fromnotice","todetail");
            intent.putExtra("ad_own_user_id",ownerID);
            intent.putExtra("nickname",nickname);
            intent.putExtra("comment_number",commentNumber);
            intent.putExtra("price",price);
            intent.putExtra("title",title);
            intent.putExtra("content",content);
            intent.putExtra("photos",photos);
            intent.putExtra("imagewhs",imageWhs);

            intent.putExtra("pull_time",pullTime);
            intent.putExtra("address",address);
            intent.putExtra("telNumber",telNumber);
            intent.putExtra("storeLon",storeLon);
            intent.putExtra("storeLat",storeLat);
            intent.putExtra("has_intent_user", has_intent_user);

            context.startActivityForResult(intent,REQUEST_AD_DETAIL);



        }
    }

    /**
     * Handles auditFailure notices by opening RefuseAdActivity with the title, the refuse_desc
     * text and the ad id, marked with is_push 1. Returns silently if the JSON parses to null or
     * has no data. NEW_TASK lets the start work from a non-activity context.
     */
    public void openRefuseAd(Context context, String data){
        Gson gson=new Gson();
        AdDetail adDetail=gson.fromJson(data,AdDetail.class);
        if (adDetail==null||adDetail.data==null){
            return;
        }
        Intent intent=new Intent(context,RefuseAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title",adDetail.data.title);
        intent.putExtra("refuse_desc",adDetail.data.refuse_desc);
        intent.putExtra("ad_id",adDetail.data.ad_id);
        intent.putExtra("is_push",1);
        context.startActivity(intent);
    }

    /**
     * GETs the push record by id and passes the JSON to openBackMoneyNotice. Failures are only
     * logged.
     */
    public void loadPushRecord(String pushRecordID){
        if (httpClient==null){
            httpClient=new OkHttpUtil(this);
        }
        String url= ConstantValue.serverUrl+"/acceptpush/getAdPushRecord.do?record_id="+pushRecordID;
        httpClient.get(url,new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Log.i("error",msg);
            }

            @Override
            public void onSuccessData(String data) {
                openBackMoneyNotice(MainActivity.this,data);
            }
        });
    }

    /**
     * Parses AdPushRecord and forwards ad_title, back_money, both timestamps, and the not_accept
     * and total_number counts to BackMoneyNoticeActivity. The context parameter is used only to
     * build the Intent; this activity itself starts it.
     */
    public void openBackMoneyNotice(Context context,String data){
        Gson gson=new Gson();
        AdPushRecord pushRecord=gson.fromJson(data,AdPushRecord.class);
        if (pushRecord==null||pushRecord.data==null){
            return;
        }

        String ad_title=pushRecord.data.ad_title;
        String back_money=pushRecord.data.back_money;
        String created_time=pushRecord.data.created_time;
        String finished_time=pushRecord.data.finished_time;
        int not_accept=pushRecord.data.not_accept;
        int total_number=pushRecord.data.total_number;

        Intent intent=new Intent(context,BackMoneyNoticeActivity.class);
        intent.putExtra("title",ad_title);
        intent.putExtra("back_money",back_money);
        intent.putExtra("created_time",created_time);
        intent.putExtra("finished_time",finished_time);
        intent.putExtra("not_accept",not_accept);
        intent.putExtra("total_number",total_number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Opens LoginActivity in a new task without waiting for a result.
     */
    public void openLoginActivity(){
        Intent loginIntent=new Intent(this,LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
    }

    /**
     * Branches mostly on resultCode, not requestCode. Result 1 refreshes the home and me tabs, 12
     * updates the home page for a deleted ad or a new intent user, and 10 or 11 mark the home page
     * for refresh after a push ad was accepted. Only 111 is checked as a request code: the return
     * from the unknown-sources settings screen, after which installApk runs again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode==1){
            //登陆返回
            Log.i("resultCode",resultCode+"");
            // Indices 0 and 3 are home and me, per the order built in initViews.
            HomeFragment homeFragment=(HomeFragment) fragments.get(0);
            homeFragment.startRefresh();

            MeFragment meFragment=(MeFragment) fragments.get(3);
            meFragment.refreshUserInfo();
        }
        if (resultCode==12){
            Log.i("haha","dsdsd");
            //处理广告详情返回

            if (data!=null){
                String adId=data.getStringExtra("ad_id");
                boolean ad_is_deleted=data.getBooleanExtra("ad_is_deleted",false);
                Boolean isAddIntentUser = data.getBooleanExtra("isAddIntentUser", false);
                // Both flags can be true in one result. Removal runs first, then the intent count
                // update on the same id.
                if (ad_is_deleted){
                    //如果广告已删除，需要在跟新广告列表置标
                    Log.i("asss",ad_is_deleted+"");
                    HomeFragment homeFragment = (HomeFragment) fragments.get(0);
                    homeFragment.getCurrentPage().removeAd(adId);
                }

                if (isAddIntentUser) {
                    HomeFragment homeFragment = (HomeFragment) fragments.get(0);
                    homeFragment.getCurrentPage().increaseIntentNumber(adId);
                }
            }

        }

        // REQUEST_AD_DETAIL and REQUEST_VIDEO_DETAIL are compared as result codes here, so this
        // branch runs only when the detail screen finishes with 10 or 11.
        if (resultCode==REQUEST_AD_DETAIL || resultCode==REQUEST_VIDEO_DETAIL){
            //处理广告详情返回
            if (data!=null){
                Boolean acceptPushAdSuccess = data.getBooleanExtra("accept_push_ad",false);
                if (acceptPushAdSuccess) {
                    HomeFragment homeFragment = (HomeFragment) fragments.get(0);
                    // This only sets needRefresh on the current page; no reload starts here.
                    homeFragment.getCurrentPage().needRefresh = true;
                }
            }
        }

        // Runs whatever resultCode the settings screen returned. installApk needs apkFile from a
        // finished download.
        if (requestCode==111){
            installApk();
        }

    }

    /**
     * Dispatches by request code. 33 continues the update download and 44 continues the install.
     * The remaining codes re-run the stick or push fragment action that needed the permission,
     * once it is granted. Fragments are fetched by fixed index: 1 for stick and 2 for push.
     */
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 33:
                //关于软件更新
                boolean denied=grantResults.length>=1&&grantResults[0]!=PackageManager.PERMISSION_GRANTED;
                if (!denied){

                    // Relies on version having been set by the checkAppVersion response.
                    downloadApk(version.apkPath,version.size);
                }else {
                    Toast.makeText(this,"请到设置-权限管理中开启11",Toast.LENGTH_SHORT).show();
                }
                break;
            case 44:
                //适配android o
                if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){

                    installApk();
                }else {

                    // Without install permission the user is sent to the unknown-sources settings.
                    // Request code 111 brings control back to onActivityResult, which calls
                    // installApk.
                    Intent intent=new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, 111);
                }
                break;
        }
        //置顶广告相关的权限申请
        if (requestCode==1||requestCode==3){
            // Codes 1 and 3 check a single result. When it is granted, code 1 opens the stick
            // media picker with 1 and code 3 with 3.
            if (grantResults.length>=1){
                boolean writExternalStorageRight=(grantResults[0]==PackageManager.PERMISSION_GRANTED);
                if (!writExternalStorageRight){
                    Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                }else {
                    if (requestCode==1){
                        StickAdFragment stickAdFragment=(StickAdFragment)fragments.get(1);
                        stickAdFragment.openMediaPicker(1);
                    }
                    if (requestCode==3){
                        StickAdFragment stickAdFragment=(StickAdFragment)fragments.get(1);
                        stickAdFragment.openMediaPicker(3);
                    }

                }
            }
        }
        if (requestCode==2||requestCode==4){
            if (grantResults.length>=1){
                // Codes 2 and 4 read three results, so the request must have asked for at least
                // three permissions. Any denial shows the settings hint; otherwise code 2 opens
                // the stick camera with 1008 and code 4 with 1009.
                boolean anyPermissionsDeny=(grantResults[0]!=PackageManager.PERMISSION_GRANTED)||(grantResults[1]!=PackageManager.PERMISSION_GRANTED)||(grantResults[2]!=PackageManager.PERMISSION_GRANTED);
                if (anyPermissionsDeny){
                    Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                }else {
                    if (requestCode==2){
                        StickAdFragment stickAdFragment=(StickAdFragment)fragments.get(1);
                        stickAdFragment.openCamera(1008);
                    }
                    if (requestCode==4){
                        StickAdFragment stickAdFragment=(StickAdFragment)fragments.get(1);
                        stickAdFragment.openCamera(1009);
                    }

                }
            }
        }

        //推送广告相关的权限申请
        if (requestCode==12||requestCode==14){
            //相机相关
            if (grantResults.length>=1){
                // The push-tab camera codes 12 and 14 follow the same three-result rule and map to
                // 1008 and 1009. On denial, 14 toasts with the application context and 12 with
                // this activity.
                boolean anyPermissionsDeny=(grantResults[0]!=PackageManager.PERMISSION_GRANTED)||(grantResults[1]!=PackageManager.PERMISSION_GRANTED)||(grantResults[2]!=PackageManager.PERMISSION_GRANTED);
                if (anyPermissionsDeny){
                    if (requestCode==14){
                        Toast.makeText(getApplication(),"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if (requestCode==12){
                        PushAdFragment pushAdFragment=(PushAdFragment)fragments.get(2);
                        pushAdFragment.openCamera(1008);
                    }
                    if (requestCode==14){
                        PushAdFragment pushAdFragment=(PushAdFragment)fragments.get(2);
                        pushAdFragment.openCamera(1009);
                    }

                }
            }
        }
        if (requestCode==11||requestCode==13){
            //相册相关
            if (grantResults.length>=1){
                // Gallery codes 11 and 13 check one result and start the push media picker with 1
                // or 3.
                boolean anyPermissionsDeny=(grantResults[0]!=PackageManager.PERMISSION_GRANTED);
                if (anyPermissionsDeny){
                    Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                }else {
                    if (requestCode==11){

                        PushAdFragment pushAdFragment=(PushAdFragment)fragments.get(2);
                        pushAdFragment.startMediaPicker(1);
                    }
                    if (requestCode==13){
                        PushAdFragment pushAdFragment=(PushAdFragment)fragments.get(2);
                        pushAdFragment.startMediaPicker(3);

                    }

                }
            }
        }

    }

    /**
     * Static nested class that holds the activity through a WeakReference, so queued messages do
     * not keep a destroyed MainActivity in memory. Messages with arg1 0 carry an ad id in obj and
     * a count in arg2, which go to the home fragment's current page. Other arg1 values are
     * ignored.
     */
    public static class MessageHandler extends Handler{
        WeakReference<MainActivity> act;

        public MessageHandler(MainActivity act){
            this.act=new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1==0){
                String adId= (String) msg.obj;
                int messageCount=msg.arg2;
                // get() returns null once the activity has been collected, and the message is then
                // dropped.
                if (act.get()!=null){

                    HomeFragment homeFragment=(HomeFragment) act.get().fragmentManager.findFragmentByTag("home");
                    // A main screen opened from a notice may get the claim before its tabs exist.
                    if (homeFragment!=null&&homeFragment.pages!=null&&!homeFragment.pages.isEmpty()){
                        homeFragment.getCurrentPage().setRedPackageState(adId,messageCount);
                    }
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 上传个人位置
     */
    public void uploadUserLocation() {

        // Nothing is sent when no user id is stored. The token is sent as stored, even when empty.
        String userId=SpUtils.getString(getApplicationContext(),"userid","");
        String token=SpUtils.getString(getApplicationContext(),"token","");
        if (userId.equals("")) return;

        String url= ConstantValue.serverUrl+"/user/saveUserLocationByUser.do";
        MultipartBody.Builder formBuilder=new MultipartBody.Builder();
        String lon=SpUtils.getString(getApplication(),"latestlongitude","");
        String lat=SpUtils.getString(getApplication(),"latestlatitude","");
        String districtCode=SpUtils.getString(getApplication(),"latestadcode","");

        String provinceCode="";
        String cityCode="";
        // The latest adcode is preferred, and the last known one is used when it is empty. If both
        // are empty, the province and city codes are sent empty too. A non-empty code needs at
        // least four characters: for district 440305 the province becomes 44 plus seven zeros,
        // 440000000, and the city 4403 plus five zeros, 440300000.
        if (districtCode.equals("")){
            districtCode=SpUtils.getString(getApplication(),"lastadcode","");
            if (districtCode.equals("")){
                provinceCode="";
                cityCode="";
            }else {
                provinceCode=districtCode.substring(0,2)+"0000000";
                cityCode=districtCode.substring(0,4)+"00000";
            }
        }else {
            provinceCode=districtCode.substring(0,2)+"0000000";
            cityCode=districtCode.substring(0,4)+"00000";
        }

        formBuilder.addFormDataPart("lon",lon);
        formBuilder.addFormDataPart("lat",lat);
        formBuilder.addFormDataPart("user_id",userId);
        formBuilder.addFormDataPart("token",token);
        formBuilder.addFormDataPart("province_code",provinceCode);
        formBuilder.addFormDataPart("city_code",cityCode);
        formBuilder.addFormDataPart("district_code",districtCode);

        if (httpClient==null){
            httpClient=new OkHttpUtil(MainActivity.this);
        }

        // Posts the fields as a multipart form. A response with status -1 shows its msg as a
        // toast, and other statuses are ignored.
        httpClient.postForm(url, formBuilder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Log.i("error",msg);
            }

            @Override
            public void onSuccessData(String data) {
                Gson gson = CommonUtils.getGson();
                BaseResult baseResult=gson.fromJson(data,BaseResult.class);
                if (baseResult.status==-1) {
                    ToastUtil.show(getApplicationContext(),baseResult.msg);
                }
            }
        });
    }

    /**
     * 检查app支持更新
     */
    public void checkAppVersion(){
        // The response body is parsed as Version JSON, so version.txt must hold JSON.
        String url=ConstantValue.serverUrl+"/version.txt";

        if (httpClient==null){
            httpClient=new OkHttpUtil(this);
        }
        httpClient.get(url, new OkHttpUtil.HttpCallBack(this) {
            // Failures are ignored, and startup continues without an update prompt.
            @Override
            public void onError(String msg) {

            }

            @Override
            public void onSuccessData(String data) {

                Log.d("data",data);

                //解析
                Gson gson=new Gson();
                version=gson.fromJson(data,Version.class);
                //检查版本
                PackageManager manager;
                PackageInfo info = null;
                manager = getApplicationContext().getPackageManager();
                try {
                    info = manager.getPackageInfo(
                            getApplicationContext().getPackageName(), 0);
                    int currentVersionCode=info.versionCode;
                    Log.i("versionCode",currentVersionCode+"");
                    // The dialog appears only when the server number is strictly higher than the
                    // installed versionCode, for example 12 against 10. Equal numbers show
                    // nothing.
                    if (version.version>currentVersionCode){

                        //提醒更新app
                        AlertDialog dialog=new AlertDialog.Builder(MainActivity.this)
                                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        startApkUpdate();



                                    }
                                })
                                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        //自定义布局
                        View view=View.inflate(MainActivity.this,R.layout.dialog_version_update,null);
                        // setView is called before show, so the description layout is part of the
                        // dialog when it appears.
                        dialog.setView(view);
                        TextView description=(TextView)view.findViewById(R.id.tv_description);
                        description.setText(version.description);
                        //展示对话框
                        dialog.show();
                        // As with the notification prompt, the recolouring must follow show().
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }


                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * On API 23 and above the download waits for WRITE_EXTERNAL_STORAGE. If it is missing, it is
     * requested with code 33 and onRequestPermissionsResult resumes the download. Older versions
     * grant it at install time, so the download starts directly.
     */
    public void startApkUpdate(){
        if (Build.VERSION.SDK_INT>=23){
            int storagePermission= ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (storagePermission!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},33);
            }else {
                downloadApk(version.apkPath,version.size);
            }
        }else {
            downloadApk(version.apkPath,version.size);
        }


    }

    /**
     * Shared by both notification builders and by installApk, which cancels notification id 1
     * through this manager after launching the installer.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder compatNotificationBuilder;
    private Notification.Builder notificationBuilder;
    private Notification notification;
    /**
     * On API 26 and above notifications need a channel. This creates one with the given id and
     * name, without lights or badge, then posts an initial notification with id 1. The builder is
     * bound to channel id "1", so it matches the new channel only because downloadApk passes "1"
     * as the id.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createDownloadChannel(String id,String name){
        notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            int importance=NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel=new NotificationChannel(id,name,importance);
            //配置渠道
            channel.enableLights(false);
            channel.setShowBadge(false);
            //创建该渠道
            notificationManager.createNotificationChannel(channel);
        }
        notificationBuilder=new Notification.Builder(getApplicationContext(),"1");
        notificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setTicker("正在下载")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.xgg))
                .setSmallIcon(R.mipmap.ic_launcher);
        notification=notificationBuilder.build();
        // Posting under id 1 lets each progress update replace this entry instead of adding a new
        // one.
        notificationManager.notify(1,notification);
    }

    /**
     * Prepares a compat progress notification at 0 of 100 for versions below 26 but does not post
     * it. The first visible post comes from onDownloading.
     */
    private void buildProgressNotification(){
        notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        compatNotificationBuilder=new NotificationCompat.Builder(getApplicationContext());
        compatNotificationBuilder
                .setContentTitle("正在更新...")
                .setSmallIcon(R.mipmap.xgg)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.xgg))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(false)
                .setContentText("下载进度:0%")
                .setProgress(100,0,false);

        notification=compatNotificationBuilder.build();


    }

    /**
     * Last percentage posted. It starts at -1 so a first report of 0 still posts, and repeated
     * values are skipped so the same notification is not rebuilt and re-posted.
     */
    private int lastProgress=-1;
    /**
     * Set on download success and read by installApk, including the later calls from permission
     * code 44 and request code 111.
     */
    private File apkFile;
    /**
     * Sets up the notification, checks free space, then downloads to xgg.apk in the external
     * storage root. It updates notification id 1 as progress changes and moves to install on
     * success.
     */
    public void downloadApk(String downloadUrl,int size){
        if (Build.VERSION.SDK_INT>=26){
            createDownloadChannel("1","xgg");
        }else {
            buildProgressNotification();
        }

        long canUseSpace= Environment.getExternalStorageDirectory().getFreeSpace();
        // size is treated as megabytes: size 20 needs 20 × 1024 × 1024 = 20,971,520 free bytes.
        // Otherwise notification 1 is cancelled and nothing is downloaded.
        if (canUseSpace<size*1024*1024){
            ToastUtil.show(getApplicationContext(),"空间不足请释放空间");
            notificationManager.cancel(1);
            return;
        }
        Log.i("canUseSpace", String.valueOf(canUseSpace));
        DownloadApkFileUtil.get().download(downloadUrl, Environment.getExternalStorageDirectory().getAbsolutePath(), "xgg.apk", new DownloadApkFileUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                Log.i("success","finished");
                //安装
                apkFile=file;
                Log.i("filePath",file.getAbsolutePath());

                if (Build.VERSION.SDK_INT>=26){
                    Log.i("version","是Android8.0");

                    // On API 26 and above, installing from this app needs the unknown-sources
                    // grant. If canRequestPackageInstalls is false, permission code 44 is
                    // requested and onRequestPermissionsResult takes over.
                    boolean canInstall=getPackageManager().canRequestPackageInstalls();
                    Log.i("b",canInstall+"result");
                    if (canInstall){
                        installApk();
                    }else {

                        ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},44);
                    }

                }else {
                    Log.i("version","是Android5.0");
                    installApk();
                }
            }

            @Override
            public void onDownloading(int progress) {

                    Log.i("success","finished"+progress);
                    if (progress==lastProgress){
                        return;
                    }
                    lastProgress=progress;
                    // The builder used must be the one created for this API level at the start of
                    // downloadApk: the platform builder on 26 and above, the compat builder below.
                    if (Build.VERSION.SDK_INT>=26){
                        notificationBuilder.setProgress(100,progress,false);
                        notificationBuilder.setContentText("下载进度:"+progress+"%");
                    notification=notificationBuilder.build();
                    notificationManager.notify(1,notification);
                    }else {
                    compatNotificationBuilder.setProgress(100,progress,false);
                    compatNotificationBuilder.setContentText("下载进度:"+progress+"%");
                    notification=compatNotificationBuilder.build();
                    notificationManager.notify(1,notification);
                    }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                    // Failure is only logged, and the progress notification stays as last posted.
                    Log.i("exception",e.getMessage());
                    Log.i("success","failed");
            }
        });
    }

    private void installApk() {
        if(Build.VERSION.SDK_INT>=24){
            //Android 7.0

            Uri uri= FileProvider.getUriForFile(this,"com.torsaren.miaoxiaoguanggao.fileprovider",apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
            startActivity(intent);
            notificationManager.cancel(1);
        }else{
            //7.0以下
            Intent intent =new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://"+apkFile.getAbsolutePath()),"application/vnd.android.package-archive");
            startActivity(intent);
            notificationManager.cancel(1);
        }

    }



}
