/*
 * Lists the user's invoiceable orders, lets the user tick rows, and submits the ticked orders' ids
 * in one invoice application. loadInvoices fetches the rows into invoices along with two
 * completion flags, and applyForInvoice requires both flags to be "1" before sending. Selection is
 * kept in step across each Invoice's isSelected flag, selectedInvoiceIds keyed by list position,
 * selectedTotal and the count label. Row checkboxes, the select-all box and the rebuild methods
 * all update these together. After a successful application, or when the detail screen returns
 * cancelled with data, rows are removed and totals and position keys are recomputed from what
 * remains.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.InvoiceResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

/**
 * 选择订单申请开票页面
 */

public class InvoiceApplyActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private ListView invoiceListView;
    /**
     * Rows shown by the adapter; positions in this list are the keys used by selectedInvoiceIds,
     * selectedPositions and selectedPosition.
     */
    private List<InvoiceResult.Invoice> invoices = new ArrayList<InvoiceResult.Invoice>();
    private TextView availableAmountText;
    private TextView selectedAmountText;
    private TextView selectedCountText;
    private CheckBox selectAllCheckBox;
    private TextView applyInvoiceButton;
    private OkHttpUtil httpUtil;
    private InvoiceListAdapter adapter;
    /**
     * Completion flags copied from the list reply; applyForInvoice sends nothing unless both equal
     * "1".
     */
    private String invoiceHeadFinished;
    private String invoicePostFinished;

    /**
     * Sum of cost over all listed rows, rebuilt from the rows on load and after each removal.
     */
    BigDecimal availableTotal = new BigDecimal("0");
    /**
     * Sum of cost over ticked rows. addSelection and removeSelection adjust it one row at a time,
     * while selectAll and the two rebuild methods recompute it.
     */
    BigDecimal selectedTotal = new BigDecimal("0");
    /**
     * Maps list position to invoice_id for each ticked row. Its size is the selected count shown
     * to the user, and it is compared with invoices.size() to drive the select-all box.
     */
    private SparseArray selectedInvoiceIds = new SparseArray();
    /**
     * Positions included in the last application, consumed by removeAppliedInvoices to drop those
     * rows.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_apply);
        findViews();
        setListeners();
        loadInvoices();
    }

    public void findViews() {
        backLayout = findViewById(R.id.rl_back);
        invoiceListView = findViewById(R.id.lv_invoice);
        availableAmountText = findViewById(R.id.tv_available_item);
        selectedAmountText = findViewById(R.id.tv_select_item);
        selectedCountText = findViewById(R.id.tv_select_item_num);
        selectAllCheckBox = findViewById(R.id.cb_select_all);
        applyInvoiceButton = findViewById(R.id.tv_apply_invoice);
    }

    public void setListeners() {

        backLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    selectAll();
                } else {
                    deselectAll();
                }
            }
        });

        applyInvoiceButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                applyForInvoice();
            }
        });

        invoiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Remembers which row opened the detail screen so removeSelectedInvoice can drop
                // it when that screen returns cancelled with data.
                selectedPosition = i;
                Intent intent = new Intent(InvoiceApplyActivity.this, InvoiceDetailActivity.class);
                intent.putExtra("invoice_id",invoices.get(i).invoice_id);
                startActivityForResult(intent, 0);
            }
        });

        invoiceListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    int last = invoiceListView.getLastVisiblePosition();
                    Log.i("滑动结束了", "qunimade" + last);
                    if (last >= invoiceListView.getCount() - 5) {
                        Log.i("haha", "hahha");
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });


    }

    private class InvoiceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return invoices.size();
        }

        @Override
        public Object getItem(int i) {
            return getInvoice(i);
        }

        public InvoiceResult.Invoice getInvoice(int i) {
            return invoices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Row views are recycled, so every call rebinds the texts and replaces the checkbox
            // listener for position i.
            if(view == null) {
                view = View.inflate(InvoiceApplyActivity.this.getApplicationContext(), R.layout.lv_invoice_apply, null);
            }
            final InvoiceResult.Invoice invoice = invoices.get(i);

            TextView costText = (TextView)view.findViewById(R.id.tv_cost);
            TextView outTradeNoText = (TextView)view.findViewById(R.id.tv_order_no);
            TextView tradeDateText = (TextView)view.findViewById(R.id.tv_trade_date);
            CheckBox selectionBox = (CheckBox)view.findViewById(R.id.cb_selected);
            costText.setText("￥"+invoice.cost);
            outTradeNoText.setText("订单号:"+invoice.out_trade_no);
            tradeDateText.setText("交易日期:"+ ParseTime.parseToDateTime(invoice.created_time));
            // The listener is set before setChecked below, so the state change reaches this row's
            // listener rather than one left from the view's previous position. The isSelected
            // guards then return early because the flag already matches, leaving totals untouched.
            selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    if(isChecked) {
                        if (invoice.isSelected) {
                            return;
                        }
                        invoices.get(i).isSelected = true;
                        // The position is recorded before addSelection, which reads the map size
                        // for the count label and to tick select-all once every row is selected.
                        selectedInvoiceIds.append(i, invoice.invoice_id);
                        addSelection(i);

                    } else {
                        if (!invoice.isSelected) {
                            return;
                        }
                        invoices.get(i).isSelected = false;
                        removeSelection(i);
                        selectedInvoiceIds.delete(i);
                        selectedCountText.setText("已选择" + selectedInvoiceIds.size() + "笔账单");
                        // Any untick means not every row is selected, so select-all is unchecked;
                        // deselectAll explains why this does not clear the other rows.
                        selectAllCheckBox.setChecked(false);

                    }
                }

            });
            selectionBox.setChecked(invoice.isSelected);

            return view;

        }

    }

    public void loadInvoices() {

        // Credentials come from SpUtils, with empty strings when absent.
        String user_id = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        String url = ConstantValue.serverUrl + "/invoice/getAllInvoice.do";

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", user_id);
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                parseInvoices(data);
            }

            @Override
            public void onError(String error) {

            }
        });


    }

    /**
     * Appends the reply's rows and sums each cost into availableTotal. A null reply or null data
     * leaves the screen unchanged. Example: costs 10.00 and 5.50 give a label of ￥15.50.
     */
    public void parseInvoices(String myData){
        Gson gson=new Gson();
        InvoiceResult vo=null;
        if(myData!=null){
            vo=gson.fromJson(myData, InvoiceResult.class);
            if(vo.data!=null){
                invoices.addAll(vo.data);
                invoiceHeadFinished = vo.isFinishInvoiceHead;
                invoicePostFinished = vo.isFinishInvoicePost;
                // The adapter is created only once rows have arrived; later methods call
                // notifyDataSetChanged on it.
                adapter = new InvoiceListAdapter();
                invoiceListView.setAdapter(adapter);
                for (int i = 0; i < invoices.size(); i++) {
                    availableTotal = availableTotal.add(invoices.get(i).cost);
                }
                availableAmountText.setText("可开票的金额：￥"+availableTotal.toString());
            }else{
                return;
            }
        }else{
            return;
        }
    }

    public void selectAll() {
        // Starting from zero and summing every cost keeps rows that were already ticked from being
        // counted twice. Appending a position that is already present replaces its entry, so the
        // count ends equal to invoices.size().
        selectedTotal = new BigDecimal("0");
        for (int i = 0; i < invoices.size(); i++) {
            invoices.get(i).isSelected = true;
            selectedInvoiceIds.append(i, invoices.get(i).invoice_id);
            selectedTotal = selectedTotal.add(invoices.get(i).cost);
        }
        if (adapter != null) {
            // Rebinding the rows ticks their boxes; the row listeners see isSelected already true
            // and return without touching totals.
            adapter.notifyDataSetChanged();
        }
        selectedAmountText.setText("已选金额：￥" + selectedTotal.toString());
        selectedCountText.setText("已选择" + selectedInvoiceIds.size() + "笔账单");
    }

    public void deselectAll() {
        // This also runs when a single row is unticked, because that row's listener unchecks
        // select-all. By then the row has left the map and the sizes differ, so nothing else is
        // cleared. Only a direct untick of select-all while every row is selected clears
        // everything.
        if (invoices.size() == selectedInvoiceIds.size()) {
            for (int i = 0; i < invoices.size(); i++) {
                invoices.get(i).isSelected = false;
                selectedInvoiceIds.delete(i);
                // Subtracting every cost from a total that covered all rows brings it back to
                // zero.
                selectedTotal = selectedTotal.subtract(invoices.get(i).cost);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            selectedAmountText.setText("已选金额：￥" + selectedTotal.toString());
            selectedCountText.setText("已选择" + selectedInvoiceIds.size() + "笔账单");
        }
    }

    public void addSelection(int position){
        selectedTotal = selectedTotal.add(invoices.get(position).cost);
        selectedAmountText.setText("已选金额：￥" + selectedTotal.toString());
        selectedCountText.setText("已选择" + selectedInvoiceIds.size() + "笔账单");
        // Ticking the last unticked row checks select-all, whose listener runs selectAll and
        // recomputes the total from scratch.
        if (invoices.size() == selectedInvoiceIds.size()) {
            selectAllCheckBox.setChecked(true);
        }
        Log.i("total", selectedTotal.toString());
    }

    public void removeSelection(int position){
        // The count label is updated by the caller after it removes the position from
        // selectedInvoiceIds.
        selectedTotal = selectedTotal.subtract(invoices.get(position).cost);
        selectedAmountText.setText("已选金额：￥" + selectedTotal.toString());
        Log.i("total", selectedTotal.toString());
    }

    public void applyForInvoice() {

        // Checks run in order: first that something is selected, then both completion flags.
        // Either failure shows a toast and sends nothing.
        if (selectedInvoiceIds.size() == 0) {
            ToastUtil.show(getApplicationContext(), "请选择需要开票的交易订单");
            return;
        }
        Log.i("invoice", selectedInvoiceIds.toString());
        if (!invoiceHeadFinished.equals("1") || !invoicePostFinished.equals("1")) {
            ToastUtil.show(getApplicationContext(), "请先完善发票抬头信息和收件地址信息");
            return;
        }

        // positions refer to the current list, so earlier ones are stale
        selectedPositions.clear();
        StringBuffer invoiceIds = new StringBuffer();
        // Walks all rows in order, recording each ticked position and joining its invoice_id, with
        // only the last row appended without a comma. Example: ids 7, 9, 12 with rows 0 and 2
        // ticked give "7,12" and positions [0, 2].
        for (int i = 0; i < invoices.size(); i++) {
            if (i == invoices.size() - 1) {

                if (invoices.get(i).isSelected) {
                    selectedPositions.add(i);
                    invoiceIds.append(invoices.get(i).invoice_id);
                }
            } else {
                if (invoices.get(i).isSelected) {
                    selectedPositions.add(i);
                    invoiceIds.append(invoices.get(i).invoice_id + ",");

                }
            }
        }

        String url = ConstantValue.serverUrl + "/invoice/applyInvoice.do";
        String user_id = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", user_id);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("invoice_ids", invoiceIds.toString());

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                BaseResult result = new Gson().fromJson(data, BaseResult.class);
                // Any status other than 1 shows the server's msg and keeps the list as it is.
                if (result.status.intValue() != 1) {
                    ToastUtil.show(InvoiceApplyActivity.this.getApplicationContext(), result.msg);
                    return;
                }
                ToastUtil.show(InvoiceApplyActivity.this.getApplicationContext(), "您的开票申请已提交，请耐心等候");
                // Runs only after the server accepts, using the positions captured when the
                // request was built.
                removeAppliedInvoices();
            }

            @Override
            public void onError(String error) {

            }
        });


    }

    public void removeAppliedInvoices() {
        Log.i("position", selectedPositions.toString());
        List<InvoiceResult.Invoice> invoicesList = new ArrayList<>();

        // Keeps each row whose position is not among the sent positions. Example: four rows with
        // positions 1 and 3 sent leave the former rows 0 and 2, now at positions 0 and 1.
        for (int i = 0; i < invoices.size(); i++) {
            boolean flag = false;
            for (int j = 0; j < selectedPositions.size(); j++) {
                if (i == selectedPositions.get(j)) {
                    flag = true;
                }
            }
            if (!flag) {
                invoicesList.add(invoices.get(i));
            }
        }
        invoices.clear();
        invoices.addAll(invoicesList);
        // The sent positions are used once, so a repeated response removes nothing more.
        selectedPositions.clear();
        // Totals and the selection are rebuilt from the rows left.
        availableTotal = new BigDecimal("0");
        selectedTotal = new BigDecimal("0");
        selectedInvoiceIds.clear();
        // Removal shifts positions, so the map is re-keyed from the surviving rows' isSelected
        // flags instead of being adjusted entry by entry.
        for (int k = 0; k < invoices.size(); k++) {
            availableTotal = availableTotal.add(invoices.get(k).cost);
            if (invoices.get(k).isSelected) {
                selectedInvoiceIds.append(k, invoices.get(k).invoice_id);
                selectedTotal = selectedTotal.add(invoices.get(k).cost);
            }
        }
        availableAmountText.setText("可开票的金额：￥" + availableTotal.toString());
        selectedAmountText.setText("已选金额：￥" + selectedTotal.toString());
        selectedCountText.setText("已选择" + selectedInvoiceIds.size() + "笔账单");
        // Unchecking select-all runs deselectAll, which changes nothing unless every remaining row
        // is still in the map.
        if (selectedInvoiceIds.size() == 0) {
            selectAllCheckBox.setChecked(false);
        }
        // Rows are redrawn last, after the totals and map already match the shortened list.
        adapter.notifyDataSetChanged();

    }
    /**
     * Row last opened in the detail screen, or -1 when none is pending.
     */
    private int selectedPosition = -1;
    public void removeSelectedInvoice() {
        // Uses the position stored by the item click. Removing by int index shifts later rows down
        // by one, hence the full rebuild below.
        invoices.remove(selectedPosition);
        availableTotal = new BigDecimal("0");
        selectedTotal = new BigDecimal("0");
        selectedInvoiceIds.clear();
        for (int k = 0; k < invoices.size(); k++) {
            availableTotal = availableTotal.add(invoices.get(k).cost);
            if (invoices.get(k).isSelected) {
                selectedInvoiceIds.append(k, invoices.get(k).invoice_id);
                selectedTotal = selectedTotal.add(invoices.get(k).cost);
            }
        }
        availableAmountText.setText("可开票的金额：￥" + availableTotal.toString());
        selectedAmountText.setText("已选金额：￥" + selectedTotal.toString());
        selectedCountText.setText("已选择" + selectedInvoiceIds.size() + "笔账单");
        if (selectedInvoiceIds.size() == 0) {
            selectAllCheckBox.setChecked(false);
        }
        adapter.notifyDataSetChanged();
        // Reset so a later result cannot reuse the stored position.
        selectedPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result that carries an Intent removes the row; other results leave the
        // list unchanged.
        if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                removeSelectedInvoice();
            }
        }
    }
}
