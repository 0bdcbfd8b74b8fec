/*
 * Turns a flow step's tree of LayoutElement nodes into native Android views, and walks the same
 * tree to gather what must be fetched or filled first: image URLs, video nodes, font requests and
 * template keys. createScreenView wraps the context in the modal theme and hands the root to
 * createNodeView, which recurses through the tree and builds one widget per node type. Shared
 * helpers then set sizes, margins, padding, text styling and gravity on each widget. A null from
 * any node propagates upward, so one node that cannot be built makes the whole screen come back
 * null. Click handlers forward the step id and the node's action fields to the ActionListener, and
 * findVideoFrame later searches the built hierarchy for the video frame.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowPresenter.ActionListener;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.FontLoader;
import so.plotline.insights.Helpers.StyleUtils;
import so.plotline.insights.Models.ElementStyles;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridConfig;
import so.plotline.insights.Models.LayoutElement;
import so.plotline.insights.Models.SurveyEntry;
import so.plotline.insights.R;

/**
 * Holds no state; every member is static and works only on its arguments.
 */
public class FlowViewBuilder {

    /**
     * Build the root native view for one flow step, inside a themed context for Material styling.
     */
    public static View createScreenView(Context context, FlowStep flowStep, ActionListener listener) {
        LayoutElement root = flowStep.layout;
        // The wrapped context is passed down through every recursive call, so all widgets in the
        // tree pick up the plotline_modal theme.
        Context themed = new ContextThemeWrapper(context, R.style.plotline_modal);
        // The root is built with isVideoSubNodesCall false, so a root container gets LinearLayout
        // params with its weight.
        return createNodeView(themed, root, flowStep, listener, false);
    }

    /**
     * Depth-first collection of every VIDEO node in the layout tree that has video settings and a value.
     */
    public static List<LayoutElement> collectVideoNodes(LayoutElement node) {
        List<LayoutElement> out = new ArrayList<>();
        // A VIDEO node lacking settings or a value is skipped, but its children are still visited
        // below.
        if (node.layoutType.equals("VIDEO") && node.videoSettings != null && node.value != null) {
            out.add(node);
        }
        // Each node's layouts list is iterated directly, so leaves must carry an empty list rather
        // than null.
        for (LayoutElement child : node.layouts) {
            out.addAll(collectVideoNodes(child));
        }
        return out;
    }

    /** Depth-first collection of every image URL referenced by the layout tree, video control icons included. */
    public static List<String> collectImageUrls(LayoutElement node) {
        List<String> out = new ArrayList<>();
        // The image value is added as is, with no empty check, unlike the video icons below.
        if (node.layoutType.equals("IMAGE") || node.layoutType.equals("SHAPEABLEIMAGE")) {
            out.add(node.value);
        }
        if (node.layoutType.equals("VIDEO") && node.videoSettings != null) {
            // Optional control icons are added in a fixed order: pause, play, mute, unmute, then
            // expand and minimize.
            String v;
            v = node.videoSettings.pauseButtonUrl;
            if (v != null && !v.isEmpty()) out.add(node.videoSettings.pauseButtonUrl);

            v = node.videoSettings.playButtonUrl;
            if (v != null && !v.isEmpty()) out.add(node.videoSettings.playButtonUrl);

            v = node.videoSettings.muteUrl;
            if (v != null && !v.isEmpty()) out.add(node.videoSettings.muteUrl);

            v = node.videoSettings.unmuteUrl;
            if (v != null && !v.isEmpty()) out.add(node.videoSettings.unmuteUrl);

            if (!node.videoSettings.expandUrl.isEmpty()) out.add(node.videoSettings.expandUrl);
            if (!node.videoSettings.minimizeUrl.isEmpty()) out.add(node.videoSettings.minimizeUrl);
        }
        // Nothing is de-duplicated, so two images sharing a URL yield that URL twice.
        for (LayoutElement child : node.layouts) {
            out.addAll(collectImageUrls(child));
        }
        return out;
    }

