/*
 * Shows a three-level job category tree in a list and lets the user drill down and pick entries,
 * then returns the picks to the caller. In single mode, tapping a row that has no children marks
 * it and keeps it as the only pick; in multi mode, checkboxes toggle several entries. The data is
 * a JSON string read from SpUtils, or fetched from the server when the cache is empty or its
 * stored version is behind; parseJobCodes turns it into JobResult and installs the adapter. The
 * level field decides which of jobCodes, secondJobs or thirdJobs the adapter reads, and item
 * clicks and back presses move level up and down, clearing selections each time. toggleSelection
 * keeps selectedItems and selectedPositions in step, the adapter reads selectedPositions to draw
 * marks, and submit returns selectedItems in a JobCodeSelect.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.JobCodeSelect;
import com.torsaren.miaoxiaoguanggao.entity.JobResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择职业界面
 */
public class SelectJobActivity extends Activity {
    ImageView backButton;
    ListView listView;
    private OkHttpUtil httpUtil;
    /**
     * Top-level categories from the parsed JSON; stays null until parseJobCodes runs.
     */
    List<JobResult.JobCode> jobCodes;
    /**
     * Children of the level-0 row that was last tapped; replaced on each drill-down from level 0.
     */
    private List<JobResult.JobCodeSecond> secondJobs;
    /**
     * Children of the level-1 row that was last tapped; may be null or empty, and in that case
     * level stays 1 and the row acts as a leaf.
     */
    private List<JobResult.JobCodeThird> thirdJobs;
    private SelectJobAdapter adapter;
    /**
     * Used only by parseJobCodes to map the JSON onto JobResult.
     */
    Gson gson = new Gson();

    //存放被选中的选项
    private List<HashMap<String,String>> selectedItems = new ArrayList<HashMap<String, String>>();
    //存放当前选中项的位置
    private int singlePosition = -1;
    /**
     * Set to true on every single-mode pick at a leaf row.
     */
    private boolean selectionMade = false;

    //存放被选中的选项位置列表
    private List<Integer> selectedPositions = new ArrayList<Integer>();

    //标识当前所处的层级(从第零层开始，最多三层)
    private int level = 0;

    /**
     * True means a leaf row tap shows the iv_selected marker and keeps one pick. False means the
     * cb_select checkboxes toggle picks and leaf row taps do nothing. Starts in single mode.
     */
    private boolean singleMode = true;

    //标记该活动是否来源于用户信息界面
    private boolean fromUserInfo = false;


    /**
     * A "from" extra equal to "userInfo" turns on two limits: multi mode is refused at level 0,
     * and at most three entries can be checked.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_job);
        //标记该活动是否来源于用户信息界面
        String userInfo = getIntent().getStringExtra("from");
        // The extra may be absent, so it is checked for null before the equals call.
        if (userInfo!=null) {
            if (userInfo.equals("userInfo")) {
                fromUserInfo = true;
            }
        }
        // initViews must run before bindListeners, because the listeners are attached to the views
        // that initViews looks up.
        initViews();
        bindListeners();
    }

    /**
     * Back moves up one level and drops every pick, because selectedPositions only makes sense for
     * the list currently shown; at level 0 the activity closes.
     */
    @Override
    public void onBackPressed() {
        //返回上一层；来自用户信息界面且处于多选时，还原单选模式
        if (level==2) {
            //刷新显示，消除当前界面的ImageView
            adapter.notifyDataSetChanged();
            level = 1;
            //清除被选择选项
            selectedItems.clear();
            selectedPositions.clear();
        }else if (level==1){
            // In the user-info flow, multi mode is not allowed at level 0, so returning there
            // switches back to single mode. It restores the same button styling that the single
            // button's handler applies.
            if (fromUserInfo && !singleMode){
                singleMode = !singleMode;
                singleButton.setBackgroundResource(R.drawable.shape_corner_blue_left);
                singleButton.setTextColor(getResources().getColor(R.color.white_background));
                multiButton.setTextColor(getResources().getColor(R.color.black));
                multiButton.setBackgroundResource(R.drawable.ad_photo_bg);
            }
            //刷新显示，消除当前界面的ImageView
            adapter.notifyDataSetChanged();
            level=0;
            //清除被选择选项
            selectedItems.clear();
            selectedPositions.clear();
        }else{
            //清除被选择选项
            selectedItems.clear();
            selectedPositions.clear();
            // Finishing from level 0 sets no result, so the caller gets no job code.
            super.onBackPressed();
        }
    }

