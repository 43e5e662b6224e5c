/*
 * Lists the user's past invoices and opens a detail screen for the one tapped. onCreate binds
 * views, wires the back and item-click handlers, then posts the user id, token and paging values.
 * handleResponse parses the reply, appends its entries to the shared invoices list, and installs a
 * new adapter that reads rows from that same list. The click handler passes the tapped invoice's
 * invoice_id to InvoiceHistoryDetailActivity.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.InvoiceResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

public class InvoiceHistoryActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private ListView invoiceListView;

    private OkHttpUtil httpUtil;
    private InvoiceHistoryAdapter adapter;
    /**
     * Shared backing list: handleResponse appends to it, and both the adapter and the item-click
     * handler index into it.
     */
    private List<InvoiceResult.Invoice> invoices = new ArrayList<>();

    /**
     * Neither value changes in this class, so each load asks for page 1 with at most 20 entries.
     */
    private int pageIndex = 1;
    private int pageSize = 20;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_history);

        bindViews();
        setListeners();
        loadInvoices();
    }

    public void bindViews() {
        backLayout = (RelativeLayout)this.findViewById(R.id.rl_back);
        invoiceListView = (ListView)this.findViewById(R.id.lv_invoice);
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        invoiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent headIntent = new Intent(InvoiceHistoryActivity.this, InvoiceHistoryDetailActivity.class);
                // Position i indexes invoices directly. This works because the adapter reports
                // invoices.size() rows in list order.
                headIntent.putExtra("invoice_id", invoices.get(i).invoice_id);
                startActivity(headIntent);
            }
        });
    }

    public void loadInvoices() {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/invoice/getHistoryInvoice.do";

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(InvoiceHistoryActivity.this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("pageIndex", "" + pageIndex);
        builder.addFormDataPart("pageSize", "" + pageSize);

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(InvoiceHistoryActivity.this) {
            @Override
            public void onSuccessData(String response) {
                Log.i("data", response);
                handleResponse(response);
            }

            @Override
            public void onError(String json) {

            }
        });
    }

    /**
     * A reply with null data leaves the list and the adapter untouched. Otherwise the entries are
     * appended rather than replacing the old ones, and a fresh adapter makes the ListView rebuild
     * from the whole list.
     */
    public void handleResponse(String response) {
        InvoiceResult invoiceResult = new Gson().fromJson(response, InvoiceResult.class);
        if (invoiceResult.data != null) {
            invoices.addAll(invoiceResult.data);
            adapter = new InvoiceHistoryAdapter();
            invoiceListView.setAdapter(adapter);
        }
    }

    private class InvoiceHistoryAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getInvoice(i);
        }

        @Override
        public int getCount() {
            return invoices.size();
        }

        public InvoiceResult.Invoice getInvoice(int i) {
            return invoices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused, and only its texts and status colour are reset below.
            if (view == null) {
                view = View.inflate(getApplicationContext(), R.layout.lv_invoice_history, null);
            }

            InvoiceResult.Invoice invoice = invoices.get(i);

            TextView invoiceHead = (TextView)view.findViewById(R.id.tv_invoice_head);
            TextView invoiceCost = (TextView)view.findViewById(R.id.tv_cost);
            TextView createdTime = (TextView)view.findViewById(R.id.tv_trade_date);
            TextView invoiceStatus = (TextView)view.findViewById(R.id.tv_invoice_status);
            // The first bind of a row view saves its default text colours in the tag, and every
            // bind restores them. This stops the green set for status "3" from carrying over when
            // the view is reused for another invoice.
            if (invoiceStatus.getTag() == null) {
                invoiceStatus.setTag(invoiceStatus.getTextColors());
            }
            invoiceStatus.setTextColor((ColorStateList) invoiceStatus.getTag());
            invoiceHead.setText(invoice.invoice_head);
            // The cost is shown through its toString() with a "￥" prefix, and created_time is
            // formatted by ParseTime.parseToDateTime.
            invoiceCost.setText("￥" + invoice.cost.toString());

            createdTime.setText("交易日期:" + ParseTime.parseToDateTime(invoice.created_time));

            // Status codes "1" to "4" map to the four labels, and only "3" changes the colour.
            if (invoice.invoice_status.equals("1")) {
                invoiceStatus.setText("开票中...");
            } else if (invoice.invoice_status.equals("2")) {
                invoiceStatus.setText("邮寄中...");
            } else if (invoice.invoice_status.equals("3")) {
                invoiceStatus.setText("已完成");
                invoiceStatus.setTextColor(getResources().getColor(R.color.myGreen));
            } else if (invoice.invoice_status.equals("4")) {
                invoiceStatus.setText("退票中...");
            }

            return view;
        }
    }
}
