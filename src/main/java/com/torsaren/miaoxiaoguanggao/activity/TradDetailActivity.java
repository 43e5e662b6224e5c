/*
 * Shows the logged-in user's transaction records as a paged list that grows as the user scrolls,
 * and opens a detail screen when a record is tapped. onCreate binds the views and listeners, then
 * requests page 1. Scrolling to within five rows of the end raises pageIndex and requests the next
 * page. Each request posts the user id, token, page index and page size as a multipart form, and
 * the parsed rows are appended to tradDetails, which the inner adapter reads. pageIndex and
 * isLoading are shared by the scroll listener and the request callbacks, so a failed or blocked
 * load rolls the page number back.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.TradDetailResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

public class TradDetailActivity extends AppCompatActivity
{

    private RelativeLayout backLayout;
    private ListView listView;
    private OkHttpUtil httpUtil;
    /**
     * 1-based number of the last requested page; raised before a scroll-triggered load and lowered
     * again if that load fails or is blocked.
     */
    private int pageIndex = 1;
    private int pageSize = 20;

    /**
     * Every record loaded so far, in page order; new pages are appended, never replaced, and both
     * the adapter and the item click handler index into it.
     */
    private List<TradDetailResult.TradDetail> tradDetails = new ArrayList<>();
    private TradDetailAdapter adapter = new TradDetailAdapter();

    /**
     * True while a scroll-triggered load is in flight, so idle events during that time request no
     * further page.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trad_detail);
        initViews();
        initListeners();
        fetchTradDetails();
    }

    public void initViews()
    {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        listView = (ListView) findViewById(R.id.lv_trad);
    }

    public void initListeners()
    {
        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState == (SCROLL_STATE_IDLE))
                {
                    // The threshold is checked only once a scroll comes to rest; e.g. with 20 rows
                    // loaded, a last visible position of 15 or more starts page 2.
                    int position = listView.getLastVisiblePosition();
                    Log.i("滑动结束了","qunimade"+position);
                    /*
                     * 滑动到接近列表底部时加载下一页
                     */
                    if (position >= listView.getCount() - 5)
                    {
                        if (isLoading)
                        {
                            return;
                        }
                        isLoading = true;
                        // Incremented before the request so fetchTradDetails sends the new page
                        // number; the failure paths undo this.
                        pageIndex++;
                        fetchTradDetails();

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The click position indexes tradDetails directly; the extra keys must match those
                // read in TradDetailCheckActivity, with pay_type sent as method_type and
                // description as method.
                Intent intent = new Intent(TradDetailActivity.this, TradDetailCheckActivity.class);
                intent.putExtra("ad_title", tradDetails.get(position).adTitle);
                intent.putExtra("money", tradDetails.get(position).total_amount);
                intent.putExtra("method_type", tradDetails.get(position).pay_type);
                intent.putExtra("method", tradDetails.get(position).description);
                intent.putExtra("created_time", tradDetails.get(position).created_time);
                intent.putExtra("nickname", tradDetails.get(position).nickName);
                startActivity(intent);
            }
        });

    }

    public void fetchTradDetails()
    {

        // Without a login nothing is requested, and a page load started by scrolling is undone.
        if (!CommonUtils.checkLogin(this))
        {
            if (isLoading)
            {
                isLoading = false;
                pageIndex--;
            }
            return;
        }

        String url = ConstantValue.serverUrl + "/order/getOrder.do";

        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        // The HTTP helper is created on the first request and reused for later pages.
        if (httpUtil == null)
        {
            httpUtil = new OkHttpUtil(TradDetailActivity.this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();

        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        builder.addFormDataPart("token", token);

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this)
        {
            @Override
            public void onError(String msg)
            {
                Log.i("msg", msg);
                // Page 1 is never decremented, so pageIndex stays at least 1; clearing the flag
                // lets the next idle scroll retry.
                if (pageIndex > 1)
                {
                    pageIndex--;
                }
                isLoading = false;
            }

            @Override
            public void onSuccessData(String data)
            {
                // The flag is cleared before parsing, so a later scroll can load again even if
                // this page turns out empty.
                isLoading = false;
                handleResponse(data);
            }
        });
    }

    public void handleResponse(String data)
    {
        TradDetailResult tradDetailResult = CommonUtils.getGson().fromJson(data, TradDetailResult.class);
        // An empty or missing data list leaves both the list and the adapter unchanged.
        if (tradDetailResult.data != null && tradDetailResult.data.size() > 0)
        {
            tradDetails.addAll(tradDetailResult.data);
            // The adapter is attached only when page 1 arrives with rows; later pages just notify
            // it of the appended items.
            if (pageIndex == 1)
            {
                listView.setAdapter(adapter);
            } else
            {
                adapter.notifyDataSetChanged();
            }
        }
        // A status of -1 is treated as an expired login: stored login data is cleared and the user
        // is told to log in again, whether or not rows were added above.
        if (tradDetailResult.status == -1) {
            CommonUtils.clearLoginData(getApplicationContext());
            ToastUtil.show(getApplicationContext(), "登录已失效，请重新登录");
        }
    }



    /**
     * Adapter over tradDetails; item ids are simply the positions.
     */
    class TradDetailAdapter extends BaseAdapter
    {

        @Override
        public Object getItem(int position)
        {
            return getTradDetail(position);
        }

        @Override
        public int getCount()
        {
            return tradDetails.size();
        }

        public TradDetailResult.TradDetail getTradDetail(int position)
        {
            return tradDetails.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            if (convertView == null)
            {
                // A row view is inflated only when there is none to recycle; the four TextViews
                // are looked up again on every call.
                view = View.inflate(getApplicationContext(), R.layout.trad_detail, null);
            } else
            {
                view = convertView;
            }
            TextView tv_description = (TextView) view.findViewById(R.id.tv_description);
            TextView tv_total = (TextView) view.findViewById(R.id.tv_total);
            TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
            TextView tv_balance = (TextView) view.findViewById(R.id.tv_balance);

            tv_description.setText(tradDetails.get(position).description);

            // Pay types "1" and "2" are shown as outgoing with a minus sign, all others as
            // incoming with a plus. One trailing "0" is dropped from the amount, e.g. "5.00"
            // becomes "-5.0" for type "1".
            if (tradDetails.get(position).pay_type.equals("1") || tradDetails.get(position).pay_type.equals("2"))
            {
                if (tradDetails.get(position).total_amount.endsWith("0"))
                {
                    tv_total.setText("-" + tradDetails.get(position).total_amount.substring(0,tradDetails.get(position).total_amount.length()-1));
                }else{
                    tv_total.setText("-" + tradDetails.get(position).total_amount);
                }
            } else {

                if (tradDetails.get(position).total_amount.endsWith("0"))
                {
                    tv_total.setText("+" + tradDetails.get(position).total_amount.substring(0,tradDetails.get(position).total_amount.length()-1));
                }else{
                    tv_total.setText("+" + tradDetails.get(position).total_amount);
                }
            }
            // The balance gets the same single-zero trim, so "30.10" is shown as "余额：30.1".
            if (tradDetails.get(position).balance.endsWith("0"))
            {
                tv_balance.setText("余额：" + tradDetails.get(position).balance.substring(0,tradDetails.get(position).balance.length()-1));
            }else{
                tv_balance.setText("余额：" + tradDetails.get(position).balance);
            }
            tv_time.setText(ParseTime.parseToDateTimeWithSeconds(tradDetails.get(position).created_time));
            return view;
        }
    }
}
