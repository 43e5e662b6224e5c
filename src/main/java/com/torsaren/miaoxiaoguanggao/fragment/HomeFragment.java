/*
 * Runs the home screen as a strip of ad-category tabs over a ViewPager, with a location label, a
 * search box and a category-menu button above it. On view creation the category list comes from
 * the JSON cached in SpUtils when its stored version matches, otherwise from the server. After a
 * failed fetch and a failed retry it falls back to the embedded default list. setupPagers then
 * turns the list into one HomeAdTab per category and attaches it through AdPagerAdapter. The pages
 * list, the adTypes list, currentPosition and the per-tab searchTexts map are shared by every
 * listener, and their indexes must stay aligned. Results from the area picker, the category menu
 * and the tab chooser come back through onActivityResult, which either resets page state or
 * rebuilds all pagers.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdSearchActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.MenuActivity;
import com.torsaren.miaoxiaoguanggao.customview.ViewPageIndicator;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import adpage.AdPage;
import adpage.HomeAdTab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

/**
 * Tab pages live only in the pages list, and AdPagerAdapter reads that list directly. Any change
 * to pages must therefore be followed by a new adapter or a setupPagers call.
 */
public class HomeFragment extends BaseFragment {
    /**
     * onActivityResult compares these three codes against the result code returned by the started
     * activity, not against the request code.
     */
    public static final int REQUEST_AREA = 1;
    public static final int REQUEST_TYPE_MENU = 2;
    public static final int REQUEST_TAB = 3;

    MainActivity mainActivity;
    ViewPageIndicator indicator;
    ViewPager viewPager;
    TextView locationText;
    EditText searchInput;
    ImageView searchIcon;
    ImageView clearButton;
    ImageButton typeSelector;
    /**
     * Holds the category tree currently shown. It is handed to the category menu and replaced by
     * the menu's result, by a parse of cached or server JSON, or by the default JSON.
     */
    AdTypeResult adTypeResult;
    AdPagerAdapter pagerAdapter;
    /**
     * Created lazily in onCreateView and again in each network method if still null, so the
     * network methods do not depend on onCreateView having run first.
     */
    private OkHttpUtil httpUtil;
    /**
     * Read from SpUtils in loadAdTypes and written back as adTypeVersion whenever categories are
     * applied, so the next launch treats the cache as current.
     */
    private int newAdTypeVersion;
    private ImageView refreshIcon;
    /**
     * Index i holds the page for adTypes index i. The tab indicator, the pager titles and
     * currentPosition all rely on this pairing.
     */
    public ArrayList<AdPage> pages = null;

    public ArrayList<AdTypeResult.AdType> adTypes = null;
    /**
     * Maps a tab position, as a decimal string such as "3", to the keyword that tab last applied.
     * It is used to restore the search box when the user swipes back to that tab.
     */
    Map<String, String> searchTexts = new HashMap<>();
    /**
     * Starts at 1 because setupPagers selects and eagerly loads tab 1.
     */
    int currentPosition = 1;