    /**
     * If loadJobCodes has to go to the network, the adapter is installed only when the response
     * arrives. Until then the list has no adapter.
     */
    public void initViews() {
        listView = (ListView) findViewById(R.id.lv_job);
        backButton = (ImageView) findViewById(R.id.iv_back);
        singleButton = (TextView) findViewById(R.id.tv_single);
        multiButton = (TextView) findViewById(R.id.tv_multi);
        submitButton = (TextView) findViewById(R.id.tv_submit);
        //加载职业
        loadJobCodes();
    }

    /**
     * 先从缓存中取出数据，在进行解析
     */
    public void loadJobCodes(){
        //获取缓存数据
        String jobcode = SpUtils.getString(this, "jobcode", "");
        int jobVersion = SpUtils.getInt(getApplicationContext(), "jobVersion", 0);
        int newJobVersion = SpUtils.getInt(getApplicationContext(), "newJobVersion", 0);
        // Fetch when nothing is cached or when newJobVersion is ahead of jobVersion, for example
        // jobVersion 3 and newJobVersion 4. Both default to 0, so with no versions stored, only an
        // empty cache triggers a fetch.
        if (TextUtils.isEmpty(jobcode) || newJobVersion>jobVersion) {
            //网络请求
            fetchJobCodes();
        }else{
            //进行解析
            parseJobCodes(jobcode);
        }
    }

    /**
     * 网络请求，获取数据并存入缓存中
     */
    public void fetchJobCodes(){
        // Created once and reused if fetchJobCodes is called again.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        String url = ConstantValue.serverUrl + "/user/getJobCode.do";
        // On failure the error is only logged, so parseJobCodes never runs and the list stays
        // without an adapter.
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                Log.i("error",error);
            }

