/*
 * Builds a paged carousel from prebuilt page views, with optional dot indicators and a timed
 * auto-advance. The constructor wraps the views in a CarouselAdapter inside a ViewPager2, moves to
 * the configured start page, and registers a callback that restyles the dots and restarts the
 * timer when the page changes. The dots are built last, so their layout rules can refer to the
 * pager's id. scheduleAutoScroll keeps one pending advance on a Handler; it starts when the view
 * is attached to a window, and detaching clears it.
 */
package so.plotline.insights.FlowViews.Carousel;

import static so.plotline.insights.FlowViews.ViewUtils.dpToPx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.ViewUtils;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.LayoutElement;
import so.plotline.insights.Models.PageIndicatorConfig;
import so.plotline.insights.R;

/**
 * ViewPager with auto-scroll interval
 */
public class CarouselView extends RelativeLayout {

    public ViewPager2 viewPager;
    public CarouselAdapter adapter;
    public LinearLayout indicatorContainer;
    public ImageView[] indicators;
    public Handler handler;
    public Runnable autoScrollTask;

    /**
     * Taken from the model's layouts and not from the views given to the adapter. The dots and the
     * auto-advance wrap both use it.
     */
    public int pageCount = 0;
    public Boolean userScrolling = false;

    public LayoutElement model;
    public PageIndicatorConfig settings; //Settings necessary for a Carousel to scroll
    /**
     * A fixed id, so the indicator row's BELOW rule can point at the pager.
     */
    public int viewPagerId = 1001;

    public CarouselView(Context context, LayoutElement model, ArrayList<View> layouts) {
        super(context);

        this.model = model;
        this.settings = model.carouselSettings;
        this.pageCount = model.layouts.size();

        // Carousel Frame Gravity set so inside View items are Center Aligned
        this.setGravity(Gravity.CENTER);

        this.viewPager = new ViewPager2(context);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.viewPager.setLayoutParams(layoutParams);
        this.viewPager.setId(viewPagerId);

        this.adapter = new CarouselAdapter(layouts);
        this.viewPager.setAdapter(this.adapter);
        // selectedIndex also picks which dot starts out active in buildIndicators.
        this.viewPager.setCurrentItem(this.settings.selectedIndex, true);

        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // The position handled last; it starts at 0.
            public int lastPosition = 0;
            @Override
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
                // Fires once per change of page position. userScrolling is cleared again once the
                // change is handled.
                if (position != lastPosition) {
                    if(!isUserScrolling()){
                        //Stop auto scroll
                        if(getScrollHandler() != null){
                            // Clears every pending post on the handler, including the
                            // auto-advance, before the restart below posts a new one.
                            getScrollHandler().removeCallbacksAndMessages(null);
                        }
                        setUserScrolling(true);
                        //Update indicators
                        if(getSettings().showIndicators)
                            refreshIndicators(position, lastPosition, context);

                        //Update last position value
                        lastPosition = position;

                        //Resume auto scroll
                        restartAutoScroll();
                        setUserScrolling(false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Each selection replaces the pending auto-scroll post with a new one.
                restartAutoScroll();
            }
        });

        this.addView(this.viewPager);

        if (this.settings.showIndicators)
            buildIndicators(context);
    }

    public final void buildIndicators(Context context) {
        // With no pages, no context or an out-of-range start index, no dots are built and
        // indicators stays null, which refreshIndicators checks.
        if (this.pageCount == 0 || context == null || this.settings.selectedIndex >= this.pageCount)
            return;

        indicatorContainer = new LinearLayout(context);
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(CENTER_HORIZONTAL);

        // Called from the constructor before layout, getHeight() is still 0, so the model height
        // alone decides. A height other than -1 puts the dots below the pager; -1 pins them to the
        // bottom of this view, over the pager.
        if(this.model.height != -1
                && getHeight() < ViewUtils.getWindowHeight(context)) {
            indicatorParams.addRule(BELOW, viewPagerId);
        } else {
            indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        }

        indicatorContainer.setLayoutParams(indicatorParams);

        indicatorContainer.setPadding(0, (int) dpToPx(settings.indicatorTopMargin),
                0, (int) dpToPx(settings.indicatorBottomMargin));
        indicatorContainer.setGravity(Gravity.CENTER);

        // One dot per page, indexed like the pages.
        this.indicators = new ImageView[this.pageCount];
        for (int i = 0; i < this.pageCount; i += 1) {
            this.indicators[i] = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            this.indicators[i].setLayoutParams(layoutParams);

            if (i == settings.selectedIndex)
                styleIndicator(i, settings.activeSize, context, settings.activeColor);
            else
                styleIndicator(i, settings.inactiveSize, context, settings.inactiveColor);

            final int position = i;
            // Tapping a dot scrolls smoothly to its page, and the page callback then restyles the
            // dots and restarts the timer.
            this.indicators[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewPager().setCurrentItem(position, true);
                }
            });