    /**
     * Recursively build the native view for one layout node. Each branch constructs the right
     * widget (LinearLayout/MaterialCardView container, grid, MaterialTextView, ImageView, video frame,
     * CarouselView or web view), applies its size/margins/padding/background/border, loads its
     * font and wires its button action to the callback. Returns null when the node or any child
     * cannot be built.
     * @param isVideoSubNodesCall true when building the overlay child of a video node; a container
     * then gets FrameLayout params instead of LinearLayout params.
     */
    public static View createNodeView(Context context, LayoutElement node, FlowStep flowStep, ActionListener listener, boolean isVideoSubNodesCall) {
        // Switching on a null String throws NullPointerException, so every node needs a layout
        // type. Unknown types fall through to the null at the end.
        String layoutType = node.layoutType;
        ElementStyles styles = node.styles;
        switch (layoutType) {
            case "CONTAINER": {

                // The card carries radius, border, margins and the close button, while the inner
                // LinearLayout carries padding, background and the children.
                MaterialCardView containerCardView = new MaterialCardView(context);
                LinearLayout container = new LinearLayout(context);

                LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ViewGroup.LayoutParams cardLayoutParams;
                // A video overlay is positioned with FrameLayout gravity by the VIDEO branch, so
                // it needs FrameLayout params there. The layout weight only applies in the
                // LinearLayout case.
                if (!isVideoSubNodesCall) {
                    cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);
                } else {
                    cardLayoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }

                // paddings in container
                container.setPadding((int) ViewUtils.dpToPx(node.padding[3]), (int) ViewUtils.dpToPx(node.padding[0]), (int) ViewUtils.dpToPx(node.padding[1]), (int) ViewUtils.dpToPx(node.padding[2]));

                container.setLayoutParams(containerLayoutParams);
                // Any direction other than HORIZONTAL gives a vertical container.
                container.setOrientation(orientationFromName(node.layoutDirection));
                container.setGravity(gravityFromName(node.alignX));

                // add child layouts
                for (LayoutElement child : node.layouts) {
                    // Children always get false, even under a video overlay, because their parent
                    // here is a LinearLayout.
                    View childView = createNodeView(context, child, flowStep, listener, false);
                    // One failing child discards this container and, through the same check in
                    // each caller, every ancestor up to createScreenView.
                    if (childView == null) {
                        return null;
                    }
                    container.addView(childView);
                }



                // Positive sizes go only on the inner layout, and the card wraps it. A -1 size is
                // also copied to the card so that both layers fill the parent.
                applySizeConstraints(container,node.width,node.height);
                if (node.width == -1) {
                    cardLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                if (node.height == -1) {
                    cardLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }

                // A missing or invalid colour leaves the inner layout without a background, and
                // the card itself is transparent.
                if (StyleUtils.isValidHexColor(styles.bgColor)) {
                    container.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                containerCardView.setLayoutParams(cardLayoutParams);
                containerCardView.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                // Because cardLayoutParams is typed as ViewGroup.LayoutParams, the margin-only
                // overload is chosen, so padding is not applied a second time on the card. For the
                // FrameLayout params of a video overlay, no margins are set at all.
                applyLayoutMargins(containerCardView, cardLayoutParams, node);


                containerCardView.addView(container);

                // The radius is given in dp. When it is null, the card keeps its default radius.
                final Integer borderRadius = styles.borderRadius;
                if (borderRadius != null) {
                    containerCardView.setRadius(ViewUtils.dpToPx(borderRadius));
                }
                final Integer borderSize = styles.borderSize;
                if (borderSize != null) {
                    containerCardView.setStrokeWidth((int) ViewUtils.dpToPx(borderSize));
                }
                if (StyleUtils.isValidHexColor(styles.borderColor)) {
                    containerCardView.setStrokeColor(Color.parseColor(styles.borderColor));
                }
                // Zero elevation removes the card shadow, so only the configured border outlines
                // the container.
                containerCardView.setCardElevation(0);

                // This is reference equality, so only the step's root node gets the close button
                // and nested containers never do.
                if (flowStep != null && flowStep.showCloseButton && flowStep.layout == node) {
                    ImageView cancelButton = new ImageView(context);
                    cancelButton.setImageResource(R.drawable.plotline_ic_close);
                    if (StyleUtils.isValidHexColor(flowStep.closeButtonColor)) {
                        // When the colour is valid, the tinted drawable replaces the plain icon
                        // set just above.
                        cancelButton.setImageDrawable(StyleUtils.tintDrawable(context,R.drawable.plotline_ic_close, Color.parseColor(flowStep.closeButtonColor)));
                    }
                    cancelButton.setAdjustViewBounds(true);
                    cancelButton.setScaleType(ImageView.ScaleType.FIT_XY);

                    final MaterialCardView materialCardView = new MaterialCardView(context);
                    materialCardView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    // A 360 px radius turns the card into a circle for any square side up to 720
                    // px.
                    materialCardView.setRadius(360);

                    // The side is closeButtonSize plus padding on both sides. For example, size 24
                    // and padding 6 give a 36 dp square with 6 dp padding all round, leaving 24 dp
                    // for the icon.
                    final FrameLayout.LayoutParams cancelLayoutParams = new FrameLayout.LayoutParams((int) ViewUtils.dpToPx(flowStep.closeButtonSize + (flowStep.closeButtonPadding * 2)), (int) ViewUtils.dpToPx(flowStep.closeButtonSize + (flowStep.closeButtonPadding * 2)));
                    materialCardView.setContentPadding((int) ViewUtils.dpToPx(flowStep.closeButtonPadding), (int) ViewUtils.dpToPx(flowStep.closeButtonPadding), (int) ViewUtils.dpToPx(flowStep.closeButtonPadding), (int) ViewUtils.dpToPx(flowStep.closeButtonPadding));

                    // In the card's FrameLayout this puts the button at the top end. It is added
                    // after the container, so it draws on top of it.
                    cancelLayoutParams.gravity = Gravity.END;
                    materialCardView.setElevation(0);
                    materialCardView.setLayoutParams(cancelLayoutParams);

                    materialCardView.addView(cancelButton);

                    materialCardView.setOnClickListener(v -> {
                        if (listener != null) {
                            boolean shouldCloseFlow = true;
                            // Action fields are null, and both trailing flags are true.
                            listener.onAction(flowStep.stepId, null, null, null, null, true, shouldCloseFlow);
                        }
                    });
                    containerCardView.addView(materialCardView);
                }

                // The whole container becomes clickable only in WIDGET steps whose action and
                // effect are both non-empty. Both trailing flags are false here, unlike the close
                // button.
                if (flowStep.stepType.equals("WIDGET") && !node.onAction.action.isEmpty() && !node.onAction.effect.isEmpty()) {
                    containerCardView.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onAction(flowStep.stepId, node.onAction.action, node.onAction.effect, node.onAction.target, node.onAction.platform, false, false);
                        }
                    });
                }

                return containerCardView;
            }
            case "TEXT": {
                final MaterialTextView textView = new MaterialTextView(context);
                // The weight lets a parent LinearLayout share spare space between siblings.
                final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);
                // Params must be attached before applySizeConstraints, which reads them back
                // through getLayoutParams.
                textView.setLayoutParams(layout);
                // width-height
                applySizeConstraints(textView,node.width,node.height);

