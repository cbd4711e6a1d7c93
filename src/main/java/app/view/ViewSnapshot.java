/*
 * Records the on-screen bounds of a list's item views into one static list indexed by adapter
 * position, for later lookup by item index. captureViewParams reads the children of a RecyclerView
 * or ListView, pads with null placeholders for items scrolled out of view, and replaces the stored
 * list; getViewParams reads it back and clear empties it.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.magical.ViewParams;

import java.util.ArrayList;
import java.util.List;

public class ViewSnapshot {

    /**
     * Shared by all callers and not synchronized; each capture replaces its whole contents.
     */
    private static final List<ViewParams> viewParams = new ArrayList<>();

    public static void clear() {
        if (viewParams.size() > 0) {
            viewParams.clear();
        }
    }

    private static void padWithNulls(List<View> views, int totalCount, int firstVisibleItem, int lastVisibleItem) {
        // Worked case: 10 items with positions 3 to 6 visible and 4 children gives 3 nulls in
        // front and 10 - 1 - 6 = 3 behind, 10 entries in all, so list index matches adapter
        // position.
        for(int i = firstVisibleItem; i >= 1; --i) {
            views.add(0, null);
        }

        for(int i = totalCount - 1 - lastVisibleItem; i >= 1; --i) {
            views.add(null);
        }
    }

    public static void captureViewParams(ViewGroup viewGroup, int statusBarHeight) {
        boolean isRecyclerView = false;
        List<View> visibleViews = new ArrayList<>();

        if (viewGroup instanceof RecyclerView) {
            isRecyclerView = true;
            for(int i = 0, len = viewGroup.getChildCount(); i < len; ++i) {
                View view = viewGroup.getChildAt(i);
                if (view != null) {
                    visibleViews.add(view);
                }
            }
        } else {
            if (!(viewGroup instanceof ListView)) {
                throw new IllegalArgumentException(viewGroup.getClass().getCanonicalName()
                        + " Must be " + RecyclerView.class + " or " + ListView.class);
            }

            for(int i = 0, len = viewGroup.getChildCount(); i < len; ++i) {
                View view = viewGroup.getChildAt(i);
                if (view != null) {
                    visibleViews.add(view);
                }
            }
        }


        int totalCount = 0;
        int firstVisibleItem = 0;
        int lastVisibleItem = 0;

        if (isRecyclerView) {
            final RecyclerView rv = (RecyclerView) viewGroup;
            final RecyclerView.LayoutManager lm = rv.getLayoutManager();
            // Nothing is captured and the previous snapshot is kept when there is no layout
            // manager or adapter.
            if (lm == null) {
                return;
            } else {
                // The cast means a RecyclerView here must use a GridLayoutManager, otherwise it
                // throws ClassCastException.
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) lm;
                totalCount = gridLayoutManager.getItemCount();
                firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
            }
        } else {
            final ListView listView = (ListView) viewGroup;
            final Adapter adapter = listView.getAdapter();
            if (adapter == null) {
                return;
            } else {
                totalCount = adapter.getCount();
                firstVisibleItem = listView.getFirstVisiblePosition();
                lastVisibleItem = listView.getLastVisiblePosition();
            }
        }

        // 列表与显示的元素容量不同时为显示元素留位。
        if (lastVisibleItem > totalCount) {
            // For example, a last position of 12 with 10 items becomes 9.
            lastVisibleItem = totalCount - 1;
        }
        padWithNulls(visibleViews, totalCount, firstVisibleItem, lastVisibleItem);

        viewParams.clear();
        for (int i = 0; i < visibleViews.size(); i++) {
            View view = visibleViews.get(i);

            ViewParams param = new ViewParams();

            if (view == null) {
                // 为null的补位视图位置不处理
                param.setLeft(0);
                param.setTop(0);
                param.setWidth(0);
                param.setHeight(0);
            } else {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                param.setLeft(location[0]);
                // Top is measured from below the status bar, e.g. screen y 300 with a 60 px bar
                // stores 240.
                param.setTop(location[1] - statusBarHeight);
                param.setWidth(view.getWidth());
                param.setHeight(view.getHeight());
            }

            viewParams.add(param);
        }
    }

    public static ViewParams getViewParams(int currentItem) {
        // Returns null for an index at or past the end, such as before any capture.
        return viewParams.size() > currentItem ? viewParams.get(currentItem) : null;
    }
}
