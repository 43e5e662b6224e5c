/*
 * Shows a list of strings in a scrollable ListView inside the header view pager, one text row per
 * entry. onCreateView creates the adapter and attaches it, and setOperates swaps in a new list and
 * notifies that adapter.
 */
package com.torsaren.miaoxiaoguanggao.scrollfragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OperateListViewFragment extends HeaderViewPagerFragment {

    private WeakReference<MyOcupationActivity2> activityRef;
    /**
     * Starts empty so the adapter can be attached before any data arrives; setOperates replaces
     * this reference with the caller's list.
     */
    private List<String> operates = new ArrayList<>();
    private ListView listView;

    public OperateListViewFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityRef = new WeakReference<>((MyOcupationActivity2) getActivity());

        View view = inflater.inflate(R.layout.fragment_operate_listview, container, false);

        listView = (ListView) view.findViewById(R.id.lv_operates);

        adapter = new OperateAdapter();
        listView.setAdapter(adapter);

        return view;
    }

    OperateAdapter adapter;

    /**
     * adapter is only assigned in onCreateView, so calling this earlier throws a
     * NullPointerException.
     */
    public void setOperates(List<String> data) {
        this.operates = data;
        adapter.notifyDataSetChanged();
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    public class OperateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return operates.size();
        }

        @Override
        public Object getItem(int position) {
            return getOperate(position);
        }

        public String getOperate(int position) {
            return operates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so rows are never
            // reused.
            convertView = View.inflate(activityRef.get(), R.layout.tv_operate, null);

            TextView keywrodText = (TextView) convertView.findViewById(R.id.tv_operate_keyword);
            keywrodText.setText(operates.get(position));

            return convertView;
        }
    }
}