    /**
     * Fallback category tree in the same shape as the server response: a data array of first-level
     * entries, each with firsttype, adname, sort and a possibly empty seconds list of second-level
     * entries. It is parsed only in the fetch error path, after the retry has also failed and no
     * pages exist yet.
     */
    private String defaultAdTypeJson="{\"status\":1,\"msg\":\"获取成功\",\"data\":[" +
            "{\"id\":1,\"firsttype\":0,\"secondtype\":-1,\"adname\":\"公告\",\"sort\":0,\"seconds\":[{\"id\":2,\"firsttype\":0,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":3,\"firsttype\":0,\"secondtype\":1,\"adname\":\"寻人\",\"sort\":1},{\"id\":4,\"firsttype\":0,\"secondtype\":2,\"adname\":\"寻物\",\"sort\":2},{\"id\":5,\"firsttype\":0,\"secondtype\":3,\"adname\":\"救援\",\"sort\":3},{\"id\":6,\"firsttype\":0,\"secondtype\":4,\"adname\":\"公益\",\"sort\":4},{\"id\":7,\"firsttype\":0,\"secondtype\":5,\"adname\":\"需求\",\"sort\":5},{\"id\":233,\"firsttype\":0,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":8,\"firsttype\":1,\"secondtype\":-1,\"adname\":\"最新\",\"sort\":1,\"seconds\":[]}," +
            "{\"id\":232,\"firsttype\":35,\"secondtype\":-1,\"adname\":\"热点\",\"sort\":2,\"seconds\":[]}," +
            "{\"id\":48,\"firsttype\":7,\"secondtype\":-1,\"adname\":\"便民服务\",\"sort\":2,\"seconds\":[{\"id\":49,\"firsttype\":7,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":50,\"firsttype\":7,\"secondtype\":1,\"adname\":\"开锁/搬家\",\"sort\":1},{\"id\":51,\"firsttype\":7,\"secondtype\":2,\"adname\":\"通下水道\",\"sort\":2},{\"id\":52,\"firsttype\":7,\"secondtype\":3,\"adname\":\"家电维修\",\"sort\":3},{\"id\":53,\"firsttype\":7,\"secondtype\":4,\"adname\":\"数码维修\",\"sort\":4},{\"id\":54,\"firsttype\":7,\"secondtype\":5,\"adname\":\"家政/中介\",\"sort\":5},{\"id\":55,\"firsttype\":7,\"secondtype\":6,\"adname\":\"防水堵漏\",\"sort\":6},{\"id\":223,\"firsttype\":7,\"secondtype\":7,\"adname\":\"跑腿\",\"sort\":7},{\"id\":235,\"firsttype\":7,\"secondtype\":8,\"adname\":\"其他\",\"sort\":8}]}," +
            "{\"id\":23,\"firsttype\":3,\"secondtype\":-1,\"adname\":\"出租转让\",\"sort\":3,\"seconds\":[{\"id\":24,\"firsttype\":3,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":25,\"firsttype\":3,\"secondtype\":1,\"adname\":\"房屋/公寓\",\"sort\":1},{\"id\":26,\"firsttype\":3,\"secondtype\":2,\"adname\":\"沿街商铺\",\"sort\":2},{\"id\":27,\"firsttype\":3,\"secondtype\":3,\"adname\":\"写字楼\",\"sort\":3},{\"id\":28,\"firsttype\":3,\"secondtype\":4,\"adname\":\"厂房院落\",\"sort\":4},{\"id\":29,\"firsttype\":3,\"secondtype\":5,\"adname\":\"求租\",\"sort\":5},{\"id\":30,\"firsttype\":3,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":31,\"firsttype\":4,\"secondtype\":-1,\"adname\":\"买房卖房\",\"sort\":4,\"seconds\":[{\"id\":32,\"firsttype\":4,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":33,\"firsttype\":4,\"secondtype\":1,\"adname\":\"房屋/公寓\",\"sort\":1},{\"id\":34,\"firsttype\":4,\"secondtype\":2,\"adname\":\"沿街商铺\",\"sort\":2},{\"id\":35,\"firsttype\":4,\"secondtype\":3,\"adname\":\"写字楼\",\"sort\":3},{\"id\":36,\"firsttype\":4,\"secondtype\":4,\"adname\":\"厂房院落\",\"sort\":4},{\"id\":37,\"firsttype\":4,\"secondtype\":5,\"adname\":\"求购\",\"sort\":5},{\"id\":38,\"firsttype\":4,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":39,\"firsttype\":5,\"secondtype\":-1,\"adname\":\"二手市场\",\"sort\":5,\"seconds\":[{\"id\":40,\"firsttype\":5,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":41,\"firsttype\":5,\"secondtype\":1,\"adname\":\"二手车\",\"sort\":1},{\"id\":42,\"firsttype\":5,\"secondtype\":2,\"adname\":\"家电/数码\",\"sort\":2},{\"id\":43,\"firsttype\":5,\"secondtype\":3,\"adname\":\"家具/厨具\",\"sort\":3},{\"id\":44,\"firsttype\":5,\"secondtype\":4,\"adname\":\"机械/机电\",\"sort\":4},{\"id\":45,\"firsttype\":5,\"secondtype\":5,\"adname\":\"旧货回收\",\"sort\":5},{\"id\":46,\"firsttype\":5,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":47,\"firsttype\":6,\"secondtype\":-1,\"adname\":\"招商加盟\",\"sort\":6,\"seconds\":[]}," +
            "{\"id\":56,\"firsttype\":8,\"secondtype\":-1,\"adname\":\"超市百货\",\"sort\":8,\"seconds\":[{\"id\":57,\"firsttype\":8,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":58,\"firsttype\":8,\"secondtype\":1,\"adname\":\"百货超市\",\"sort\":1},{\"id\":59,\"firsttype\":8,\"secondtype\":2,\"adname\":\"烟酒糖茶\",\"sort\":2},{\"id\":60,\"firsttype\":8,\"secondtype\":3,\"adname\":\"水产生鲜\",\"sort\":3},{\"id\":61,\"firsttype\":8,\"secondtype\":4,\"adname\":\"粮油调味\",\"sort\":4},{\"id\":62,\"firsttype\":8,\"secondtype\":5,\"adname\":\"牛奶饮料\",\"sort\":5},{\"id\":63,\"firsttype\":8,\"secondtype\":6,\"adname\":\"养生保健\",\"sort\":6},{\"id\":64,\"firsttype\":8,\"secondtype\":7,\"adname\":\"厨卫土杂\",\"sort\":7},{\"id\":65,\"firsttype\":8,\"secondtype\":8,\"adname\":\"土特产\",\"sort\":8},{\"id\":66,\"firsttype\":8,\"secondtype\":9,\"adname\":\"其他\",\"sort\":9}]}," +
            "{\"id\":67,\"firsttype\":9,\"secondtype\":-1,\"adname\":\"教育培训\",\"sort\":9,\"seconds\":[{\"id\":68,\"firsttype\":9,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":69,\"firsttype\":9,\"secondtype\":1,\"adname\":\"外语/口才\",\"sort\":1},{\"id\":70,\"firsttype\":9,\"secondtype\":2,\"adname\":\"音乐/舞蹈\",\"sort\":2},{\"id\":71,\"firsttype\":9,\"secondtype\":3,\"adname\":\"书法美术\",\"sort\":3},{\"id\":72,\"firsttype\":9,\"secondtype\":4,\"adname\":\"武术/健身\",\"sort\":4},{\"id\":73,\"firsttype\":9,\"secondtype\":5,\"adname\":\"辅导/托管\",\"sort\":5},{\"id\":74,\"firsttype\":9,\"secondtype\":6,\"adname\":\"职业技能\",\"sort\":6},{\"id\":75,\"firsttype\":9,\"secondtype\":7,\"adname\":\"幼教\",\"sort\":7},{\"id\":231,\"firsttype\":9,\"secondtype\":8,\"adname\":\"其他\",\"sort\":8}]}," +
            "{\"id\":76,\"firsttype\":10,\"secondtype\":-1,\"adname\":\"美食/住宿\",\"sort\":10,\"seconds\":[{\"id\":77,\"firsttype\":10,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":78,\"firsttype\":10,\"secondtype\":1,\"adname\":\"住宿\",\"sort\":1},{\"id\":79,\"firsttype\":10,\"secondtype\":2,\"adname\":\"酒店\",\"sort\":2},{\"id\":80,\"firsttype\":10,\"secondtype\":3,\"adname\":\"烧烤/火锅\",\"sort\":3},{\"id\":81,\"firsttype\":10,\"secondtype\":4,\"adname\":\"快餐/自助\",\"sort\":4},{\"id\":82,\"firsttype\":10,\"secondtype\":5,\"adname\":\"小吃/早点\",\"sort\":5},{\"id\":83,\"firsttype\":10,\"secondtype\":6,\"adname\":\"西餐\",\"sort\":6},{\"id\":84,\"firsttype\":10,\"secondtype\":7,\"adname\":\"美食/糕点\",\"sort\":7},{\"id\":85,\"firsttype\":10,\"secondtype\":8,\"adname\":\"饮品\",\"sort\":8},{\"id\":228,\"firsttype\":10,\"secondtype\":9,\"adname\":\"零食\",\"sort\":9},{\"id\":230,\"firsttype\":10,\"secondtype\":10,\"adname\":\"其他\",\"sort\":10}]}," +
            "{\"id\":86,\"firsttype\":11,\"secondtype\":-1,\"adname\":\"服装/纺织\",\"sort\":11,\"seconds\":[{\"id\":87,\"firsttype\":11,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":88,\"firsttype\":11,\"secondtype\":1,\"adname\":\"女装\",\"sort\":1},{\"id\":89,\"firsttype\":11,\"secondtype\":2,\"adname\":\"男装\",\"sort\":2},{\"id\":90,\"firsttype\":11,\"secondtype\":3,\"adname\":\"运动休闲\",\"sort\":3},{\"id\":91,\"firsttype\":11,\"secondtype\":4,\"adname\":\"童装\",\"sort\":4},{\"id\":92,\"firsttype\":11,\"secondtype\":5,\"adname\":\"内衣\",\"sort\":5},{\"id\":93,\"firsttype\":11,\"secondtype\":6,\"adname\":\"家纺\",\"sort\":6},{\"id\":94,\"firsttype\":11,\"secondtype\":7,\"adname\":\"其他\",\"sort\":7}]}," +
            "{\"id\":95,\"firsttype\":12,\"secondtype\":-1,\"adname\":\"箱包鞋帽\",\"sort\":12,\"seconds\":[{\"id\":96,\"firsttype\":12,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":97,\"firsttype\":12,\"secondtype\":1,\"adname\":\"女鞋\",\"sort\":1},{\"id\":98,\"firsttype\":12,\"secondtype\":2,\"adname\":\"男鞋\",\"sort\":2},{\"id\":99,\"firsttype\":12,\"secondtype\":3,\"adname\":\"童鞋\",\"sort\":3},{\"id\":100,\"firsttype\":12,\"secondtype\":4,\"adname\":\"箱包\",\"sort\":4},{\"id\":101,\"firsttype\":12,\"secondtype\":5,\"adname\":\"手套袜子\",\"sort\":5},{\"id\":102,\"firsttype\":12,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":103,\"firsttype\":13,\"secondtype\":-1,\"adname\":\"配饰珠宝\",\"sort\":13,\"seconds\":[{\"id\":104,\"firsttype\":13,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":105,\"firsttype\":13,\"secondtype\":1,\"adname\":\"珠宝首饰\",\"sort\":1},{\"id\":106,\"firsttype\":13,\"secondtype\":2,\"adname\":\"眼镜/手表\",\"sort\":2},{\"id\":107,\"firsttype\":13,\"secondtype\":3,\"adname\":\"时尚用品\",\"sort\":3},{\"id\":108,\"firsttype\":13,\"secondtype\":4,\"adname\":\"其他\",\"sort\":4}]}," +
            "{\"id\":109,\"firsttype\":14,\"secondtype\":-1,\"adname\":\"母婴用品\",\"sort\":14,\"seconds\":[{\"id\":110,\"firsttype\":14,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":111,\"firsttype\":14,\"secondtype\":1,\"adname\":\"童装/童鞋\",\"sort\":1},{\"id\":112,\"firsttype\":14,\"secondtype\":2,\"adname\":\"奶粉辅食\",\"sort\":2},{\"id\":113,\"firsttype\":14,\"secondtype\":3,\"adname\":\"婴童用品\",\"sort\":3},{\"id\":114,\"firsttype\":14,\"secondtype\":4,\"adname\":\"玩具\",\"sort\":4},{\"id\":115,\"firsttype\":14,\"secondtype\":5,\"adname\":\"孕婴护理\",\"sort\":5},{\"id\":116,\"firsttype\":14,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":117,\"firsttype\":15,\"secondtype\":-1,\"adname\":\"美容护肤\",\"sort\":15,\"seconds\":[{\"id\":118,\"firsttype\":15,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":119,\"firsttype\":15,\"secondtype\":1,\"adname\":\"化妆品\",\"sort\":1},{\"id\":120,\"firsttype\":15,\"secondtype\":2,\"adname\":\"美容美发\",\"sort\":2},{\"id\":121,\"firsttype\":15,\"secondtype\":3,\"adname\":\"养生会所\",\"sort\":3},{\"id\":122,\"firsttype\":15,\"secondtype\":4,\"adname\":\"纹身\",\"sort\":4},{\"id\":123,\"firsttype\":15,\"secondtype\":5,\"adname\":\"美甲\",\"sort\":5},{\"id\":229,\"firsttype\":15,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":124,\"firsttype\":16,\"secondtype\":-1,\"adname\":\"医疗保健\",\"sort\":16,\"seconds\":[{\"id\":125,\"firsttype\":16,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":126,\"firsttype\":16,\"secondtype\":1,\"adname\":\"按摩推拿\",\"sort\":1},{\"id\":127,\"firsttype\":16,\"secondtype\":2,\"adname\":\"医院/门诊\",\"sort\":2},{\"id\":128,\"firsttype\":16,\"secondtype\":3,\"adname\":\"医疗器械\",\"sort\":3},{\"id\":129,\"firsttype\":16,\"secondtype\":4,\"adname\":\"保健/养老\",\"sort\":4},{\"id\":130,\"firsttype\":16,\"secondtype\":5,\"adname\":\"其他\",\"sort\":5}]}," +
            "{\"id\":131,\"firsttype\":17,\"secondtype\":-1,\"adname\":\"运输服务\",\"sort\":17,\"seconds\":[{\"id\":132,\"firsttype\":17,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":133,\"firsttype\":17,\"secondtype\":1,\"adname\":\"客运\",\"sort\":1},{\"id\":134,\"firsttype\":17,\"secondtype\":2,\"adname\":\"货运\",\"sort\":2}]}," +
            "{\"id\":135,\"firsttype\":18,\"secondtype\":-1,\"adname\":\"信息数码\",\"sort\":18,\"seconds\":[{\"id\":136,\"firsttype\":18,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":137,\"firsttype\":18,\"secondtype\":1,\"adname\":\"手机/电脑\",\"sort\":1},{\"id\":138,\"firsttype\":18,\"secondtype\":2,\"adname\":\"安防/摄像\",\"sort\":2},{\"id\":139,\"firsttype\":18,\"secondtype\":3,\"adname\":\"投影/音响\",\"sort\":3},{\"id\":140,\"firsttype\":18,\"secondtype\":4,\"adname\":\"数码配件\",\"sort\":4},{\"id\":141,\"firsttype\":18,\"secondtype\":5,\"adname\":\"网络/软件\",\"sort\":5},{\"id\":142,\"firsttype\":18,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":143,\"firsttype\":19,\"secondtype\":-1,\"adname\":\"娱乐休闲\",\"sort\":19,\"seconds\":[{\"id\":144,\"firsttype\":19,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":145,\"firsttype\":19,\"secondtype\":1,\"adname\":\"网吧/游戏厅\",\"sort\":1},{\"id\":146,\"firsttype\":19,\"secondtype\":2,\"adname\":\"KTV/酒吧\",\"sort\":2},{\"id\":147,\"firsttype\":19,\"secondtype\":3,\"adname\":\"垂钓/骑行\",\"sort\":3},{\"id\":148,\"firsttype\":19,\"secondtype\":4,\"adname\":\"景区/旅行\",\"sort\":4},{\"id\":149,\"firsttype\":19,\"secondtype\":5,\"adname\":\"棋牌\",\"sort\":5},{\"id\":150,\"firsttype\":19,\"secondtype\":6,\"adname\":\"健身\",\"sort\":6},{\"id\":224,\"firsttype\":19,\"secondtype\":7,\"adname\":\"其他\",\"sort\":7}]}," +
            "{\"id\":151,\"firsttype\":20,\"secondtype\":-1,\"adname\":\"家电厨卫\",\"sort\":20,\"seconds\":[{\"id\":152,\"firsttype\":20,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":153,\"firsttype\":20,\"secondtype\":1,\"adname\":\"大家电\",\"sort\":1},{\"id\":154,\"firsttype\":20,\"secondtype\":2,\"adname\":\"小家电\",\"sort\":2},{\"id\":155,\"firsttype\":20,\"secondtype\":3,\"adname\":\"厨房电器\",\"sort\":3},{\"id\":156,\"firsttype\":20,\"secondtype\":4,\"adname\":\"其他\",\"sort\":4}]}," +
            "{\"id\":157,\"firsttype\":21,\"secondtype\":-1,\"adname\":\"家具建材\",\"sort\":21,\"seconds\":[{\"id\":158,\"firsttype\":21,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":159,\"firsttype\":21,\"secondtype\":1,\"adname\":\"装修/设计\",\"sort\":1},{\"id\":160,\"firsttype\":21,\"secondtype\":2,\"adname\":\"家具/布艺\",\"sort\":2},{\"id\":161,\"firsttype\":21,\"secondtype\":3,\"adname\":\"陶瓷/厨卫\",\"sort\":3},{\"id\":162,\"firsttype\":21,\"secondtype\":4,\"adname\":\"窗帘/墙纸\",\"sort\":4},{\"id\":163,\"firsttype\":21,\"secondtype\":5,\"adname\":\"照明/五金\",\"sort\":5},{\"id\":164,\"firsttype\":21,\"secondtype\":6,\"adname\":\"涂料/地板\",\"sort\":6},{\"id\":222,\"firsttype\":21,\"secondtype\":7,\"adname\":\"门窗\",\"sort\":7},{\"id\":165,\"firsttype\":21,\"secondtype\":8,\"adname\":\"软装摆件\",\"sort\":8},{\"id\":227,\"firsttype\":21,\"secondtype\":9,\"adname\":\"其他\",\"sort\":9}]}," +
            "{\"id\":166,\"firsttype\":22,\"secondtype\":-1,\"adname\":\"车类/服务\",\"sort\":22,\"seconds\":[{\"id\":167,\"firsttype\":22,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":168,\"firsttype\":22,\"secondtype\":1,\"adname\":\"美容装饰\",\"sort\":1},{\"id\":169,\"firsttype\":22,\"secondtype\":2,\"adname\":\"新车\",\"sort\":2},{\"id\":170,\"firsttype\":22,\"secondtype\":3,\"adname\":\"汽摩配件\",\"sort\":3},{\"id\":171,\"firsttype\":22,\"secondtype\":4,\"adname\":\"维修/检测\",\"sort\":4},{\"id\":172,\"firsttype\":22,\"secondtype\":5,\"adname\":\"出租/拼车\",\"sort\":5},{\"id\":225,\"firsttype\":22,\"secondtype\":6,\"adname\":\"车友联盟\",\"sort\":6},{\"id\":234,\"firsttype\":22,\"secondtype\":7,\"adname\":\"其他\",\"sort\":7}]}," +
            "{\"id\":173,\"firsttype\":23,\"secondtype\":-1,\"adname\":\"专业服务\",\"sort\":23,\"seconds\":[{\"id\":174,\"firsttype\":23,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":175,\"firsttype\":23,\"secondtype\":1,\"adname\":\"法律/咨询\",\"sort\":1},{\"id\":176,\"firsttype\":23,\"secondtype\":2,\"adname\":\"管理/运营\",\"sort\":2},{\"id\":177,\"firsttype\":23,\"secondtype\":3,\"adname\":\"工程/建筑\",\"sort\":3},{\"id\":178,\"firsttype\":23,\"secondtype\":4,\"adname\":\"公正/审计\",\"sort\":4},{\"id\":179,\"firsttype\":23,\"secondtype\":5,\"adname\":\"企业托管\",\"sort\":5},{\"id\":180,\"firsttype\":23,\"secondtype\":6,\"adname\":\"物业/安保\",\"sort\":6},{\"id\":181,\"firsttype\":23,\"secondtype\":7,\"adname\":\"婚庆服务\",\"sort\":7},{\"id\":182,\"firsttype\":23,\"secondtype\":8,\"adname\":\"摄影\",\"sort\":8},{\"id\":226,\"firsttype\":23,\"secondtype\":9,\"adname\":\"其他\",\"sort\":9}]}," +
            "{\"id\":183,\"firsttype\":24,\"secondtype\":-1,\"adname\":\"金融理财\",\"sort\":24,\"seconds\":[{\"id\":184,\"firsttype\":24,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":185,\"firsttype\":24,\"secondtype\":1,\"adname\":\"银行/保险\",\"sort\":1},{\"id\":186,\"firsttype\":24,\"secondtype\":2,\"adname\":\"证券/信托\",\"sort\":2},{\"id\":187,\"firsttype\":24,\"secondtype\":3,\"adname\":\"投资/典当\",\"sort\":3},{\"id\":188,\"firsttype\":24,\"secondtype\":4,\"adname\":\"其他\",\"sort\":4}]}," +
            "{\"id\":189,\"firsttype\":25,\"secondtype\":-1,\"adname\":\"文体办公\",\"sort\":25,\"seconds\":[{\"id\":190,\"firsttype\":25,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":191,\"firsttype\":25,\"secondtype\":1,\"adname\":\"体育/乐器\",\"sort\":1},{\"id\":192,\"firsttype\":25,\"secondtype\":2,\"adname\":\"文化/办公\",\"sort\":2},{\"id\":193,\"firsttype\":25,\"secondtype\":3,\"adname\":\"礼品/文具\",\"sort\":3},{\"id\":194,\"firsttype\":25,\"secondtype\":4,\"adname\":\"古玩字画\",\"sort\":4},{\"id\":195,\"firsttype\":25,\"secondtype\":5,\"adname\":\"艺术品\",\"sort\":5},{\"id\":196,\"firsttype\":25,\"secondtype\":6,\"adname\":\"其他\",\"sort\":6}]}," +
            "{\"id\":197,\"firsttype\":26,\"secondtype\":-1,\"adname\":\"花鸟文娱\",\"sort\":26,\"seconds\":[{\"id\":198,\"firsttype\":26,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":199,\"firsttype\":26,\"secondtype\":1,\"adname\":\"花卉绿植\",\"sort\":1},{\"id\":200,\"firsttype\":26,\"secondtype\":2,\"adname\":\"观赏鱼\",\"sort\":2},{\"id\":201,\"firsttype\":26,\"secondtype\":3,\"adname\":\"宠物/粮食\",\"sort\":3},{\"id\":202,\"firsttype\":26,\"secondtype\":4,\"adname\":\"其他\",\"sort\":4}]}," +
            "{\"id\":203,\"firsttype\":27,\"secondtype\":-1,\"adname\":\"广告传媒\",\"sort\":27,\"seconds\":[{\"id\":204,\"firsttype\":27,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":205,\"firsttype\":27,\"secondtype\":1,\"adname\":\"设计制作\",\"sort\":1},{\"id\":206,\"firsttype\":27,\"secondtype\":2,\"adname\":\"材料/包装\",\"sort\":2},{\"id\":207,\"firsttype\":27,\"secondtype\":3,\"adname\":\"印刷/传媒\",\"sort\":3},{\"id\":208,\"firsttype\":27,\"secondtype\":4,\"adname\":\"其他\",\"sort\":4}]}," +
            "{\"id\":209,\"firsttype\":28,\"secondtype\":-1,\"adname\":\"五金土杂\",\"sort\":28,\"seconds\":[]}," +
            "{\"id\":210,\"firsttype\":29,\"secondtype\":-1,\"adname\":\"机械机电\",\"sort\":29,\"seconds\":[]}," +
            "{\"id\":211,\"firsttype\":30,\"secondtype\":-1,\"adname\":\"农林牧鱼\",\"sort\":30,\"seconds\":[]}," +
            "{\"id\":212,\"firsttype\":31,\"secondtype\":-1,\"adname\":\"冶金矿产\",\"sort\":31,\"seconds\":[]}," +
            "{\"id\":213,\"firsttype\":32,\"secondtype\":-1,\"adname\":\"能源化工\",\"sort\":32,\"seconds\":[{\"id\":214,\"firsttype\":32,\"secondtype\":0,\"adname\":\"全部\",\"sort\":0},{\"id\":215,\"firsttype\":32,\"secondtype\":1,\"adname\":\"石油/燃气\",\"sort\":1},{\"id\":216,\"firsttype\":32,\"secondtype\":2,\"adname\":\"煤炭/电力\",\"sort\":2},{\"id\":217,\"firsttype\":32,\"secondtype\":3,\"adname\":\"太阳能\",\"sort\":3},{\"id\":218,\"firsttype\":32,\"secondtype\":4,\"adname\":\"化工\",\"sort\":4},{\"id\":219,\"firsttype\":32,\"secondtype\":5,\"adname\":\"其他\",\"sort\":5}]}," +
            "{\"id\":220,\"firsttype\":33,\"secondtype\":-1,\"adname\":\"环保绿化\",\"sort\":33,\"seconds\":[]}," +
            "{\"id\":221,\"firsttype\":34,\"secondtype\":-1,\"adname\":\"其他\",\"sort\":34,\"seconds\":[]}" +
            "],\"total_award\":null}";

