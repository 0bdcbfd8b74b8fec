package so.plotline.insights;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import so.plotline.insights.Database.WidgetDataLoadTask;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Network.ApiRequests;

/**
 * A view a host app places in its layout, named by its client element id (its id's resource name
 * in a layout, or the id given in code). When attached it shows the widget that the server sent
 * for that element, if one is cached, fresh and eligible; an action on it runs its effect, as a
 * flow step's does, and is saved to the server.
 */
public class PlotlineWidget extends FrameLayout {
    private String clientElementId;

    public PlotlineWidget(Context context, String clientElementId) {
        super(context);
        this.clientElementId = clientElementId;
    }

    public PlotlineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view inflated from a layout comes through the two-argument constructor with no element
        // id, so its id's resource name stands in. A view with neither keeps a null id and still
        // loads.
        if (clientElementId == null && getId() != NO_ID) {
            clientElementId = getResources().getResourceEntryName(getId());
        }
        load();
    }

    /** Loads the widget's data again and shows it. */
    public void load() {
        // Runs on the thread pool rather than AsyncTask's default serial executor, so loads need
        // not wait for one another. The old content is removed first so that a reload replaces the
        // widget instead of stacking a second one; a null campaign leaves the view empty.
        new WidgetDataLoadTask(getContext(), clientElementId, widgetCampaign -> {
            removeAllViews();
            if (widgetCampaign == null) {
                return;
            }
            addView(FlowViewBuilder.createScreenView(getContext(), widgetCampaign.widgetStep,
                    (stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed) -> {
                        // Only an action that carries a type runs an effect and is saved; any
                        // other tap does nothing.
                        if (type != null) {
                            FlowPresenter.runEffect(getContext(), widgetCampaign.widgetStep, null, type, destination, taskKey);
                            ApiRequests.saveFlowAction(widgetCampaign.id, stepId, null, "click", elementId, false);
                        }
                    }));
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