            // The raw response is cached under "jobcode" before parsing, so the next launch can
            // skip the request until the version numbers differ again.
            @Override
            public void onSuccessData(String data) {
                //存入缓存中
                SpUtils.setString(SelectJobActivity.this.getApplicationContext(), "jobcode", data);
                //进行解析
                SelectJobActivity.this.parseJobCodes(data);
            }
        });
    }

    /**
     * 对json进行解析
     * @param data
     */
    public void parseJobCodes(String data){
        // Both the cache path and the network path end here.
        JobResult jobResult = gson.fromJson(data, JobResult.class);
        jobCodes = jobResult.data;
        int newJobVersion = SpUtils.getInt(getApplicationContext(), "newJobVersion", 0);
        // Copying newJobVersion into jobVersion makes the two equal, so later loadJobCodes calls
        // use the cache until newJobVersion is raised again.
        SpUtils.setInt(getApplicationContext(),"jobVersion",newJobVersion);
        // A new adapter is built on each parse; it reads the activity's lists and level directly
        // instead of holding copies.
        adapter = new SelectJobAdapter();
        //加载数据
        listView.setAdapter(adapter);
    }

    /**
     * Looked up in initViews and used by the mode-switch handlers and onBackPressed to restyle the
     * two toggle buttons.
     */
    TextView singleButton;
    TextView multiButton;
    TextView submitButton;
    public void bindListeners() {
        //返回键按钮点击监听
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back icon shares onBackPressed, so it also goes up a level before
                // it closes the screen.
                onBackPressed();
            }
        });
        //提交按钮被点击
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting with nothing picked is ignored and the screen stays open.
                if (selectedItems.size() == 0) {
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                JobCodeSelect jobCodeSelect = new JobCodeSelect();
                // Each map carries "jobcode" and "jobname" keys, in the order the picks were made.
                jobCodeSelect.setSelectedJobCode(selectedItems);
                bundle.putSerializable("jobcode",jobCodeSelect);
                intent.putExtras(bundle);
                // The caller has to match result code 4 to read the "jobcode" extra.
                setResult(4,intent);
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Which list the position indexes into depends on the level that is showing when
                // the row is tapped.
                switch (level) {
                    case 0:
                        Log.i("first", "wocao");
                        Log.i("singleSelectPosition", "" + singlePosition);
                        // A level-0 row always drills down: its children become secondJobs and any
                        // earlier pick is dropped.
                        JobResult.JobCode jobCode1 = jobCodes.get(position);
                        secondJobs = jobCode1.secondJob;
                        selectedItems.clear();
                        selectedPositions.clear();
                        singlePosition = -1;
                        level = 1;
                        //刷新界面
                        adapter.notifyDataSetChanged();
                        // Scrolls the new list back to its first row.
                        listView.setSelection(0);
                        break;
                    case 1:
                        Log.i("second", "fuck");
                        Log.i("singleSelectPosition", "" + singlePosition);
                        JobResult.JobCodeSecond jobCode2 = secondJobs.get(position);
                        thirdJobs = jobCode2.jobCodeThirds;
                        //判断下一层是否有数据
                        if (thirdJobs == null || thirdJobs.size() <= 0) {
                            // When a different row was picked earlier, the markers on all visible
                            // rows are hidden. count is the index of the last visible child; for
                            // example, visible positions 5 to 12 give count 7, so children 0
                            // through 7 are reset.
                            if (singleMode && position != singlePosition && singlePosition!=-1) {
                                //当前模式为单选的情况下，且选择位置不同
                                //清除当前ImageView
                                int count = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                                for (int i = 0; i <= count; i++) {
                                    View itemView = listView.getChildAt(i);
                                    ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_selected);
                                    imageView.setVisibility(View.INVISIBLE);
                                }
                            }
                            // In multi mode a leaf row tap changes nothing; picks come only from
                            // the checkboxes.
                            if (singleMode) {
                                //清空原来的被选项
                                selectedPositions.clear();
                                selectedItems.clear();

                                // Both lists were just cleared, so toggleSelection always adds
                                // here and the tapped row becomes the only pick. Tapping the same
                                // row twice leaves it picked.
                                singlePosition = position;
                                selectionMade = true;
                                //在CheckBox处显示选中后的ImageView
                                ImageView imageView = (ImageView) view.findViewById(R.id.iv_selected);
                                imageView.setVisibility(View.VISIBLE);
                                //添加被选中项
                                toggleSelection(position);
                            }
                            //已经是最后一层
                            break;
                        }
                        // Opening a level-1 row with children drops the picks and shows its
                        // children as level 2.
                        selectedItems.clear();
                        selectedPositions.clear();
                        singlePosition = -1;
                        level = 2;
                        //刷新界面
                        adapter.notifyDataSetChanged();
                        listView.setSelection(0);
                        break;
                    case 2:
                        Log.i("third", "shit");
                        Log.i("singleSelectPosition", "" + singlePosition);
                        //已经是最后一层
                        JobResult.JobCodeThird jobCode3 = thirdJobs.get(position);
                        // Level 2 is always the last level, so every row here is handled like a
                        // level-1 leaf: in single mode it hides the old marker and records this
                        // row as the only pick.
                        if (singleMode && position != singlePosition && singlePosition!=-1) {
                            //当前模式为单选的情况下，且选择位置不同
                            //清除当前ImageView
                            int count = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                            for (int i = 0; i <= count; i++) {
                                View itemView = listView.getChildAt(i);
                                ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_selected);
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (singleMode) {
                            //清空原来的被选项
                            selectedPositions.clear();
                            selectedItems.clear();

                            singlePosition = position;
                            selectionMade = true;
                            //在CheckBox处显示选中后的ImageView
                            ImageView imageView = (ImageView) view.findViewById(R.id.iv_selected);
                            imageView.setVisibility(View.VISIBLE);
                            //添加被选中项
                            toggleSelection(position);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        //切换单选
        singleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Already in single mode, so there is nothing to undo.
                if (singleMode) {
                    return;
                }
                singleMode = true;
                singleButton.setBackgroundResource(R.drawable.shape_corner_blue_left);
                singleButton.setTextColor(getResources().getColor(R.color.white_background));
                multiButton.setTextColor(getResources().getColor(R.color.black));
                multiButton.setBackgroundResource(R.drawable.ad_photo_bg);
                //隐藏CheckBox
                int count = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                for (int i = 0; i <= count; i++) {
                    View itemView = listView.getChildAt(i);
                    CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.cb_select);
                    checkBox.setChecked(false);
                    checkBox.setVisibility(View.GONE);
                }
                //清除被选择选项
                selectedPositions.clear();
                selectedItems.clear();
            }
        });
        //切换多选
        multiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the user-info flow, multi mode is refused on the top level.
                if (fromUserInfo && level == 0) {
                    return;
                }
                // Only a real switch from single mode clears state; pressing multi again while in
                // multi mode keeps the checked picks.
                if (singleMode) {
                    singleMode = false;
                    multiButton.setBackgroundResource(R.drawable.shape_corner_blue_right);
                    multiButton.setTextColor(getResources().getColor(R.color.white_background));
                    singleButton.setTextColor(getResources().getColor(R.color.black));
                    singleButton.setBackgroundResource(R.drawable.ad_photo_bg);
                    //显示CheckBox
                    int count = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                    for (int i = 0; i <= count; i++) {
                        View itemView = listView.getChildAt(i);
                        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.cb_select);
                        checkBox.setVisibility(View.VISIBLE);
                    }
                    //清空ImageView
                    Log.i("singleSelectPosition", "" + singlePosition);
                    // The markers are hidden only if a single-mode pick exists.
                    if (singlePosition!=-1) {
                        int lastChildIndex = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                        for (int i = 0; i <= lastChildIndex; i++) {
                            View itemView = listView.getChildAt(i);
                            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_selected);
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Resetting singlePosition means the next single-mode pick does not try to
                    // clear markers that are already hidden.
                    singlePosition = -1;
                    //清除被选择选项
                    selectedItems.clear();
                    selectedPositions.clear();
                }
            }
        });

    }

    /**
     * 根据当前层级添加或移除被选中的选项
     * @param position
     */
    public void toggleSelection(int position){
        // Set when the tapped entry is already picked, so it is removed instead of added.
        boolean exist = false;
        // The level picks the list that position indexes into, so picks are always taken from the
        // list currently shown.
        if (level==0) {
            JobResult.JobCode jobCode = jobCodes.get(position);
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("jobcode",jobCode.jobcode);
            map.put("jobname",jobCode.jobname);
            for (int i=0;i<selectedItems.size();i++){
                // Picks are matched by jobcode. Integer.valueOf makes remove delete the value
                // rather than an index: with selectedPositions [2, 5], toggling 5 leaves [2],
                // while remove(5) would treat 5 as an index past the end.
                if (jobCode.jobcode.equals(selectedItems.get(i).get("jobcode"))){
                    selectedItems.remove(i);
                    selectedPositions.remove(Integer.valueOf(position));
                    exist = true;
                    break;
                }
            }
            // New picks are added to both lists together, so entry i of selectedItems and entry i
            // of selectedPositions describe the same row.
            if (!exist) {
                selectedPositions.add(position);
                selectedItems.add(map);
            }
        } else if (level==1) {
            // Same toggle as level 0, applied to secondJobs.
            JobResult.JobCodeSecond jobCodeSecond = secondJobs.get(position);
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("jobcode",jobCodeSecond.jobcode);
            map.put("jobname",jobCodeSecond.jobname);
            for (int i=0;i<selectedItems.size();i++){
                if (jobCodeSecond.jobcode.equals(selectedItems.get(i).get("jobcode"))){
                    selectedItems.remove(i);
                    selectedPositions.remove(Integer.valueOf(position));
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                selectedPositions.add(position);
                selectedItems.add(map);
            }
        } else {
            // Any level other than 0 or 1 is treated as level 2 and reads thirdJobs.
            JobResult.JobCodeThird jobCodeThird = thirdJobs.get(position);
            HashMap<String,String> map = new HashMap<String, String>();
            map.put("jobcode",jobCodeThird.jobcode);
            map.put("jobname",jobCodeThird.jobname);
            for (int i=0;i<selectedItems.size();i++){
                if (jobCodeThird.jobcode.equals(selectedItems.get(i).get("jobcode"))){
                    selectedItems.remove(i);
                    selectedPositions.remove(Integer.valueOf(position));
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                selectedPositions.add(position);
                selectedItems.add(map);
            }
        }
    }

    /**
     * 自定义Adapter
     */
    class SelectJobAdapter extends BaseAdapter {

        /**
         * Must follow the same level choice as onItemClick and toggleSelection, or positions would
         * index the wrong list.
         */
        @Override
        public int getCount() {
            if (level == 0) {
                return jobCodes.size();
            } else if (level == 1) {
                return secondJobs.size();
            } else {
                return thirdJobs.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return getJobCode(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is never used, so each row's
            // arrow, checkbox and marker state is rebuilt from level, singleMode and
            // selectedPositions.
            View view = View.inflate(getApplicationContext(), R.layout.select_item, null);

            TextView areaName = (TextView) view.findViewById(R.id.tv_area_name);
            ImageView more = (ImageView) view.findViewById(R.id.iv_more);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_select);
            ImageView selectImageView = (ImageView) view.findViewById(R.id.iv_selected);

            // Hidden by default. Level-2 rows never show the arrow because that level has no
            // children.
            more.setVisibility(View.INVISIBLE);
            //默认没有被勾选的check box
            checkBox.setChecked(false);
            String name =null;
            if (level == 0) {
                name = jobCodes.get(position).jobname;
                // The arrow shows only when the entry has at least one child.
                if (jobCodes.get(position).secondJob != null&& jobCodes.get(position).secondJob.size()>0) {
                    more.setVisibility(View.VISIBLE);
                } else {
                    more.setVisibility(View.INVISIBLE);
                }
            } else if (level == 1) {
                name = secondJobs.get(position).jobname;
                if (secondJobs.get(position).jobCodeThirds != null&& secondJobs.get(position).jobCodeThirds.size()>0) {
                    more.setVisibility(View.VISIBLE);
                } else {
                    more.setVisibility(View.INVISIBLE);
                }
            } else {
                name = thirdJobs.get(position).jobname;
            }
            //是否为单选
            if (singleMode) {
                checkBox.setVisibility(View.GONE);
                // The loop tests the same condition each time: a row gets the marker when it is
                // the last entry of selectedPositions. In single mode that list holds at most one
                // entry.
                for (int i=0;i<selectedPositions.size();i++) {
                    //用最新一次被点击的元素来确定显示
                    if (position == selectedPositions.get(selectedPositions.size()-1)) {
                        selectImageView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // In multi mode, every position listed in selectedPositions is drawn checked.
                checkBox.setVisibility(View.VISIBLE);
                for (int i=0;i<selectedPositions.size();i++) {
                    if (position == selectedPositions.get(i)) {
                        checkBox.setChecked(true);
                    }
                }
            }

            // The listener captures position, so toggleSelection works on the row this view was
            // built for.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the user-info flow, once three entries are picked, any checkbox tap is
                    // refused, but a tap on an already picked row still removes it. For example,
                    // with rows 1, 4 and 7 picked, tapping 4 leaves 1 and 7, while tapping 9 keeps
                    // three picks and unchecks 9; both show the toast.
                    if (fromUserInfo && selectedItems.size()>=3){
                        //多选只能勾选3项
                        for (int i=0;i<selectedPositions.size();i++) {
                            if (position == selectedPositions.get(i)) {
                                //移除该项
                                toggleSelection(position);
                            }
                        }
                        checkBox.setChecked(false);
                        Toast.makeText(SelectJobActivity.this, "最多选三项", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The CheckBox has already flipped its own checked state, and toggleSelection
                    // makes the lists match it by adding or removing the row.
                    toggleSelection(position);
                }
            });

            // Each row shows the jobname of its entry at the current level.
            areaName.setText(name);
            areaName.setTextColor(Color.BLACK);
            return view;
        }

        public JobResult.JobCode getJobCode(int position) {
            return null;
        }
    }
}