    /**
     * Each flag allows one automatic retry of its request. Once set it stays true for this
     * fragment instance, so any later failure takes the give-up branch at once.
     */
    private boolean updateRetried=false;
    private boolean  fetchRetried=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(mainActivity);
        }
        // Fresh lists on every view creation, so pages built for an earlier view are dropped
        // before loadAdTypes may rebuild them.
        pages = new ArrayList<>();
        adTypes = new ArrayList<>();
        // Inflating with a null parent means the root's layout parameters from XML are not applied
        // against the container.
        View view = inflater.inflate(R.layout.fragment_home, null);
        locationText = (TextView) view.findViewById(R.id.tv_location);
        indicator = (ViewPageIndicator) view.findViewById(R.id.viewpager_indicator);
        searchInput = (EditText) view.findViewById(R.id.et_input);
        viewPager = (ViewPager) view.findViewById(R.id.vp_home_tab_pagers);
        typeSelector = (ImageButton) view.findViewById(R.id.ib_type_selector);
        clearButton = (ImageView) view.findViewById(R.id.iv_clear);
        refreshIcon = (ImageView) view.findViewById(R.id.iv_refresh);


        // Must run after every findViewById above. On a cache hit it calls setupPagers
        // synchronously, which uses indicator, viewPager and searchInput.
        loadAdTypes();
        // Label fallback chain: the latest district, then the last district, then the default
        // address string. For example, if latestdistrict is empty and lastdistrict is set, the
        // label shows lastdistrict.
        String areaName = SpUtils.getString(mainActivity, "latestdistrict", "");
        if (areaName.equals("")) {
            areaName = SpUtils.getString(mainActivity, "lastdistrict", "");
            if (areaName.equals("")) {
                areaName = getResources().getString(R.string.address);
            }
        }
        locationText.setText(areaName);

        // Listeners are bound after loadAdTypes. On the cache path, the pager already has its
        // adapter when the touch listeners are walked.
        bindListeners();

        return view;
    }

    /**
     * Chooses cache or network. The cache is used only when non-empty JSON is stored under
     * firstAdType and newAdTypeVersion equals adTypeVersion. Both version keys default to 0, so
     * cached JSON with neither version stored still counts as current.
     */
    public void loadAdTypes() {
        String firstAdType = SpUtils.getString(mainActivity, "firstAdType", "");
        int adTypeVersion = SpUtils.getInt(mainActivity.getApplicationContext(), "adTypeVersion", 0);
        // Kept in a field because fetchAdTypesFromServer and applyAdTypeJson later copy it into
        // adTypeVersion.
        newAdTypeVersion = SpUtils.getInt(mainActivity.getApplicationContext(), "newAdTypeVersion", 0);
        Log.d("firstAdType",  ""+firstAdType);
        Log.d("firstAdType",  ""+newAdTypeVersion);
        Log.d("firstAdType",  ""+adTypeVersion);

        // Example: cached JSON present, newAdTypeVersion 3 and adTypeVersion 2 means the versions
        // differ, so the list is fetched from the server.
        if (!TextUtils.isEmpty(firstAdType) && newAdTypeVersion==adTypeVersion) {
            Log.i( "从本地获取","nidaye" );
            applyAdTypeJson(firstAdType);
        } else {
            Log.i( "从服务器获取","nidaye" );
            fetchAdTypesFromServer();
        }
    }

    public void bindListeners() {
        // 定位
        locationText.setOnClickListener(new View.OnClickListener() {
            // Disables focus and hides the keyboard before opening the area picker. The picker's
            // answer arrives in onActivityResult with the area name.
            @Override
            public void onClick(View v) {
                searchInput.setFocusable(false);
                CommonUtils.hiddenKeyBoard(mainActivity, searchInput);
                Intent intent = new Intent(mainActivity, AdAreaSelectActivity.class);
                intent.putExtra("from", "homefragment");
                startActivityForResult(intent, REQUEST_AREA);
            }
        });

        // A tap on the search box opens the separate search screen and passes the latest district,
        // which may be an empty string. Typing and IME search are handled by the listeners further
        // down.
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, AdSearchActivity.class);
                String areaName = SpUtils.getString(mainActivity, "latestdistrict", "");
                intent.putExtra("areaName", areaName);
                startActivity(intent);
            }
        });

        // Touching anywhere in the tab strip or the pager hides the keyboard, without consuming
        // the touch.
        setupTouchToHideKeyboard(indicator);
        setupTouchToHideKeyboard(viewPager);

        // Sends the current category tree to the menu as a Serializable extra. The request code 0
        // is not checked later; only the menu's result code selects the branch in
        // onActivityResult.
        typeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mainActivity, MenuActivity.class);
                Bundle data = new Bundle();
                data.putSerializable("adTypeResult", adTypeResult);
                intent.putExtras(data);
                startActivityForResult(intent, 0);
            }
        });

        // Clearing the text fires onTextChanged with length 0, which also undoes the current tab's
        // search if one was applied.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On an empty box the clear button is hidden. If the current tab has an active
                // stored query, the search is rerun with the empty content so the page drops its
                // filter, and the page's resulting keyword is stored.
                if(s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                    // A missing or empty stored query means there is no filter to undo. Returning
                    // here avoids reloading the page, for example when onPageSelected sets empty
                    // text on a tab never searched.
                    if (searchTexts.get(String.valueOf(currentPosition)) == null || searchTexts.get(String.valueOf(currentPosition)).equals("")) {
                        return;
                    }
                    String content = searchInput.getText().toString();
                    pages.get(currentPosition).searchAds(content);
                    searchTexts.put(String.valueOf(currentPosition), pages.get(currentPosition).keyword);
                }
                else if(s.length() > 0) {
                    // Any non-empty text shows the clear button. Nothing is searched until the IME
                    // search action fires.
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The query is stored from the page's own keyword after searchAds, not from the
                // raw input, so the map holds whatever the page actually applied.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Focus is dropped first so the keyboard does not come straight back after it
                    // is hidden.
                    searchInput.setFocusable(false);
                    CommonUtils.hiddenKeyBoard(mainActivity, searchInput);
                    String content = searchInput.getText().toString();
                    // Requires pages to contain currentPosition. Before categories are loaded the
                    // list is empty and this get throws.
                    pages.get(currentPosition).searchAds(content);
                    searchTexts.put(currentPosition + "", pages.get(currentPosition).keyword);
                }
                // Returns true for every action id, so all editor actions from this box are
                // consumed, not only search.
                return true;
            }
        });
    }

    /**
     * The argument is only null-checked. Focus and keyboard changes always act on searchInput,
     * whichever view was touched.
     */
    private void hideKeyboard(View v) {
        if(v != null) {
            searchInput.setFocusable(false);
            CommonUtils.hiddenKeyBoard(mainActivity, searchInput);
        }
    }

    /**
     * Scrolls the current tab's list back to its first item. Like getCurrentPage, it needs pages
     * to have an entry at currentPosition.
     */
    public void refreshCurrentPage() {
        pages.get(currentPosition).scrollToFirst();
    }

    /**
     * Walks the view tree depth-first and adds a touch listener to every non-EditText view, so
     * touching an input field does not hide its own keyboard. Only children attached at the time
     * of the call are reached.
     */
    protected void setupTouchToHideKeyboard(final View view) {
        if (view == null)
            return;

        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(view);
                    // Returning false leaves the touch unconsumed, so scrolling, swiping and
                    // clicks still reach the view's normal handling.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupTouchToHideKeyboard(innerView);
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException if called before setupPagers has built at least
     * currentPosition + 1 pages.
     */
    public AdPage getCurrentPage() {
        return pages.get(currentPosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child activity that finishes without an Intent changes nothing here, whatever result
        // code it set.
        if (data == null) {
            return;
        }

        // After an area change every page is marked unloaded with its paging key reset to "0", and
        // all stored queries are dropped. No page is reloaded here; each reloads through
        // onPageSelected when next selected. resetPageStates does the same and also refreshes the
        // current page.
        if(resultCode == REQUEST_AREA) {
            String areaName = data.getStringExtra("areaName");
            locationText.setText(areaName);

            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).isLoaded = false;
                pages.get(i).pageKey = "0";
            }
            searchTexts.clear();
        }

        if(resultCode == REQUEST_TYPE_MENU) {
            Bundle bundle = data.getExtras();
            // The menu returns the edited tree under a different key, adTypeFinish, from the one
            // used to send it.
            adTypeResult = (AdTypeResult) bundle.getSerializable("adTypeFinish");

            String adTypeJson = new Gson().toJson(adTypeResult);
            // Persisted under the same key loadAdTypes reads, so the edited order is used on the
            // next launch as long as the version keys still match.
            SpUtils.setString(getContext(), "firstAdType", adTypeJson);
            adTypes = adTypeResult.data;
            pages.clear();
            searchTexts.clear();
            // The old adapter is discarded before setupPagers creates a new one from the rebuilt
            // pages list.
            pagerAdapter = null;
            setupPagers();

            // Runs after the JSON is saved, because postUserAdType reads the tree back from
            // SpUtils rather than from adTypeResult.
            postUserAdType();
        }

        if(resultCode == REQUEST_TAB) {
            // Defaults to tab 1, the same tab setupPagers opens on, when the extra is missing.
            int selectPosition = data.getIntExtra("selectPosition", 1);
            indicator.setCurrentItem(selectPosition);
        }
    }

    /**
     * Sends the saved category JSON and the stored user id as multipart form fields. A success
     * result is ignored. A failure triggers a single retry, controlled by updateRetried.
     */
    public void postUserAdType() {
        String url = ConstantValue.serverUrl + "/user/updateMyType.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("myType", SpUtils.getString(getContext(), "firstAdType", ""));
        builder.addFormDataPart("user_id", SpUtils.getString(getContext(), "userid", ""));
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(mainActivity);
        }

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(mainActivity) {
            @Override
            public void onSuccessData(String result) {

            }

            @Override
            public void onError(String errorCode) {
                if (updateRetried ) {
                    return;
                } else {
                    // The retry is issued before the flag is set. The retried call's own error
                    // callback sees the flag already true and stops there.
                    postUserAdType();
                    updateRetried = true;
                }
            }
        });
    }

    // 从服务器获取分类，失败时重试一次
    public void fetchAdTypesFromServer() {
        // Network path of loadAdTypes, with one retry controlled by fetchRetried. On the second
        // failure the default JSON is used only if no pages exist yet.
        String url = ConstantValue.serverUrl + "/adType/getFirstType.do";
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(mainActivity);
        }
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(mainActivity) {
            @Override
            public void onSuccessData(String result) {
                // The raw result is cached and the version marked current before the null check,
                // so even a null result is written under firstAdType.
                SpUtils.setString(mainActivity, "firstAdType", result);
                SpUtils.setInt(mainActivity.getApplicationContext(), "adTypeVersion", newAdTypeVersion);
                if (result != null) {
                    applyAdTypeJson(result);
                }
            }
            @Override
            public void onError(String errorCode) {
                if (fetchRetried ) {
                    // Pages may already exist, for example from an earlier successful load. In
                    // that case the screen is left as is instead of being replaced by the
                    // defaults.
                    if (pages.isEmpty()) {
                        adTypeResult = new Gson().fromJson(defaultAdTypeJson, AdTypeResult.class);
                        adTypes = adTypeResult.data;
                        setupPagers();
                    }
                    return;
                } else {
                    // Issues the retry with the same callback logic. Its failure lands in the
                    // branch above because the flag is set right after this call.
                    fetchAdTypesFromServer();
                    fetchRetried = true;
                }
            }
        });
    }
    /**
     * Parses the JSON with Gson, replaces adTypeResult and adTypes, marks adTypeVersion as current
     * and rebuilds the pagers. Callers pass JSON from the cache or from a successful server call.
     */
    public void applyAdTypeJson(String jsonString) {
        adTypeResult = new Gson().fromJson(jsonString, AdTypeResult.class);
        adTypes = adTypeResult.data;
        SpUtils.setInt(mainActivity.getApplicationContext(), "adTypeVersion", newAdTypeVersion);
        setupPagers();
    }

    // 清空所有分页的加载状态，并重新加载当前页
    public void resetPageStates() {
        // Same reset as the area branch of onActivityResult, followed by an immediate full refresh
        // of the current tab. That last step needs pages to be non-empty.
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).isLoaded = false;
            pages.get(i).pageKey = "0";
        }
        searchTexts.clear();
        pages.get(currentPosition).refreshAds(true);
    }

    /**
     * Rebuilds everything from adTypes. It creates one HomeAdTab per category in list order, so
     * page index, category index and tab index stay equal.
     */
    public void setupPagers() {
        pages.clear();
        for (int i = 0; i < adTypes.size(); i++) {
            // Each page gets the category's firsttype, its list of second-level types and the
            // shared searchInput.
            AdPage page = new HomeAdTab(mainActivity, adTypes.get(i).firsttype, searchInput, adTypes.get(i).seconds);
            // Only index 1 is loaded up front, by a full refresh plus its cached ads, because that
            // is the tab selected below. With the default JSON, index 1 is the entry whose
            // firsttype is 1. Other tabs load lazily in onPageSelected.
            if (i == 1) {
                page.refreshAds(true);
                page.loadCachedAds();
            }
            pages.add(page);
        }

        // Without the indicator the adapter is created but never attached, so the pager shows
        // nothing.
        pagerAdapter = new AdPagerAdapter();

        if(indicator != null) {
            indicator.setTabs(adTypes);
            if(viewPager != null) {
                viewPager.setAdapter(pagerAdapter);
            }
            indicator.setViewPage(viewPager, searchInput);
            // The indicator and currentPosition are both set to 1 so the search listeners target
            // the eagerly loaded page.
            indicator.setCurrentItem(1);
            currentPosition = 1;

            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // currentPosition is updated before setText. The text watcher that setText
                    // fires must look up the newly selected tab's stored query, not the old one.
                    currentPosition = position;

                    // Restores this tab's last query. A tab with no entry gets null, which clears
                    // the box and hides the clear button.
                    searchInput.setText(searchTexts.get(position + ""));

                    // A page never loaded gets a full refresh, while a loaded page that has
                    // flagged needRefresh gets refreshAds(false). Otherwise the page keeps its
                    // content.
                    if (!pages.get(position).isLoaded) {
                        pages.get(position).refreshAds(true);
                    } else if (pages.get(position).needRefresh) {
                        pages.get(position).refreshAds(false);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Starts the spinner, then reloads the current tab from scratch. Stopping the spinner is left
     * to a stopRefreshAnimation call.
     */
    public void startRefresh() {
        startRefreshAnimation();
        pages.get(currentPosition).refreshAds(true);
    }

    public void startRefreshAnimation() {
        refreshIcon.setVisibility(View.VISIBLE);
        // Rotates 0 to 30 degrees around the icon's centre in 100 ms, then restarts from 0
        // forever. This gives a stepped spin until stopRefreshAnimation clears it. setFillAfter
        // keeps the last frame.
        RotateAnimation rotate  = new RotateAnimation(0f,30f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        rotate.setDuration(100);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        refreshIcon.startAnimation(rotate);
    }

    /**
     * Hides the icon and removes the infinite animation. Without clearAnimation the rotation would
     * keep running on the hidden view.
     */
    public void stopRefreshAnimation() {
        refreshIcon.setVisibility(View.GONE);
        refreshIcon.clearAnimation();
    }

    /**
     * Serves each page's own prebuilt view. The page count and titles are read live from pages and
     * adTypes, which must have the same length.
     */
    class AdPagerAdapter extends PagerAdapter{
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison matches a view to its item.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adTypes.get(position).adname;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the page's existing view. The same view must be detached by destroyItem before
            // it can be instantiated again, or addView throws because it already has a parent.
            View view = pages.get(position).view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem. It is removed but not destroyed,
            // so the page can be shown again later.
            container.removeView((View)object);
        }
    }
}
