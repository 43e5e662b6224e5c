package com.torsaren.miaoxiaoguanggao.scrollfragments;

import android.support.v4.app.Fragment;

/**
 * Base of the tab pages under HeaderViewPager: each page hands its list or grid to the header
 * through getScrollableView.
 */
public abstract class HeaderViewPagerFragment extends Fragment implements ScrollableHelper.ScrollableContainer {
}
