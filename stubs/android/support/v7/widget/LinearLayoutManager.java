// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget); it works on
// the stand-in RecyclerView's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		// setSelection puts the item at the top, while the support class scrolls only as far as
		// needed.
		recyclerView.list.setSelection(position);
	}

	public int findFirstCompletelyVisibleItemPosition() {
		ListView list = recyclerView.list;
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