            indicatorContainer.addView(this.indicators[i]);
        }

        this.addView(indicatorContainer);
    }

    public final void refreshIndicators(int nextPosition, int lastPosition, Context context) {
        // lastPosition is not range-checked here; only the new position is.
        if (context == null || this.indicators == null || nextPosition >= this.pageCount) return;

        styleIndicator(nextPosition,
                this.settings.activeSize,
                context,
                this.settings.activeColor);
        styleIndicator(lastPosition,
                this.settings.inactiveSize,
                context,
                this.settings.inactiveColor);

        this.userScrolling = false;
    }

    /**
     * Gives the dot at index a square size in dp, tinted with color when it is a valid hex value
     * and left as the plain drawable otherwise. Only dots after the first get a left margin, so
     * the spacing falls between dots: three dots with 8 dp spacing get margins 0, 8 and 8 dp.
     */
    public final void styleIndicator(int index, int size, Context context, String color) {

        if (StyleUtils.isValidHexColor(color)) {
            this.indicators[index].setImageDrawable(StyleUtils.tintDrawable(context,
                    R.drawable.plotline_carousel_indicator,
                    Color.parseColor(color)));
        } else {
            @SuppressLint("UseCompatLoadingForDrawables")
            Drawable indicator = context.getResources().getDrawable(R.drawable.plotline_carousel_indicator);
            this.indicators[index].setImageDrawable(indicator);
        }

        // The cast holds because buildIndicators gave each dot LinearLayout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.indicators[index].getLayoutParams();
        params.height = (int) dpToPx(size);
        params.width = (int) dpToPx(size);

        int indicatorSpacing = (int) dpToPx(this.settings.indicatorSpacing);
        if (index == 0)
            params.setMargins(0, 0, 0, 0);
        else
            params.setMargins(indicatorSpacing, 0, 0, 0);

        // Have to relayout the indicator
        this.indicators[index].setLayoutParams(params);
    }

    public final void scheduleAutoScroll() {
        // With auto-scroll off or a delay of zero or less, no timer is posted; the delay is in
        // milliseconds.
        if (!this.settings.autoScroll || this.settings.autoScrollDelay <= 0) return;

        // Created on first use and bound to the looper of the calling thread.
        if (this.handler == null)
            this.handler = new Handler();

        if (this.autoScrollTask == null) {
            this.autoScrollTask = new Runnable() {
                public void run() {
                    // Wraps to the first page after the last: with 3 pages, (2 + 1) % 3 = 0.
                    int nextIndex = (getViewPager().getCurrentItem() + 1) % getPageCount();
                    getViewPager().setCurrentItem(nextIndex, true);
                }
            };
        }

        // Removing before posting keeps one pending advance, so each call restarts the countdown
        // instead of stacking advances.
        this.handler.removeCallbacks(this.autoScrollTask);
        this.handler.postDelayed(this.autoScrollTask, this.settings.autoScrollDelay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the timer once the view is in a window.
        scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A dismissed sheet or dialog stops the auto-scroll loop; attaching again restarts it.
        if (this.handler != null) this.handler.removeCallbacksAndMessages(null);
    }

    private void restartAutoScroll() {
        scheduleAutoScroll();
    }

    private ViewPager2 getViewPager() {
        return this.viewPager;
    }
    private int getPageCount() {
        return this.pageCount;
    }

    private Handler getScrollHandler() {
        return handler;
    }

    PageIndicatorConfig getSettings() {
        return settings;
    }

    private Boolean setUserScrolling(Boolean scrolling) {
        // Assigns the flag and returns the new value.
        return this.userScrolling = scrolling;
    }

    private Boolean isUserScrolling() {
        return this.userScrolling;
    }
}