                // Templates are filled before any styling. A null here drops this node and all its
                // ancestors.
                String text = resolveTemplateText(node.value,flowStep);
                if (text == null) {
                    return null;
                }
                applyTextStyle(context, node, styles, textView, text);

                // The LinearLayout overload sets the margins on the params and also applies the
                // node padding to the text view itself.
                applyLayoutMargins(textView, layout, node);

                return textView;
            }
            case "BUTTON": {
                final MaterialTextView textView = new MaterialTextView(context);
                final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);

                textView.setLayoutParams(layout);
                applySizeConstraints(textView,node.width,node.height);

                final String text = resolveTemplateText(node.value,flowStep);
                if (text == null) {
                    return null;
                }
                applyTextStyle(context, node, styles, textView, text);

                applyLayoutMargins(textView, layout, node);
                // Setting gravity after the params were attached still works, because the same
                // params object is changed in place.
                layout.gravity = gravityFromName(node.alignX);
                // A tap always passes true as the sixth argument. When the node has no onAction,
                // the action fields are sent as null.
                if (node.onAction != null) {
                    textView.setOnClickListener(v -> {
                        if (listener != null) {
                            boolean shouldCloseFlow = true;

                            listener.onAction(flowStep.stepId, node.onAction.action, node.onAction.effect, node.onAction.target, node.onAction.platform, shouldCloseFlow, false);
                        }
                    });
                } else {
                    textView.setOnClickListener(v -> {
                        if (listener != null) {
                            boolean shouldCloseFlow = true;
                            listener.onAction(flowStep.stepId, null, null, null, null, shouldCloseFlow, false);
                        }
                    });
                }
                return textView;
            }
            case "GRID": {
                // grid view holding children in multi-linear layout format

                final LinearLayout verticalLayout = new LinearLayout(context);
                verticalLayout.setOrientation(LinearLayout.VERTICAL);
                verticalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                final GridConfig gridSettings = node.gridSettings;

                final int numRows = gridSettings.numRows;
                final int numCols = gridSettings.numCols;

                // The grid needs at least rows times columns children. For example, 2 rows by 3
                // columns need 6 or more; extra children are never built, and a zero dimension
                // returns null.
                if (!(numRows > 0 && numCols > 0 && node.layouts.size() >= numCols * numRows)) {
                    return null;
                }

                for (int i = 0; i < numRows; i++) {
                    // a horizontal linear layout holding all items of one particular row
                    final LinearLayout horizontalLayout = new LinearLayout(context);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    for (int j = 0; j < numCols; j++) {
                        // Children are read row by row. With 3 columns, row 1, column 2 reads
                        // child 3*1+2 = 5.
                        final LayoutElement layoutElement = node.layouts.get(numCols * i + j);
                        // Zero width with weight 1 splits each row into equal columns, whatever
                        // the children's content sizes.
                        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        final View view = createNodeView(context, layoutElement, flowStep, listener,false);
                        if (view == null) {
                            return null;
                        }
                        // A container child returns a card wrapping its inner layout, so the inner
                        // view is stretched to fill the cell. Other view groups keep their own.
                        if (view instanceof FrameLayout && ((ViewGroup) view).getChildCount() > 0) {
                            final View child = ((ViewGroup) view).getChildAt(0);
                            // setting the layout params to the container views of the child to
                            // use the full size of the cell so that it looks symmetrical
                            child.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                                    , FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                        // Spacing goes only between cells, never at the edges. With 3 columns and
                        // hSpacing 8, a row gets two 8 dp gaps, and the first row gets no top
                        // margin.
                        final int leftSpacing = j == 0 ? 0 : (int) ViewUtils.dpToPx(gridSettings.hSpacing);
                        final int topSpacing = i == 0 ? 0 : (int) ViewUtils.dpToPx(gridSettings.vSpacing);
                        params.setMargins(leftSpacing, topSpacing, 0, 0);
                        // These params replace the cell's own, so the child's margins, weight and
                        // sizes are discarded in favour of the grid cell.
                        view.setLayoutParams(params);
                        horizontalLayout.addView(view);
                    }

                    verticalLayout.addView(horizontalLayout);
                }
                // The grid padding uses the same top, right, bottom, left order as the other
                // nodes.
                verticalLayout.setPadding((int) ViewUtils.dpToPx(node.padding[3]), (int) ViewUtils.dpToPx(node.padding[0]), (int) ViewUtils.dpToPx(node.padding[1]), (int) ViewUtils.dpToPx(node.padding[2]));
                final MaterialCardView materialCardView = new MaterialCardView(context);
                final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                if (StyleUtils.isValidHexColor(styles.bgColor)) {
                    verticalLayout.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                materialCardView.setLayoutParams(layout);
                materialCardView.setCardBackgroundColor(context.getResources().getColor(android.R.color.transparent));

                // Sizes go on the inner layout. A -1 is mirrored on the card params so that both
                // layers fill the parent.
                applySizeConstraints(verticalLayout,node.width,node.height);
                if (node.width == -1) {
                    layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                if (node.height == -1) {
                    layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                // margins only; the grid padding is already on the inner layout
                applyLayoutMargins(materialCardView, (ViewGroup.LayoutParams) layout, node);

                // The card stays transparent, so any background comes from the inner layout.
                materialCardView.addView(verticalLayout);
                materialCardView.setCardElevation(0);
                return materialCardView;
            }
            case "WEBVIEW": {

                // Every argument is forwarded unchanged. With a null listener, web view actions
                // are ignored.
                final PlotlineWebView webView = new PlotlineWebView(context, node, (stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed) -> {
                    if (listener != null) {
                        listener.onAction(stepId, elementId, type, destination, taskKey, shouldDismiss, confirmed);
                    }
                });
                webView.setBackgroundColor(Color.TRANSPARENT);
                final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);

                webView.setLayoutParams(layout);
                applySizeConstraints(webView,node.width,node.height);
                applyLayoutMargins(webView, layout, node);

                // Gravity is set after margins on the same params object, which is already
                // attached to the web view.
                layout.gravity = gravityFromName(node.alignX);
                return webView;
            }
            case "IMAGE": {
                final ImageView imageView = new ImageView(context);
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);
                // Alignment comes from the node's alignX and applies inside a parent LinearLayout.
                layoutParams.gravity = gravityFromName(node.alignX);
                imageView.setLayoutParams(layoutParams);

                // Besides the margins, this overload also applies the node padding to the image
                // view.
                applyLayoutMargins(imageView, layoutParams, node);

                applySizeConstraints(imageView,node.width,node.height);

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // A zero dimension stays wrap content. adjustViewBounds then lets the ImageView
                // size that side from the drawable's aspect ratio.
                if (node.width == 0 || node.height == 0) {
                    imageView.setAdjustViewBounds(true);
                }

                if (StyleUtils.isValidHexColor(styles.bgColor)) {
                    imageView.setBackgroundColor(Color.parseColor(styles.bgColor));
                }

                ViewUtils.loadImage(node.value, context, imageView);
                // Every tap sends the node's onAction fields and asks to close the flow.
                imageView.setOnClickListener(v -> {
                    if (listener != null) {
                        boolean shouldCloseFlow = true;
                        listener.onAction(flowStep.stepId, node.onAction.action, node.onAction.effect, node.onAction.target, node.onAction.platform, shouldCloseFlow, false);
                    }
                });
                return imageView;
            }
            case "SHAPEABLEIMAGE": {
                final ShapeableImageView shapeableImageView = new ShapeableImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);

                layoutParams.gravity = gravityFromName(node.alignX);
                shapeableImageView.setLayoutParams(layoutParams);

                // margins
                applyLayoutMargins(shapeableImageView, layoutParams, node);

                applySizeConstraints(shapeableImageView,node.width,node.height);
                // The corner size is converted from dp. A null radius keeps the default shape.
                if (styles.borderRadius != null)
                    shapeableImageView.setShapeAppearanceModel(shapeableImageView.getShapeAppearanceModel().withCornerSize(ViewUtils.dpToPx(styles.borderRadius)));

                if (StyleUtils.isValidHexColor(styles.bgColor)) {
                    shapeableImageView.setBackgroundColor(Color.parseColor(styles.bgColor));
                }
                shapeableImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (node.width == 0 || node.height == 0) {
                    shapeableImageView.setAdjustViewBounds(true);
                }
                // Unlike IMAGE, no click listener is installed, so this image is not tappable.
                ViewUtils.loadImage(node.value, context, shapeableImageView);
                return shapeableImageView;
            }
            case "VIDEO": {

                LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);

                // The frame is aligned like the other leaf nodes, through LinearLayout gravity
                // from alignX.
                frameLayoutParams.gravity = gravityFromName(node.alignX);

                // Videos that need resizing are not built inline; returning null drops the whole
                // enclosing tree.
                if(node.videoSettings.needsResize) return null;

                // The overlay stays null when the video node has no children.
                View overlayView = null;
                if (node.layouts.size() > 0) {
                    // Only the first child is used as the overlay. It needs FrameLayout params, which
                    // only a container builds itself, so its alignment is set through FrameLayout
                    // gravity.
                    overlayView = createNodeView(context, node.layouts.get(0), flowStep, listener, true);
                    if (overlayView == null) {
                        return null;
                    }
                    if (!(overlayView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
                        overlayView.setLayoutParams(new FrameLayout.LayoutParams(overlayView.getLayoutParams()));
                    }
                    LayoutElement overlayElement = node.layouts.get(0);
                    ((FrameLayout.LayoutParams) overlayView.getLayoutParams()).gravity = gravityFromName(overlayElement.alignX);
                }

                // FlowCardFrame receives the overlay view and the step along with the node.
                FlowCardFrame cardFrame = new FlowCardFrame(context, node, overlayView, flowStep);
                cardFrame.setLayoutParams(frameLayoutParams);

                applyLayoutMargins(cardFrame, frameLayoutParams, node);

                // Sizes are applied last, after the params are attached and margins are set.
                applySizeConstraints(cardFrame,node.width,node.height);

                return cardFrame;
            }
            case "CAROUSEL": {
                // All items are built before the carousel exists. One failing item drops the
                // carousel and its ancestors.
                ArrayList<View> views = new ArrayList<>();
                for (int i = 0, size = node.layouts.size(); i < size; i++) {
                    LayoutElement carouselItem = node.layouts.get(i);
                    View carouselItemView = createNodeView(context, carouselItem, flowStep, listener, false);
                    if (carouselItemView == null) {
                        return null;
                    }
                    views.add(carouselItemView);
                }
                // Only the built item views and the node are handed over; the items' own params
                // are left as their builders set them.
                RelativeLayout carouselContainer = new CarouselView(context, node, views);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, node.layoutWeight);

                carouselContainer.setLayoutParams(layoutParams);
                applyLayoutMargins(carouselContainer, layoutParams, node);
                applySizeConstraints(carouselContainer,node.width,node.height);

                return carouselContainer;
            }

        }
        // An unknown layout type gives null, which removes the whole enclosing tree.
        return null;
    }

    /**
     * Unmatched names return 0, which equals Gravity.NO_GRAVITY. The result is used both for
     * layout gravity and for text gravity.
     */
    public static int gravityFromName(String name) {
        switch (name) {
            case "START":
                return Gravity.START;
            case "END":
                return Gravity.END;
            case "TOP":
                return Gravity.TOP;
            case "BOTTOM":
                return Gravity.BOTTOM;
            case "CENTER":
                return Gravity.CENTER;
        }
        return 0;
    }

    /** Collect the custom font requests of a subtree. */
    public static List<SurveyEntry> collectFontSpecs(LayoutElement node) {
        List<SurveyEntry> out = new ArrayList<>();
        ElementStyles styles = node.styles;
        // A node with null styles stops the descent, so its children are not scanned for fonts.
        if (styles != null) {
            // A request is added only when hasContent reports that the styles name a font.
            SurveyEntry spec = new SurveyEntry(styles);
            if (spec.hasContent()) out.add(spec);
            for (LayoutElement child : node.layouts) {
                out.addAll(collectFontSpecs(child));
            }
        }
        return out;
    }

    /**
     * Fill template values in the text from the step's attributes; text without template keys is
     * returned as is.
     */
    public static String resolveTemplateText(String value, FlowStep flowStep) {
        // Templates are filled only when extractUserKeys finds at least one key; otherwise the
        // original string, null included, comes back unchanged.
        if (ViewUtils.extractUserKeys(value).size() > 0) {
            return ViewUtils.fillUserTemplate(value, flowStep.stepAttributes);
        }
        return value;
    }

    public static void applyTextStyle(Context context, LayoutElement node, ElementStyles styles, MaterialTextView textView, String text) {
        // The rounded background needs all four values. A text node with only bgColor set
        // therefore gets no background.
        if (StyleUtils.isValidHexColor(styles.bgColor) && styles.borderSize != null && styles.borderRadius != null && StyleUtils.isValidHexColor(styles.borderColor)) {
            textView.setBackground(StyleUtils.createRoundedBackground(context
                    , R.drawable.plotline_corner_radius
                    , styles.borderRadius, Color.parseColor(styles.bgColor)
                    , styles.borderSize, Color.parseColor(styles.borderColor)));
        }
        if (styles.fontSize != null) {
            // Font size is in sp, so it follows the user's font scale setting.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        }
        if (StyleUtils.isValidHexColor(styles.fontColor)) {
            textView.setTextColor(Color.parseColor(styles.fontColor));
        }
        if (styles.fontSpacing != null) {
            // Letter spacing is set in ems, as TextView defines it.
            textView.setLetterSpacing(styles.fontSpacing);
        }
        // This keeps the text's own casing whatever the theme asks for.
        textView.setAllCaps(false);
        // This aligns the text inside the view, unlike layout gravity, which places the view in
        // its parent.
        textView.setGravity(gravityFromName(node.alignX));
        setStyledText(styles.textDecoration, textView, text);

        SurveyEntry spec = new SurveyEntry(styles);
        if (spec.hasContent()) {
            // The typeface is set only when the callback gets a non-null one. Otherwise the text
            // keeps the default typeface.
            FontLoader.loadTypeface(context, spec, typeface -> {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
            });
        }
    }

    public static void setStyledText(List<String> textDecoration, MaterialTextView textView, String text) {
        textView.setText(buildStyledText(textDecoration, text));
    }

    public static CharSequence buildStyledText(List<String> textDecoration, String text) {
        StringBuilder html = new StringBuilder();
        StringBuilder closingHtml = new StringBuilder();

        // The loop runs once per list entry and appends the tags whose names appear in the list.
        // For example, ["BOLD"] gives "<b>text</b>", and an empty list adds no tags.
        for (int i = 0; i < textDecoration.size(); i++) {
            if (textDecoration.contains("BOLD")) {
                html.append("<b>");
                closingHtml.append("</b>");
            }
            if (textDecoration.contains("ITALIC")) {
                html.append("<i>");
                closingHtml.append("</i>");
            }
            if (textDecoration.contains("UNDERLINE")) {
                html.append("<u>");
                closingHtml.append("</u>");
            }
            if (textDecoration.contains("STRIKETHROUGH")) {
                html.append("<s>");
                closingHtml.append("</s>");
            }
        }
        // The text is embedded without escaping, so any HTML it contains is parsed as markup too.
        html.append(text).append(closingHtml);

        // The single-argument fromHtml turns the tags into styled spans for setText.
        return Html.fromHtml(html.toString());
    }

    /**
     * Layout params must already be attached, because they are changed in place through
     * getLayoutParams. A 0 size leaves the dimension as the caller set it, usually wrap content.
     */
    public static void applySizeConstraints(View view, int viewWidth, int viewHeight) {
        if (viewWidth > 0) {
            // A positive value is in dp. For example, a width of 120 becomes dpToPx(120) pixels.
            view.getLayoutParams().width = (int) ViewUtils.dpToPx(viewWidth);
        }
        if (viewHeight > 0) {
            view.getLayoutParams().height = (int) ViewUtils.dpToPx(viewHeight);
        }
        // A -1 means match parent; it cannot coincide with the positive cases above.
        if (viewWidth == -1) {
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (viewHeight == -1) {
            view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * The margin and padding arrays are in top, right, bottom, left order, since setMargins and
     * setPadding take left, top, right, bottom. For example, margin [4,8,12,16] gives left 16, top
     * 4, right 8, bottom 12.
     */
    public static void applyLayoutMargins(View view, LinearLayout.LayoutParams layoutParams,  LayoutElement node) {
        layoutParams.setMargins((int) ViewUtils.dpToPx(node.margin[3]), (int) ViewUtils.dpToPx(node.margin[0]), (int) ViewUtils.dpToPx(node.margin[1]), (int) ViewUtils.dpToPx(node.margin[2]));
        view.setPadding((int) ViewUtils.dpToPx(node.padding[3])
                , (int) ViewUtils.dpToPx(node.padding[0])
                , (int) ViewUtils.dpToPx(node.padding[1])
                , (int) ViewUtils.dpToPx(node.padding[2]));
    }

    /**
     * This sets margins only, and never padding. Params that are not LinearLayout params, such as
     * a video overlay's FrameLayout params, are left untouched.
     */
    public static void applyLayoutMargins(View view, ViewGroup.LayoutParams layoutParams,  LayoutElement node) {
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams)
                    .setMargins((int) ViewUtils.dpToPx(node.margin[3])
                            , (int) ViewUtils.dpToPx(node.margin[0])
                            , (int) ViewUtils.dpToPx(node.margin[1])
                            , (int) ViewUtils.dpToPx(node.margin[2]));
        }
    }

    public static int orientationFromName(String direction) {
        // Only HORIZONTAL gives a horizontal layout. VERTICAL and any other name give a vertical
        // one.
        switch (direction) {
            case "HORIZONTAL":
                return LinearLayout.HORIZONTAL;
            case "VERTICAL":
            default:
                return LinearLayout.VERTICAL;
        }
    }

    // finds a video frame from a given root view
    public static FlowCardFrame findVideoFrame(View root) {
        // A null root, such as the result of a failed build, gives null.
        if (root == null) return null;
        if (root instanceof FlowCardFrame) {
            return (FlowCardFrame) root;
        }
        // The search is depth-first in child order and returns the first frame found, so a second
        // video frame in the tree is never reached.
        if (root instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                final View child = vg.getChildAt(i);
                final FlowCardFrame cardFrame = findVideoFrame(child);
                if (cardFrame != null) return cardFrame;
            }
        }
        return null;
    }

    /**
     * Template keys used by the text-bearing layouts (TEXT/BUTTON) of the subtree.
     */
    public static List<String> collectTextPlaceholders(LayoutElement node) {
        List<String> out = new ArrayList<>();
        String type = node.layoutType;
        // Only TEXT and BUTTON values are scanned, the same two types that resolveTemplateText
        // fills during building.
        if (type.equals("TEXT") || type.equals("BUTTON")) {
            out.addAll(ViewUtils.extractUserKeys(node.value));
        }
        // Keys are not de-duplicated, so a key used in two texts appears twice.
        for (LayoutElement child : node.layouts) {
            out.addAll(collectTextPlaceholders(child));
        }
        return out;
    }
}
