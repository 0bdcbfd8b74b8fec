/*
 * Feeds a fixed list of prebuilt page views into a RecyclerView pager. Each inflated item acts as
 * an empty container, and binding moves the page view for that position into it.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import so.plotline.insights.R;

/**
 * A simple adapter that shows the page views of the Carousel.
 */
public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.PageViewHolder> {
    public ArrayList<View> pages;

    public CarouselAdapter(ArrayList<View> pages) {
        this.pages = pages;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plotline_view_pager_item, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count follows the list as given, so an empty list shows no pages.
        return pages.size();
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        View page = pages.get(position);
        // A view can have only one parent, and addView throws if the page is still held by another
        // container, so it is detached first.
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        // A recycled holder drops the page it held before, so its container holds one page.
        holder.container.removeAllViews();
        holder.container.addView(page);
    }

    public class PageViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;

        public PageViewHolder(View itemView) {
            super(itemView);
            // The page is added to this container, looked up by id in the inflated item layout.
            container = itemView.findViewById(R.id.linearLayout);
        }
    }
}
