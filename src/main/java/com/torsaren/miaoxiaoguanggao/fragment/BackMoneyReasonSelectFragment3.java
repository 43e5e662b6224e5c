/*
 * Presents five reasons for refusing a return, as a single-choice list for
 * RefuseBackMoneyGoodsActivity, and holds the text of the last reason tapped. It inflates its own
 * layout, fragment_refuse_back_money_reason, which shares only the "other" row ids with the refund
 * reason lists. Each option handler checks its box, saves its label into selectedReason, asks the
 * activity to hide the reason panel and background, and unchecks the other four boxes, leaving
 * exactly one checked. The activity fetches the saved label through getSelectedReason instead of
 * receiving it on each tap.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.RefuseBackMoneyGoodsActivity;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;

public class BackMoneyReasonSelectFragment3 extends Fragment {

    private View rootView;
    private RefuseBackMoneyGoodsActivity activity;
    private RelativeLayout cancelLayout;
    /**
     * Stays empty until an option is tapped. Cancel never resets it, so dismissing the panel after
     * a pick still leaves that pick in place.
     */
    private String selectedReason = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only a RefuseBackMoneyGoodsActivity host works; any other makes this cast throw
        // ClassCastException.
        activity = (RefuseBackMoneyGoodsActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_refuse_back_money_reason, null);

        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);

        // Must follow the inflate and the cancelLayout lookup, since both binders use those
        // fields.
        bindOptionClicks();

        bindCancelClick();

        return rootView;
    }

    /**
     * Looks up the five rows, their boxes and their labels in this layout and keeps them in final
     * locals for the listeners. Single choice is kept by hand: each handler sets its own box true
     * and the four others false.
     */
    public void bindOptionClicks() {
        LinearLayout goodsInTransportLayout = (LinearLayout) rootView.findViewById(R.id.ll_goods_in_express);
        final MyCheckBox goodsInTransportCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_goods_in_express);
        LinearLayout buyerReceivedLayout = (LinearLayout) rootView.findViewById(R.id.ll_buyer_accept_goods);
        final MyCheckBox buyerReceivedCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_buyer_accept_goods);
        LinearLayout backLatelyLayout = (LinearLayout) rootView.findViewById(R.id.ll_after_back_goods);
        final MyCheckBox backLatelyCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_after_back_goods);
        LinearLayout buyerExpressPay = (LinearLayout) rootView.findViewById(R.id.ll_buyer_pay_express);
        final MyCheckBox buyerExpressPayCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_buyer_pay_express);
        LinearLayout otherLayout = (LinearLayout) rootView.findViewById(R.id.ll_other);

        final MyCheckBox otherCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_other);

        // The stored reason comes from these labels' text at tap time, so whatever the layout
        // displays is what getSelectedReason returns.
        final TextView goodsInTransportTextView = (TextView) rootView.findViewById(R.id.tv_goods_in_express);
        final TextView buyerReceivedTextView = (TextView) rootView.findViewById(R.id.tv_buyer_accept_goods);
        final TextView backLatelyTextView = (TextView) rootView.findViewById(R.id.tv_after_back_goods);
        final TextView buyerExpressPayTextView = (TextView) rootView.findViewById(R.id.tv_buyer_pay_express);
        final TextView otherTextView = (TextView) rootView.findViewById(R.id.tv_other);

        View.OnClickListener optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked case: tapping the in-transit row checks this box, stores that row's
                // label, hides the panel and background, then unchecks the buyer-received,
                // back-lately, express-pay and other boxes.
                goodsInTransportCheckBox.setChecked(true);
                selectedReason = goodsInTransportTextView.getText().toString();
                activity.hideReasonPanel();
                activity.hideBackground();
                buyerReceivedCheckBox.setChecked(false);
                backLatelyCheckBox.setChecked(false);
                buyerExpressPayCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        };
        goodsInTransportLayout.setOnClickListener(optionClickListener);

        buyerReceivedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyerReceivedCheckBox.setChecked(true);
                selectedReason = buyerReceivedTextView.getText().toString();
                activity.hideReasonPanel();
                activity.hideBackground();
                goodsInTransportCheckBox.setChecked(false);
                backLatelyCheckBox.setChecked(false);
                buyerExpressPayCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        });

        backLatelyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backLatelyCheckBox.setChecked(true);
                selectedReason = backLatelyTextView.getText().toString();
                activity.hideReasonPanel();
                activity.hideBackground();
                buyerReceivedCheckBox.setChecked(false);
                goodsInTransportCheckBox.setChecked(false);
                buyerExpressPayCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        });

        buyerExpressPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyerExpressPayCheckBox.setChecked(true);
                selectedReason = buyerExpressPayTextView.getText().toString();
                activity.hideReasonPanel();
                activity.hideBackground();
                backLatelyCheckBox.setChecked(false);
                buyerReceivedCheckBox.setChecked(false);
                goodsInTransportCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        });

        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handler clears exactly the boxes that are not its own. Adding a row means
                // adding its uncheck to all five existing handlers, or two boxes can end up
                // checked.
                otherCheckBox.setChecked(true);
                selectedReason = otherTextView.getText().toString();
                activity.hideReasonPanel();
                activity.hideBackground();
                goodsInTransportCheckBox.setChecked(false);
                buyerReceivedCheckBox.setChecked(false);
                backLatelyCheckBox.setChecked(false);
                buyerExpressPayCheckBox.setChecked(false);
            }
        });
    }

    /**
     * Hides the panel and background without changing any box or selectedReason.
     */
    public void bindCancelClick() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideReasonPanel();
                activity.hideBackground();
            }
        });
    }

    /**
     * Returns the last tapped label, or the empty string if nothing has been tapped on this
     * instance.
     */
    public String getSelectedReason() {
        return selectedReason;
    }
}
