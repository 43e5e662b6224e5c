package adpage;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeResult;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;

import java.util.ArrayList;

/**
 * One page of the home pager: the ads of one first-level type. The page builds its view once, in
 * the constructor, and HomeFragment attaches and detaches that same view.
 */
public abstract class AdPage {
    /**
     * The host is always MainActivity (HomeFragment passes its activity).
     */
    public MainActivity context;
    public int type;
    public EditText searchInput;
    public ArrayList<AdTypeResult.SecondType> secondTypes;
    /**
     * Sent as "secondtype"; "-1" means no second type is chosen.
     */
    public String secondType = "-1";
    /**
     * The search text last applied by searchAds; HomeFragment keeps it per tab.
     */
    public String keyword = "";
    public boolean loading = false;
    public boolean networkError = false;
    public boolean pullInit = false;
    public OkHttpUtil httpUtil;
    public Gson gson = new Gson();
    public boolean isLoaded = false;
    public String pageKey = "0";
    public boolean needRefresh = false;
    public View view;

    public AdPage(Activity context, int type, EditText searchInput, ArrayList<AdTypeResult.SecondType> secondTypes) {
        this.context = (MainActivity) context;
        this.type = type;
        this.searchInput = searchInput;
        this.secondTypes = secondTypes;
        view = createView();
    }

    public abstract View createView();

    public abstract void loadCachedAds();

    public abstract void searchAds(String keyword);

    public abstract void refreshAds(boolean isNetWork);

    public abstract void scrollToFirst();

    public abstract void removeAd(String ad_id);

    public abstract void increaseIntentNumber(String ad_id);

    public abstract void setRedPackageState(String ad_id, int has_red_package);
}
