/*
 * Lets the user pick an ad category and then up to three of its subtypes, and returns the choice
 * to the caller. loadAdTypes reads the type list JSON from SpUtils under "firstAdType", or fetches
 * it on a background thread and caches it. populateFirstLevel then builds the first-level entries
 * and messages AdTypeHandler, which binds the grid on the main thread. Tapping a category calls
 * loadSecondLevel, which either finishes at once when the category has no subtypes or fills
 * secondLevelList and messages the handler to switch the grid. inSecondLevel, selectedList and
 * resultList are shared by the handler, the adapter and the back and finish controls. Both exits
 * return resultList under "firstAndSecondAdType" with result code 3.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.InputToStringUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SelectAdTypeActivity extends Activity {

    /**
     * Created in onCreate before initViews, because loadAdTypes may post to it right away.
     */
    private AdTypeHandler handler;

    /**
     * arg1 0 means the first-level list is ready to bind, and arg1 1 means the second-level list
     * is ready to show.
     */
    public static class AdTypeHandler extends Handler {

        WeakReference<SelectAdTypeActivity> activityRef;

        public AdTypeHandler(SelectAdTypeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 0) {
                // A single item listener, set here, serves both levels and picks its behaviour
                // from inSecondLevel.
                activityRef.get().adapter.setData(activityRef.get().firstLevelList);
                activityRef.get().adTypeGrid.setAdapter(activityRef.get().adapter);
                activityRef.get().adTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i("ladidname", activityRef.get().firstAdTypeJson + "nima");
                        // A first-level tap clears the previous subtypes and restarts resultList
                        // with the tapped category as its first element.
                        if (activityRef.get().firstAdTypeJson != "" && !activityRef.get().inSecondLevel) {
                            activityRef.get().secondLevelList.clear();
                            activityRef.get().resultList.clear();
                            activityRef.get().resultList.add(activityRef.get().firstLevelList.get(position));
                            activityRef.get().loadSecondLevel(position);
                        }
                        // In the same tap as the category choice, inSecondLevel is still false,
                        // because it only flips when the arg1 1 message is handled later. A
                        // category tap therefore never also selects a subtype.
                        if (activityRef.get().inSecondLevel) {
                            // 如果点击的是已选择的，就取消选择
                            for (int i = 0; i < activityRef.get().selectedList.size(); i++) {
                                // Compared by reference, which matches because selectedList holds
                                // the same map objects the adapter serves.
                                if (activityRef.get().selectedList.get(i) == activityRef.get().adapter.getEntry(position)) {
                                    activityRef.get().selectedList.remove(i);
                                    activityRef.get().adapter.notifyDataSetChanged();
                                    // The finish button stays visible only while at least one
                                    // subtype is selected.
                                    if (activityRef.get().selectedList.size() > 0) {
                                        activityRef.get().finishButton.setVisibility(View.VISIBLE);
                                    } else {
                                        activityRef.get().finishButton.setVisibility(View.INVISIBLE);
                                    }
                                    return;
                                }
                            }
                            // Caps the selection at three. A fourth unselected tap shows the toast
                            // and adds nothing.
                            if (activityRef.get().selectedList.size() == 3) {
                                Toast.makeText(activityRef.get().getApplicationContext(), "最多选择三项", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            HashMap<String, String> entry = activityRef.get().adapter.getEntry(position);
                            activityRef.get().selectedList.add(entry);
                            activityRef.get().adapter.notifyDataSetChanged();
                            activityRef.get().finishButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            if (msg.arg1 == 1) {
                activityRef.get().adapter.setData(activityRef.get().secondLevelList);
                activityRef.get().adapter.notifyDataSetChanged();
                activityRef.get().inSecondLevel = true;
            }
        }
    }

    public static final int REQUEST_ADTYPE = 1;

    ImageView backButton;
    TextView finishButton;
    GridView adTypeGrid;
    /**
     * Null until populateFirstLevel runs, so the grid cannot be bound before the type list is
     * loaded.
     */
    ArrayList<HashMap<String, String>> firstLevelList;
    ArrayList<HashMap<String, String>> secondLevelList = new ArrayList<>();
    AdTypeResult adTypeResult;
    Gson gson = new Gson();
    /**
     * The raw type-list JSON, either cached or freshly fetched. The default "" means it is not
     * loaded yet.
     */
    String firstAdTypeJson;
    AdTypeAdapter adapter = new AdTypeAdapter();
    boolean inSecondLevel = false;
    /**
     * The chosen subtype maps, at most three. getView reads it to draw chosen entries with the
     * selected layout.
     */
    ArrayList<HashMap<String, String>> selectedList = new ArrayList<>();
    /**
     * Holds the chosen category first, with the selected subtypes appended on finish.
     */
    ArrayList<HashMap<String, String>> resultList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_adtype);
        handler = new AdTypeHandler(SelectAdTypeActivity.this);

        initViews();
    }

    @Override
    public void onBackPressed() {
        // Back from the second level returns to the categories, dropping the subtypes and the
        // selection. resultList keeps the old category until the next category tap clears it.
        if (inSecondLevel) {
            adapter.setData(firstLevelList);
            secondLevelList.clear();
            selectedList.clear();
            adapter.notifyDataSetChanged();
            finishButton.setVisibility(View.INVISIBLE);
            inSecondLevel = false;
        } else {
            super.onBackPressed();
        }
    }

    public void initViews() {
        backButton = findViewById(R.id.iv_back);
        adTypeGrid = findViewById(R.id.gv_adtype);
        finishButton = findViewById(R.id.tv_finished);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadAdTypes();
        setListeners();
    }

    public void setListeners() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the selection after the category. Example: category A with subtypes X
                // and Y chosen gives [A, X, Y].
                resultList.addAll(selectedList);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("firstAndSecondAdType", resultList);
                intent.putExtras(bundle);
                setResult(3, intent);
                SelectAdTypeActivity.this.finish();
            }
        });
    }

    public void loadSecondLevel(int firstType) {
        // Maps a grid position to an index in adTypeResult.data. Position 0 stays 0, position 1
        // becomes 2 and position 2 becomes 3.
        if (firstType >= 1) {
            firstType += 1;
        }
        Log.i("firstType", "" + firstType);
        // A category with no subtypes finishes at once, returning resultList with only the
        // category in it.
        if (adTypeResult.data.get(firstType).seconds.size() == 0) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("firstAndSecondAdType", resultList);
            intent.putExtras(bundle);
            setResult(3, intent);
            SelectAdTypeActivity.this.finish();

            return;
        }
        // Starts at index 1, so the first entry of seconds is not listed. Example: four subtypes
        // give three grid entries.
        for (int i = 1; i < adTypeResult.data.get(firstType).seconds.size(); i++) {
            HashMap<String, String> firstTypeEntry = new HashMap<>();
            firstTypeEntry.put("adname", adTypeResult.data.get(firstType).seconds.get(i).adname);
            firstTypeEntry.put("adtype", "" + (adTypeResult.data.get(firstType).seconds.get(i).secondtype));
            secondLevelList.add(firstTypeEntry);
        }

        // The list switch is handed to the handler so that it happens on the main thread.
        Message msg = new Message();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    public void loadAdTypes() {
        // Checks the cache first. When SpUtils returns the default "", nothing has been stored
        // yet.
        firstAdTypeJson = SpUtils.getString(this.getApplicationContext(), "firstAdType", "");

        if (!firstAdTypeJson.equals("")) {
            Log.i("从本地获取", "local");
            adTypeResult = gson.fromJson(firstAdTypeJson, AdTypeResult.class);
            populateFirstLevel(adTypeResult);
        } else {
            Log.i("从服务器获取", "server");
            final String url = ConstantValue.serverUrl + "/adType/getFirstType.do";
            // HttpURLConnection blocks, so the fetch runs on a plain background thread.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) new URL(url).openConnection();
                        con.setRequestMethod("GET");
                        con.setReadTimeout(3000);
                        con.setConnectTimeout(3000);
                        // Only a 200 response is parsed. For other codes or exceptions no message
                        // is sent and the grid stays unbound.
                        if (con.getResponseCode() == 200) {
                            String resultstr = InputToStringUtil.inputToString(con.getInputStream());
                            firstAdTypeJson = resultstr;
                            // Caches the raw JSON so that later openings take the local branch
                            // instead of fetching.
                            SpUtils.setString(SelectAdTypeActivity.this.getApplicationContext(), "firstAdType", firstAdTypeJson);
                            adTypeResult = gson.fromJson(resultstr, AdTypeResult.class);
                            populateFirstLevel(adTypeResult);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
            }.start();
        }
    }

    public void populateFirstLevel(AdTypeResult result) {
        firstLevelList = new ArrayList<>();
        for (int i = 0; i < result.data.size(); i++) {
            // Keeps only top-level entries, those whose secondtype is -1, and skips any with
            // firsttype 1.
            if (result.data.get(i).secondtype == -1 && result.data.get(i).firsttype != 1) {
                HashMap<String, String> firstTypeEntry = new HashMap<>();
                firstTypeEntry.put("adname", result.data.get(i).adname);
                // Stores the type number as a string, the form getView compares against.
                firstTypeEntry.put("adtype", "" + (result.data.get(i).firsttype));
                firstLevelList.add(firstTypeEntry);
            }
        }

        Message msg = new Message();
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    /**
     * setData must run before the grid queries it, because getCount dereferences data.
     */
    class AdTypeAdapter extends BaseAdapter {

        ArrayList<HashMap<String, String>> data;

        @Override
        public int getCount() {
            return data.size();
        }

        public void setData(ArrayList<HashMap<String, String>> list) {
            this.data = list;
        }

        public HashMap<String, String> getEntry(int position) {
            return data.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Unlike the click handler, this matches selected entries by their adtype string, and
            // a match is inflated with the highlighted layout.
            for (int i = 0; i < selectedList.size(); i++) {
                if (selectedList.get(i).get("adtype").equals(data.get(position).get("adtype"))) {
                    convertView = View.inflate(getApplicationContext(), R.layout.adtype_selected, null);
                    TextView adTypeName = convertView.findViewById(R.id.tv_ad_name);
                    adTypeName.setText(data.get(position).get("adname"));
                    return convertView;
                }
            }
            convertView = View.inflate(getApplicationContext(), R.layout.adtype, null);
            TextView adTypeName = convertView.findViewById(R.id.tv_ad_name);
            adTypeName.setText(data.get(position).get("adname"));
            return convertView;
        }
    }


}
