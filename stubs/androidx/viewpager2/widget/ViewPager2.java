package androidx.viewpager2.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/** Stand-in for AndroidX (served only as an Android archive): called members only. Shows the adapter's current page and tells its callbacks when the page changes. */
public class ViewPager2 extends FrameLayout {
    private final java.util.List<OnPageChangeCallback> mCallbacks = new java.util.ArrayList<>();
    private RecyclerView.Adapter mAdapter;
    private int mCurrentItem;

    public ViewPager2(Context context) {
        super(context);
    }

    public abstract static class OnPageChangeCallback {
        public void onPageSelected(int position) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        mCallbacks.add(callback);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        adapter.setObserver(this::showCurrent);
        showCurrent();
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * smoothScroll is ignored and only onPageSelected fires, while ViewPager2 also reports
     * onPageScrolled and scroll-state changes.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        // An index outside the adapter is ignored, where ViewPager2 clamps it to the first or last
        // page.
        if (mAdapter == null || item < 0 || item >= mAdapter.getItemCount() || item == mCurrentItem) {
            return;
        }
        mCurrentItem = item;
        showCurrent();
        for (OnPageChangeCallback callback : new java.util.ArrayList<>(mCallbacks)) {
            callback.onPageSelected(item);
        }
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @SuppressWarnings("unchecked")
    private void showCurrent() {
        removeAllViews();
        if (mAdapter == null || mAdapter.getItemCount() == 0) {
            return;
        }
        RecyclerView.ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(mCurrentItem));
        mAdapter.onBindViewHolder(holder, mCurrentItem);
        if (holder.itemView.getLayoutParams() == null) {
            holder.itemView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        addView(holder.itemView);
    }
}
