// Stand-in for the support library's RecyclerView (android.support.v7.widget).
// A FrameLayout holding a vertical ListView; an internal BaseAdapter bridges the ListView to the
// Adapter's onCreateViewHolder/onBindViewHolder. The row's ViewHolder is kept as its itemView's tag.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

	public static final int NO_POSITION = -1;

	final ListView list;
	private Adapter adapter;
	private LayoutManager layoutManager;

	private final BaseAdapter bridge = new BaseAdapter() {
		@Override
		public int getCount() {
			return adapter != null ? adapter.getItemCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Always asks for view type 0, while the library passes getItemViewType, which
				// this stub's Adapter lacks.
				holder = adapter.onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
			return holder.itemView;
		}
	};

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			bridge.notifyDataSetChanged();
		}
	};

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		list = new ListView(context);
		list.setDivider(null);
		addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.observable.unregisterObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.observable.registerObserver(observer);
		}
		list.setAdapter(adapter != null ? bridge : null);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		final DataSetObservable observable = new DataSetObservable();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			observable.notifyChanged();
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/**
		 * Both methods give the position last bound, unlike the library, where the two can differ
		 * while changes are pending.
		 */
		public final int getAdapterPosition() {
			return position;
		}

		public final int getLayoutPosition() {
			return position;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
