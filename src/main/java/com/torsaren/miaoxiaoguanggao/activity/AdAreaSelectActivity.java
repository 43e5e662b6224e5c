/*
 * Lets the user pick an area through four cascading lists (province, city, district, town) and
 * hands the chosen path back to the screen that opened it. Province data comes from a JSON string
 * cached in shared preferences when the cached version is current, and from the server otherwise.
 * Each click asks the server for the children of the clicked code and builds a new adapter for the
 * next list. updateSelection keeps selectedNames and selectedCodes as parallel lists with one
 * entry per chosen level. On submit, the "from" extra decides whether that path is written to
 * preferences or packed into a list of maps and returned with result code 1, 2 or 3.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AreaResult;
import com.torsaren.miaoxiaoguanggao.entity.Version;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class AdAreaSelectActivity extends AppCompatActivity {

    ImageView backButton;
    TextView submitButton, areaResultText;
    ListView provinceList, cityList, districtList, townList;

    /**
     * Rebuilt from scratch on every updateSelection call, so it only ever holds the text of the
     * current path.
     */
    StringBuffer areaNameBuffer;
    /**
     * Parallel to selectedCodes: index 0 is the province, 1 the city, 2 the district and 3 the
     * town. Submit reads the code at index i for the name at index i, so both lists must always
     * grow and shrink together.
     */
    ArrayList<String> selectedNames = new ArrayList<>();
    ArrayList<String> selectedCodes = new ArrayList<>();
    /**
     * Filled only during submit, one map per selected level plus an optional coordinates map, and
     * returned as the serializable "nameAndCode" extra.
     */
    ArrayList<Map<String, String>> nameAndCodeList = new ArrayList<>();
    /**
     * The adapters read these four fields on every call. Assigning a new list to a field and then
     * setting a fresh adapter is how a column gets refreshed.
     */
    ArrayList<AreaResult.Area> provinces = new ArrayList<>();
    ArrayList<AreaResult.Area> cities = new ArrayList<>();
    ArrayList<AreaResult.Area> districts = new ArrayList<>();
    ArrayList<AreaResult.Area> towns = new ArrayList<>();

    /**
     * Flat list of areas that findChildAreas filters by code prefix. clearAreaLists also releases
     * it.
     */
    List<AreaResult.Area> allAreas;
    /**
     * Each adapter stays null until the first response for its level arrives. The matching click
     * listener uses it, and a list can only be clicked once it has rows.
     */
    ProvinceAdapter provinceAdapter = null;
    CityAdapter cityAdapter = null;
    DistrictAdapter districtAdapter = null;
    TownAdapter townAdapter = null;
    Version version;
    /**
     * Taken from getIntent in initViews. Its "from" extra is compared with equals on every submit
     * and on some clicks, so callers must always supply it.
     */
    Intent intent;

    /**
     * These stay empty strings until a location fix arrives. The stickfragment and pushfragment
     * results carry whatever they hold when submit is pressed.
     */
    private String longitude = "", latitude = "", street = "";
    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;
    //声明定位回调监听器
    AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                Log.i("weizhi1", amapLocation.toString());
                Log.i("weizhi3", amapLocation.getLongitude() + "");
                Log.i("weizhi4", amapLocation.getLatitude() + "");
                // Doubles are turned into strings because they go into a Map<String, String> in
                // the submit result.
                longitude = String.valueOf(amapLocation.getLongitude());
                latitude = String.valueOf(amapLocation.getLatitude());
                street = amapLocation.getStreet();
                // Stopping here turns the 2000 ms continuous mode into a single reading, so later
                // movement does not change the stored values.
                stopLocation();
            } else {
                //定位失败时，可通过ErrorCode（错误码）信息来确定失败的原因
                Log.i("error", amapLocation.getErrorCode() + "");
                stopLocation();
            }
        }
    };
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption locationOption = null;

    private OkHttpUtil httpUtil;

    /**
     * These values match the cases in updateSelection. requestAreas numbers its levels one lower:
     * its level n loads the children of a level-n area, and its level 0 loads the provinces.
     */
    public static final int PROVINCE_LEVEL = 1, CITY_LEVEL = 2, DISTRICT_LEVEL = 3, TOWN_LEVEL = 4;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_adarea);
        // initViews must run first. loadInitialArea sets an adapter on provinceList, and
        // setListeners uses the views and the intent that initViews fills in.
        initViews();
        loadInitialArea();
        setListeners();
    }


    @Override
    protected void onDestroy() {
        // Releases the location client before the activity is torn down. It is called
        // unconditionally because destroyLocation checks for null itself.
        destroyLocation();
        super.onDestroy();
    }

    /**
     * Empties and then nulls every list. After this call, updateSelection, submit and the adapters
     * would dereference null fields, so it belongs only at the end of the screen's use.
     */
    public void clearAreaLists(){
        if(selectedNames!=null){
            selectedNames.clear();
            selectedNames=null;
        }
        if(selectedCodes!=null){
            selectedCodes.clear();
            selectedCodes=null;
        }
        if(nameAndCodeList!=null){
            nameAndCodeList.clear();
            nameAndCodeList=null;
        }
        if(allAreas!=null){
            allAreas.clear();
            allAreas=null;
        }
        if(provinces!=null){
            provinces.clear();
            provinces=null;
        }
        if(cities!=null){
            cities.clear();
            cities=null;
        }
        if(districts!=null){
            districts.clear();
            districts=null;
        }
        if(towns!=null){
            towns.clear();
            towns=null;
        }
    }

    public void initViews() {
        intent = getIntent();
        backButton = (ImageView) findViewById(R.id.iv_back);
        submitButton = (TextView) findViewById(R.id.tv_submit);
        areaResultText = (TextView) findViewById(R.id.tv_area_result);
        provinceList = (ListView) findViewById(R.id.lv_province);
        cityList = (ListView) findViewById(R.id.lv_city);
        districtList = (ListView) findViewById(R.id.lv_district);
        townList = (ListView) findViewById(R.id.lv_town);


        // The last located area is read from preferences so the screen can open with that area
        // already selected.
        String latestLocatinCode = SpUtils.getString(getApplicationContext(), "latestadcode", "");
        String latestLocationDistrictName = SpUtils.getString(getApplicationContext(), "latestdistrict", "");
        String latestLocationCityName = SpUtils.getString(getApplicationContext(), "latestcity", "");
        String latestLocationProvinceName = SpUtils.getString(getApplicationContext(), "latestprovince", "");
        //获得最近一次定位城市code并截取省级别和市级别的code
        if (!TextUtils.isEmpty(latestLocatinCode)) {
            Log.i("latestAdCode", latestLocatinCode);
            // The prefixes are padded with zeros to get the parent codes. For a stored code
            // "123456789", the province code becomes "12" + "0000000" = "120000000" and the city
            // code becomes "1234" + "00000" = "123400000". The stored code needs at least four
            // characters, or substring throws.
            String provinceLevelCode = latestLocatinCode.substring(0, 2) + "0000000";
            String cityLevelCode = latestLocatinCode.substring(0, 4) + "00000";
            Log.i("provinceCode", provinceLevelCode);
            Log.i("cityCode", cityLevelCode);
            // Pre-filling three levels means the user can submit straight away and get the last
            // located district. Later clicks trim these same indexes through updateSelection.
            selectedNames.add(latestLocationProvinceName);
            selectedCodes.add(provinceLevelCode);
            selectedNames.add(latestLocationCityName);
            selectedCodes.add(cityLevelCode);
            selectedNames.add(latestLocationDistrictName);
            selectedCodes.add(latestLocatinCode);
            areaResultText.setText(latestLocationProvinceName + " " + latestLocationCityName + " " + latestLocationDistrictName);
        }


    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("codes", selectedCodes.toString());
                // A non-empty selection is handled per caller. With nothing selected, only
                // stickfragment gets a result, in the else branch below.
                if (selectedNames.size() > 0) {
                    if (intent.getStringExtra("from").equals("homefragment")) {
                        // Each index first resets the levels below it to "-1", and the next index
                        // then overwrites its own level. For three codes: i=0 sets the province
                        // and marks city, district and town "-1"; i=1 sets the city; i=2 sets the
                        // district; the town keeps "-1". Every level that was not picked ends as
                        // "-1".
                        for (int i = 0; i < selectedCodes.size(); i++) {
                            if (i == 0) {
                                // "000000000" is the whole-country code. It is stored under
                                // selectcountry, and the province code becomes "-1" instead of
                                // that value.
                                if (selectedCodes.get(i).equals("000000000")) {//全国
                                    SpUtils.setString(getApplicationContext(), "selectcountry", selectedCodes.get(i));
                                    SpUtils.setString(getApplicationContext(), "selectProvinceCode", "-1");
                                } else {
                                    SpUtils.setString(getApplicationContext(), "selectProvinceCode", selectedCodes.get(i));
                                }
                                SpUtils.setString(getApplicationContext(), "selectcitycode", "-1");
                                SpUtils.setString(getApplicationContext(), "selectdistrictcode", "-1");
                                SpUtils.setString(getApplicationContext(), "selecttowncode", "-1");
                            }

                            if (i == 1) {
                                SpUtils.setString(getApplicationContext(), "selectcitycode", selectedCodes.get(i));
                                SpUtils.setString(getApplicationContext(), "selectdistrictcode", "-1");
                                SpUtils.setString(getApplicationContext(), "selecttowncode", "-1");
                            }
                            if (i == 2) {
                                SpUtils.setString(getApplicationContext(), "selectdistrictcode", selectedCodes.get(i));
                                SpUtils.setString(getApplicationContext(), "selecttowncode", "-1");
                            }
                            if (i == 3) {
                                SpUtils.setString(getApplicationContext(), "selecttowncode", selectedCodes.get(i));
                            }
                        }
                        // "handset" marks the area as picked by hand rather than located.
                        // lastareaname stores the deepest chosen name.
                        SpUtils.setString(getApplicationContext(), "islocation", "handset");
                        SpUtils.setString(getApplicationContext(), "lastareaname", selectedNames.get(selectedNames.size() - 1));
                        Intent intent0 = new Intent();
                        intent0.putExtra("areaName", selectedNames.get(selectedNames.size() - 1));
                        // Result code 1 carries only the deepest name. Everything else goes
                        // through the preferences written above.
                        setResult(1, intent0);     //跳回首页，1
                    } else if (intent.getStringExtra("from").equals("stickfragment")) {
                        Intent intent1 = new Intent();
                        // One name/code map per level, then one last map with lng, lat and street.
                        // For province plus city the list holds three maps, and the receiver must
                        // treat the last one differently.
                        for (int i = 0; i < selectedNames.size(); i++) {
                            Map<String, String> nameAndCode = new HashMap<>();
                            nameAndCode.put("name", selectedNames.get(i));
                            nameAndCode.put("code", selectedCodes.get(i));
                            nameAndCodeList.add(nameAndCode);
                        }
                        Map<String, String> nameAndCode = new HashMap<>();
                        nameAndCode.put("lng", longitude);
                        nameAndCode.put("lat", latitude);
                        nameAndCode.put("street", street);
                        nameAndCodeList.add(nameAndCode);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("nameAndCode", nameAndCodeList);
                        intent1.putExtras(bundle);
                        setResult(2, intent1);      //选择地区后跳回预约贴，2
                    } else if (intent.getStringExtra("from").equals("pushfragment")) {
                        Intent intent1 = new Intent();
                        for (int i = 0; i < selectedNames.size(); i++) {
                            Map<String, String> nameAndCode = new HashMap<>();
                            nameAndCode.put("name", selectedNames.get(i));
                            nameAndCode.put("code", selectedCodes.get(i));
                            nameAndCodeList.add(nameAndCode);
                        }
                        Map<String, String> nameAndCode = new HashMap<>();
                        nameAndCode.put("lng", longitude);
                        nameAndCode.put("lat", latitude);
                        nameAndCode.put("street", street);
                        nameAndCodeList.add(nameAndCode);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("nameAndCode", nameAndCodeList);
                        intent1.putExtras(bundle);
                        setResult(2, intent1);     //选择地区后跳回发布页面，2
                    } else if (intent.getStringExtra("from").equals("userInfo")) {
                        Intent intent1 = new Intent();
                        for (int i = 0; i < selectedNames.size(); i++) {
                            Map<String, String> nameAndCode = new HashMap<>();
                            nameAndCode.put("name", selectedNames.get(i));
                            nameAndCode.put("code", selectedCodes.get(i));
                            nameAndCodeList.add(nameAndCode);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("nameAndCode", nameAndCodeList);
                        intent1.putExtras(bundle);
                        setResult(3, intent1);      //跳回资料页面，3
                    } else if (intent.getStringExtra("from").equals("adSearchActivity")) {
                        Intent intent1 = new Intent();
                        for (int i = 0; i < selectedNames.size(); i++) {
                            Map<String, String> nameAndCode = new HashMap<>();
                            nameAndCode.put("name", selectedNames.get(i));
                            nameAndCode.put("code", selectedCodes.get(i));
                            nameAndCodeList.add(nameAndCode);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("nameAndCode", nameAndCodeList);
                        intent1.putExtras(bundle);
                        setResult(3, intent1);      //跳回搜索页面，3
                    }
                }else{
                    // With an empty selection only this caller gets a result: a list holding just
                    // the coordinates map. Other callers finish without setResult, so Android
                    // delivers RESULT_CANCELED.
                    if (intent.getStringExtra("from").equals("stickfragment")) {
                        Intent intent1 = new Intent();
                        for (int i = 0; i < selectedNames.size(); i++) {
                            Map<String, String> nameAndCode = new HashMap<>();
                            nameAndCode.put("name", selectedNames.get(i));
                            nameAndCode.put("code", selectedCodes.get(i));
                            nameAndCodeList.add(nameAndCode);
                        }
                        Map<String, String> nameAndCode = new HashMap<>();
                        nameAndCode.put("lng", longitude);
                        nameAndCode.put("lat", latitude);
                        nameAndCode.put("street", street);
                        nameAndCodeList.add(nameAndCode);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("nameAndCode", nameAndCodeList);
                        intent1.putExtras(bundle);
                        setResult(2, intent1);      //选择地区后跳回预约贴，2
                    }
                }
                // Reached on every path, so any submit closes the screen whether or not a result
                // was set.
                finish();

            }
        });
        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight index is stored before invalidating, so the redraw colours the
                // clicked row.
                provinceAdapter.setSelectedPosition(position);
                provinceAdapter.notifyDataSetInvalidated();
                // updateSelection runs before the child lists are cleared. It trims the path back
                // to just this province.
                updateSelection(PROVINCE_LEVEL, provinces.get(position).areaname, provinces.get(position).areacode);
                // Lower lists are emptied in place. The city list is replaced only when the
                // request below returns.
                cities.clear();
                districts.clear();
                towns.clear();
                // 请求类型1：加载该省的市
                requestAreas(1, provinces.get(position).areacode);
                // For userInfo, submit is hidden until a district is picked (the district click
                // shows it again). This stops a bare province or city from being returned.
                if (intent.getStringExtra("from").equals("userInfo")) {
                    submitButton.setVisibility(View.INVISIBLE);
                }

            }
        });
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityAdapter.setSelectedPosition(position);
                cityAdapter.notifyDataSetInvalidated();
                // Trims the path so it holds the province and this city, dropping any district or
                // town.
                updateSelection(CITY_LEVEL, cities.get(position).areaname, cities.get(position).areacode);
                districts.clear();
                towns.clear();
                // 请求类型2：加载该市的区县
                requestAreas(2, cities.get(position).areacode);
                if (intent.getStringExtra("from").equals("userInfo")) {
                    submitButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        districtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Districts are the shallowest level the userInfo caller may submit, so submit
                // becomes visible again here.
                submitButton.setVisibility(View.VISIBLE);
                districtAdapter.setSelectedPosition(position);
                districtAdapter.notifyDataSetInvalidated();
                updateSelection(DISTRICT_LEVEL, districts.get(position).areaname, districts.get(position).areacode);
                towns.clear();
                // 请求类型3：加载该区县的乡镇
                requestAreas(3, districts.get(position).areacode);

            }
        });
        townList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                townAdapter.setSelectedPosition(position);
                townAdapter.notifyDataSetInvalidated();
                // Towns are the deepest level, so no request follows. Picking another town
                // replaces index 3 only.
                updateSelection(TOWN_LEVEL, towns.get(position).areaname, towns.get(position).areacode);
            }
        });

    }

    /**
     * Builds the client, sets its option and attaches the listener. startLocation and stopLocation
     * use locationClient without a null check, so this must run before them. Updates start only
     * for the stickfragment caller, the only one whose result includes coordinates besides
     * pushfragment.
     */
    public void initLocation() {
        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        //初始化定位参数
        locationOption = createLocationOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        if (intent.getStringExtra("from").equals("stickfragment")) {
            startLocation();
        }
    }

    private AMapLocationClientOption createLocationOption() {
        // High accuracy mode with network fixes allowed ahead of GPS, a 6000 ms network timeout
        // and a 2000 ms interval. Addresses are requested so getStreet has a value to return.
        AMapLocationClientOption option = new AMapLocationClientOption();
        // 获取更高精度的定位结果
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否gps优先
        option.setGpsFirst(false);
        //设置网络请求超时时间
        option.setHttpTimeOut(6000);
        //定位间隔，单位：毫秒
        option.setInterval(2000);
        //设置是否返回逆地理地址信息
        option.setNeedAddress(true);
        //关闭单次定位
        option.setOnceLocation(false);
        //不获取单次定位最新结果
        option.setOnceLocationLatest(false);
        //使用http
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        //不使用传感器
        option.setSensorEnable(false);
        //需要wifi
        option.setWifiScan(true);
        //关闭连续定位请求缓存机制
        option.setLocationCacheEnable(false);
        // The address flag, the interval and the disabled cache together give a fresh
        // reverse-geocoded fix rather than a cached one.
        return option;
    }

    //开启定位
    private void startLocation() {
        locationClient.startLocation();
    }

    //停止定位
    private void stopLocation() {
        locationClient.stopLocation();
    }

    //销毁定位
    private void destroyLocation() {
        // The null check lets onDestroy run safely even when initLocation was never called.
        // Nulling the listener drops the anonymous class's link to this activity.
        if (null != locationClient) {

            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
            locationListener = null;
        }
    }

    public void loadInitialArea() {

        // Cache rule: use the stored province JSON only if it exists and its version is at least
        // the newest known version. For example, areaVersion 3 with newAreaVersion 4 triggers a
        // fetch, while 4 and 4 reads the cache. With both at the default 0, an empty cache still
        // triggers a fetch.
        String areaStr = SpUtils.getString(getApplicationContext(), "area", "");
        int areaVersion = SpUtils.getInt(getApplicationContext(), "areaVersion", 0);
        int newVersion = SpUtils.getInt(getApplicationContext(), "newAreaVersion", 0);

        if (!TextUtils.isEmpty(areaStr) && newVersion <= areaVersion) {
            Log.i("从本地获取", "nidaye");
            parseCachedAreas(areaStr);
        } else {
            // Parent code "0" with level 0 asks the server for the top level, the provinces.
            requestAreas(0, "0");
        }
    }

    /**
     * level selects which column the response fills: 0 for provinces, 1 for cities, 2 for
     * districts, 3 for towns. areaCode is sent as the parentcode form field. A new OkHttpUtil is
     * created lazily and shared with requestDistricts and requestTowns.
     */
    public void requestAreas(int level, String areaCode) {

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        String urlStr = ConstantValue.serverUrl + "/area/getAreas.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("parentcode", areaCode);
        httpUtil.postForm(urlStr, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String result) {
                Log.i("data", result);
                AreaResult areas = new Gson().fromJson(result, AreaResult.class);
                switch (level) {
                    case 0:
                        // Caches the raw province response and copies newAreaVersion into
                        // areaVersion. This makes the cache current, so the next open uses
                        // parseCachedAreas.
                        SpUtils.setString(getApplicationContext(), "area", result);
                        SpUtils.setInt(getApplicationContext(), "areaVersion", SpUtils.getInt(getApplicationContext(), "newAreaVersion", 0));
                        provinces = areas.data;
                        // The province case has no null fallback. It reads the first element, so
                        // the response must contain at least one province.
                        Log.i("province", provinces.get(0).areaname);
                        provinceAdapter = new ProvinceAdapter();
                        provinceList.setAdapter(provinceAdapter);
                        break;
                    case 1:
                        // A missing data array becomes an empty list, so the new adapter reports
                        // zero rows instead of failing.
                        cities = areas.data != null ? areas.data : new ArrayList<AreaResult.Area>();
                        cityAdapter = new CityAdapter();
                        cityList.setAdapter(cityAdapter);
                        break;
                    case 2:
                        districts = areas.data != null ? areas.data : new ArrayList<AreaResult.Area>();
                        districtAdapter = new DistrictAdapter();
                        districtList.setAdapter(districtAdapter);
                        break;
                    case 3:
                        towns = areas.data != null ? areas.data : new ArrayList<AreaResult.Area>();
                        townAdapter = new TownAdapter();
                        townList.setAdapter(townAdapter);
                        break;
                    default:
                        break;
                }
            }

            // Errors are ignored. A column that was cleared by the click stays empty.
            @Override
            public void onError(String error) {

            }
        });


    }

    //解析本地缓存的省级地区数据
    public void parseCachedAreas(String areaStr) {
        // Parses the same AreaResult JSON shape that case 0 of requestAreas stores, so both paths
        // fill provinces identically.
        AreaResult area = new Gson().fromJson(areaStr, AreaResult.class);
        provinces = area.data;
        provinceAdapter = new ProvinceAdapter();
        provinceList.setAdapter(provinceAdapter);
    }

    /**
     * Sends the code in a GET query string instead of a form body. It replaces districts only when
     * data is present; otherwise the previous list and adapter stay.
     */
    public void requestDistricts(String areaCode) {//获取地区下的区县
        String urlStr = ConstantValue.serverUrl + "/area/getDistricts.do?areacode=" + areaCode;
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.get(urlStr, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String result) {
                AreaResult areas = new Gson().fromJson(result, AreaResult.class);
                if (areas.data != null) {
                    districts = areas.data;
                    districtAdapter = new DistrictAdapter();
                    districtList.setAdapter(districtAdapter);
                }
            }

            @Override
            public void onError(String error) {

            }
        });

    }

    /**
     * Same pattern as requestDistricts, filling the town column from the query-string request.
     */
    public void requestTowns(String areaCode) {//获取地区下的乡镇
        String urlStr = ConstantValue.serverUrl + "/area/getTowns.do?areacode=" + areaCode;
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.get(urlStr, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String result) {
                AreaResult areas = new Gson().fromJson(result, AreaResult.class);
                if (areas.data != null) {
                    towns = areas.data;
                    townAdapter = new TownAdapter();
                    townList.setAdapter(townAdapter);
                }
            }

            @Override
            public void onError(String error) {

            }
        });

    }

    /**
     * Works on nine-digit numeric codes, which fit in an int (999999999 < 2147483647). The number
     * of trailing zeros gives the level: seven for a province, five for a city, three for a
     * district. Matches are appended to the existing cities, districts or towns list, and that
     * same list is returned.
     */
    public ArrayList<AreaResult.Area> findChildAreas(String province) {

        int code = Integer.parseInt(province);
        // Example: "120000000" % 10000000 == 0, so it is a province. It keeps entries whose first
        // two digits are 12 and which end in five zeros, such as 120100000. It drops 120101000,
        // since 120101000 % 100000 = 1000.
        if (code % 10000000 == 0) {
            for (int i = 0; i < allAreas.size(); i++) {
                int provinceCode = Integer.parseInt(allAreas.get(i).areacode);
                if (provinceCode / 10000000 == code / 10000000) {
                    if (provinceCode % 100000 == 0 && provinceCode != code) {//筛选出市
                        cities.add(allAreas.get(i));
                    }
                }
            }
            return cities;
        } else if (code % 100000 == 0) {
            for (int i = 0; i < allAreas.size(); i++) {
                int cityCode = Integer.parseInt(allAreas.get(i).areacode);
                if (cityCode / 100000 == code / 100000) {
                    if (cityCode % 1000 == 0 && cityCode != code) {//筛选出区
                        districts.add(allAreas.get(i));
                    }
                }
            }
            return districts;
        } else {
            // Anything else is treated as a district. Every other code sharing its first six
            // digits (code / 1000) counts as a town.
            for (int i = 0; i < allAreas.size(); i++) {
                int districtCode = Integer.parseInt(allAreas.get(i).areacode);
                if (districtCode / 1000 == code / 1000) {
                    if (districtCode != code) {//筛选出镇
                        towns.add(allAreas.get(i));
                    }
                }
            }
            return towns;
        }

    }

    /**
     * Trims the path so it holds only the levels above the clicked one, then appends the clicked
     * area. Example: [P, C, D] and a city click: the loop removes indexes 2 and 1, leaving [P],
     * and the new city makes it [P, C']. Removing from the end keeps the remaining indexes valid.
     * If the path is already shorter, the loop does nothing and the new entry lands at a lower
     * index.
     */
    public void updateSelection(int level, String areaname, String areacode) {
        areaNameBuffer = new StringBuffer();
        int size = selectedNames.size();
        switch (level) {
            case PROVINCE_LEVEL:
                selectedNames.clear();
                selectedCodes.clear();
                break;
            case CITY_LEVEL:
                for (int i = size - 1; i > 0; i--) {
                    selectedNames.remove(i);
                    selectedCodes.remove(i);
                }
                break;
            case DISTRICT_LEVEL:
                for (int i = size - 1; i > 1; i--) {
                    selectedNames.remove(i);
                    selectedCodes.remove(i);
                }
                break;
            case TOWN_LEVEL:
                for (int i = size - 1; i > 2; i--) {
                    selectedNames.remove(i);
                    selectedCodes.remove(i);
                }
                break;
            default:
                break;
        }

        selectedNames.add(areaname);
        selectedCodes.add(areacode);
        for (int i = 0; i < selectedNames.size(); i++) {
            // Each name is followed by a space, so the label always ends with a trailing space.
            areaNameBuffer.append(selectedNames.get(i) + " ");
        }
        areaResultText.setText(areaNameBuffer.toString());
    }

    /**
     * Reads the provinces field on every call, so a replaced list shows up once a new adapter is
     * set. A selectedPosition of -1 highlights nothing, and each new adapter starts unhighlighted.
     * getView inflates a fresh row each time instead of reusing convertView.
     */
    class ProvinceAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        @Override
        public int getCount() {
            return provinces.size();
        }

        @Override
        public Object getItem(int position) {
            return provinces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = View.inflate(getApplicationContext(), R.layout.select_item_area, null);
            TextView areaName = (TextView) itemView.findViewById(R.id.tv_area_name);
            areaName.setText(provinces.get(position).areaname);

            if (selectedPosition == position) {
                areaName.setTextColor(getResources().getColor(R.color.xgg_base_color));
            } else {
                areaName.setTextColor(getResources().getColor(R.color.text_default_color));
            }
            return itemView;
        }
    }

    /**
     * Same pattern as ProvinceAdapter over the cities field. A new instance is created per city
     * response, which resets the highlight.
     */
    class CityAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = View.inflate(getApplicationContext(), R.layout.select_item_area, null);
            TextView areaName = (TextView) itemView.findViewById(R.id.tv_area_name);
            areaName.setText(cities.get(position).areaname);
            if (selectedPosition == position) {
                areaName.setTextColor(getResources().getColor(R.color.xgg_base_color));
            } else {
                areaName.setTextColor(getResources().getColor(R.color.text_default_color));
            }
            return itemView;
        }
    }

    /**
     * Same pattern over the districts field. It is recreated both by requestAreas level 2 and by
     * requestDistricts.
     */
    class DistrictAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        @Override
        public int getCount() {
            return districts.size();
        }

        @Override
        public Object getItem(int position) {
            return districts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = View.inflate(getApplicationContext(), R.layout.select_item_area, null);
            TextView areaName = (TextView) itemView.findViewById(R.id.tv_area_name);
            areaName.setText(districts.get(position).areaname);
            if (selectedPosition == position) {
                areaName.setTextColor(getResources().getColor(R.color.xgg_base_color));
            } else {
                areaName.setTextColor(getResources().getColor(R.color.text_default_color));
            }
            return itemView;
        }
    }

    /**
     * Same pattern over the towns field. It is recreated by requestAreas level 3 and by
     * requestTowns.
     */
    class TownAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        @Override
        public int getCount() {
            return towns.size();
        }

        @Override
        public Object getItem(int position) {
            return towns.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = View.inflate(getApplicationContext(), R.layout.select_item_area, null);
            TextView areaName = (TextView) itemView.findViewById(R.id.tv_area_name);
            areaName.setText(towns.get(position).areaname);
            if (selectedPosition == position) {
                areaName.setTextColor(getResources().getColor(R.color.xgg_base_color));
            } else {
                areaName.setTextColor(getResources().getColor(R.color.text_default_color));
            }
            return itemView;
        }
    }
}
