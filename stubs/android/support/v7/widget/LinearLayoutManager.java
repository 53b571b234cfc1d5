/*
 * Stand-in for the support library's LinearLayoutManager: the called members only, handing on to
 * the ListView inside the RecyclerView stand-in it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or NO_POSITION when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (listView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = listView.getPaddingTop();
        int bottom = listView.getHeight() - listView.getPaddingBottom();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Brings the row at position to the top of the list. */
    public void scrollToPosition(int position) {
        if (listView != null) {
            // Puts the row at the top, while the support library scrolls only as far as needed to
            // show it.
            listView.setSelection(position);
        }
    }
}
