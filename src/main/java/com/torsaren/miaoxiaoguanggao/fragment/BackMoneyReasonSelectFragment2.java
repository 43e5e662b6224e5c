/*
 * Shows five refund reasons as a single-choice list for BackMoneyGoodsActivity and keeps the text
 * of the last reason tapped. It uses the same layout and row ids as the refund-only reason list;
 * only the host type and the activity calls differ. Tapping a row checks that row's box, stores
 * its label, asks the activity to hide the received-reason panel and fade out the background, and
 * unchecks the other four boxes. The activity pulls the stored label through getSelectedReason
 * when it needs it.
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
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyGoodsActivity;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;

public class BackMoneyReasonSelectFragment2 extends Fragment {

    private View rootView;
    private BackMoneyGoodsActivity activity;
    private RelativeLayout cancelLayout;
    /**
     * Empty until the first option tap. Cancel leaves it as is, so a previous choice is still
     * returned after the panel is dismissed without a new pick.
     */
    private String selectedReason = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The cast fails with ClassCastException unless the host is a BackMoneyGoodsActivity.
        activity = (BackMoneyGoodsActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_back_money_reason, null);

        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);

        // Both binders read fields set above (rootView, cancelLayout), so these calls cannot move
        // before the inflate and lookup.
        bindOptionClicks();

        bindCancelClick();

        return rootView;
    }

    /**
     * Finds the five rows with their boxes and labels and holds them in final locals so the
     * anonymous listeners can reach them. Each row's handler sets all five boxes itself, so mutual
     * exclusion depends on every handler listing every other box.
     */
    public void bindOptionClicks() {
        LinearLayout qualityProbleLayout = (LinearLayout) rootView.findViewById(R.id.ll_quality_problem);
        final MyCheckBox qualityProblemCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_quality_problem);
        LinearLayout notSameLayout = (LinearLayout) rootView.findViewById(R.id.ll_not_same);
        final MyCheckBox notSameCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_not_same);
        LinearLayout goodsFaultLayout = (LinearLayout) rootView.findViewById(R.id.ll_goods_fault);
        final MyCheckBox goodsFaultCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_goods_fault);
        LinearLayout notCompleteLayout = (LinearLayout) rootView.findViewById(R.id.ll_not_complete);
        final MyCheckBox notCompleteCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_not_complete);
        LinearLayout otherLayout = (LinearLayout) rootView.findViewById(R.id.ll_other);
        final MyCheckBox otherCheckBox = (MyCheckBox) rootView.findViewById(R.id.cb_other);

        // selectedReason copies these labels' current text, so the value handed back follows the
        // layout text rather than any constant.
        final TextView qualityProblemTextView = (TextView) rootView.findViewById(R.id.tv_quality_problem);
        final TextView notSameTextView = (TextView) rootView.findViewById(R.id.tv_not_same);
        final TextView goodsFaultTextView = (TextView) rootView.findViewById(R.id.tv_goods_fault);
        final TextView notCompleteTextView = (TextView) rootView.findViewById(R.id.tv_not_complete);
        final TextView otherTextView = (TextView) rootView.findViewById(R.id.tv_other);

        View.OnClickListener optionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked case: a tap on the quality row leaves only this box checked, stores the
                // quality label, and closes the panel and background in the same click.
                qualityProblemCheckBox.setChecked(true);
                selectedReason = qualityProblemTextView.getText().toString();
                activity.hideReceivedReasonPanel();
                activity.fadeOutBackground();
                notSameCheckBox.setChecked(false);
                goodsFaultCheckBox.setChecked(false);
                notCompleteCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        };
        qualityProbleLayout.setOnClickListener(optionClickListener);

        notSameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notSameCheckBox.setChecked(true);
                selectedReason = notSameTextView.getText().toString();
                activity.hideReceivedReasonPanel();
                activity.fadeOutBackground();
                qualityProblemCheckBox.setChecked(false);
                goodsFaultCheckBox.setChecked(false);
                notCompleteCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        });

        goodsFaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goodsFaultCheckBox.setChecked(true);
                selectedReason = goodsFaultTextView.getText().toString();
                activity.hideReceivedReasonPanel();
                activity.fadeOutBackground();
                notSameCheckBox.setChecked(false);
                qualityProblemCheckBox.setChecked(false);
                notCompleteCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        });

        notCompleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notCompleteCheckBox.setChecked(true);
                selectedReason = notCompleteTextView.getText().toString();
                activity.hideReceivedReasonPanel();
                activity.fadeOutBackground();
                goodsFaultCheckBox.setChecked(false);
                notSameCheckBox.setChecked(false);
                qualityProblemCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
            }
        });

        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the other rows: check its own box, store its label, close, then
                // clear the four remaining boxes.
                otherCheckBox.setChecked(true);
                selectedReason = otherTextView.getText().toString();
                activity.hideReceivedReasonPanel();
                activity.fadeOutBackground();
                goodsFaultCheckBox.setChecked(false);
                notSameCheckBox.setChecked(false);
                qualityProblemCheckBox.setChecked(false);
                notCompleteCheckBox.setChecked(false);
            }
        });
    }

    /**
     * Dismisses the panel and background only; the boxes and selectedReason keep their current
     * values.
     */
    public void bindCancelClick() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideReceivedReasonPanel();
                activity.fadeOutBackground();
            }
        });
    }

    /**
     * Returns the last tapped label, or the empty string when no option has been tapped on this
     * instance.
     */
    public String getSelectedReason() {
        return selectedReason;
    }
}
