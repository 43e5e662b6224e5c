/*
 * Lets the user reorder ad types in a DragGridView and reports the outcome to the caller. The
 * AdTypeResult passed in the "adTypeResult" extra is handed to the grid. The finish text returns
 * RESULT_FINISHED with the grid's current order under "adTypeFinish", tapping an item returns
 * RESULT_SELECT_POSITION with its index, and the back button closes without a result. The finish
 * text becomes visible once the grid reports a change.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.DragGridView;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeResult;

public class MenuActivity extends AppCompatActivity {
    AdTypeResult adTypeResult;
    TextView finishText;
    DragGridView gridView;
    ImageView backButton;
    /**
     * Result codes the caller uses to tell a saved reorder from a plain item selection.
     */
    public static final int RESULT_FINISHED = 2;
    public static final int RESULT_SELECT_POSITION = 3;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_menu);
        Bundle bundle = getIntent().getExtras();
        // The caller must supply this extra, because the bundle and the cast are used without
        // checks.
        adTypeResult = (AdTypeResult) bundle.getSerializable("adTypeResult");
        initViews();
    }

    public void initViews() {
        gridView = (DragGridView)findViewById(R.id.dg_view);
        gridView.setTypes(adTypeResult);
        finishText = (TextView)findViewById(R.id.tv_finished);
        backButton = (ImageView)findViewById(R.id.iv_back);
        bindListeners();
    }

    public void bindListeners() {
        finishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the grid's current order back into the result object before it is
                // returned.
                adTypeResult.data = gridView.adtypes;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("adTypeFinish", adTypeResult);
                intent.putExtras(bundle);
                setResult(RESULT_FINISHED, intent);
                finish();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The new order is copied into the local object, but only the tapped position goes
                // back in the intent.
                adTypeResult.data = gridView.adtypes;
                Intent intent = new Intent();
                intent.putExtra("selectPosition", i);
                setResult(RESULT_SELECT_POSITION, intent);
                finish();
            }
        });
        gridView.setOnChangeListener(new DragGridView.OnChangeListener() {
            @Override
            public void isChanged() {
                // The finish text is revealed only after the grid reports a change.
                finishText.setVisibility(View.VISIBLE);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
