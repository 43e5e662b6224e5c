/*
 * Answers whether the view supplied by a ScrollableContainer is scrolled to its top, and passes
 * fling gestures on to that view, choosing by view type how to test or scroll it. The container is
 * set through setContainer and read again on every call through getContainerView, so a container
 * that changes its view between calls is answered for its current one. isAtTop throws if no
 * container or view is available or the type is not handled. fling does nothing in those cases.
 */
package com.torsaren.miaoxiaoguanggao.scrollfragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollableHelper {

    private ScrollableContainer container;
    /**
     * Read once at construction so that fling can choose between AbsListView.fling on API 21 and
     * above and the older smoothScrollBy path.
     */
    private int sdkVersion;

    public ScrollableHelper() {
        this.sdkVersion = Build.VERSION.SDK_INT;
    }

    public void setContainer(ScrollableContainer container) {
        this.container = container;
    }

    /**
     * 容器为空时返回null，否则返回container.getScrollableView()
     */
    private View getContainerView() {
        if (container == null) {
            return null;
        }
        return container.getScrollableView();
    }

    /**
     * 请注意，调用该方法前请确保当前容器的ScrollableView已经显示在了屏幕上
     *
     * @return scrollableView是否已经到达了顶部
     */
    public boolean isAtTop() {
        // Fetched on each call, so the answer always reflects the container's current view rather
        // than one cached earlier.
        View scrollableView = getContainerView();
        if (scrollableView == null) {
            throw new NullPointerException("You should call ScrollableHelper" +
                    ".setCurrentScrollableContainer() to set ScrollableContainer.");
        }
        // Branches are tested in order and the first matching type wins. AdapterView comes first,
        // so any GridView or ListView is answered by the child-position test in
        // isAdapterViewAtTop. A type outside the listed ones raises IllegalStateException instead
        // of returning false.
        if (scrollableView instanceof AdapterView) {
            return isAdapterViewAtTop((AdapterView) scrollableView);
        } else if (scrollableView instanceof ScrollView) {
            return isScrollViewAtTop((ScrollView) scrollableView);
        } else if (scrollableView instanceof GridView) {
            return isGridViewAtTop((GridView) scrollableView);
        } else if (scrollableView instanceof ListView) {
            return isListViewAtTop((ListView)scrollableView);
        } else if(scrollableView instanceof WebView){
            return isWebViewAtTop((WebView)scrollableView);
        } else {
            throw new IllegalStateException("scrollableView must be a instance " +
                    "of AdapterView|ScrollView|RecyclerView");
        }
    }

    /**
     * A view with no child yet, as with an empty adapter or before layout, counts as at top.
     * Otherwise adapter position 0 must be first and its child's top edge must be exactly 0, so a
     * first row shifted up by even 1 px returns false.
     */
    private boolean isAdapterViewAtTop(AdapterView adapterView) {
        if (adapterView != null) {
            int firstPosition = adapterView.getFirstVisiblePosition();
            View firstVisibleChildView = adapterView.getChildAt(0);
            if (firstVisibleChildView == null || (firstPosition == 0 &&
                    firstVisibleChildView.getTop() == 0)) {
                return true;
            }
        }
        return false;
    }

    private boolean isScrollViewAtTop(ScrollView scrollView) {
        // Uses the view's own scroll offset, and a negative value, as during overscroll, also
        // counts as at top.
        if (scrollView != null && scrollView.getScrollY() <= 0) {
            return true;
        }
        return false;
    }

    private boolean isGridViewAtTop(GridView gridView) {
        if (gridView != null && gridView.getScrollY() <= 0) {
            return true;
        }
        return false;
    }

    private boolean isListViewAtTop(ListView listView) {
        if (listView != null && listView.getScrollY() <= 0) {
            return true;
        }
        return false;
    }

    private boolean isWebViewAtTop(WebView webView) {
        if (webView != null && webView.getScrollY() <= 0) {
            return true;
        }
        return false;
    }

    @SuppressLint("NewApi")
    public void fling(int velocityY, int distance, int duration) {
        // A null container, a null view or an unsupported type falls through every branch, so the
        // call silently does nothing.
        View scrollableView = getContainerView();
        if (scrollableView instanceof AbsListView) {
            AbsListView absListView = (AbsListView) scrollableView;
            if (sdkVersion >= 21) {
                absListView.fling(velocityY);
            } else {
                // smoothScrollBy takes a distance and a duration, so distance is used as the
                // distance in pixels and duration as the duration in ms.
                absListView.smoothScrollBy(distance,duration);
            }
        } else if (scrollableView instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) scrollableView;
            // velocityY is passed straight through; distance and duration are used only by the
            // pre-21 list branch.
            scrollView.fling(velocityY);
        } else if(scrollableView instanceof WebView){
            WebView webView = (WebView) scrollableView;
            // Only the vertical component is flung; the horizontal velocity is always 0.
            webView.flingScroll(0,velocityY);
        }
    }

    /**
     * The helper only calls getScrollableView, on every isAtTop and fling, and keeps no reference
     * to the returned view.
     */
    public interface ScrollableContainer {
        View getScrollableView();
    }
}
