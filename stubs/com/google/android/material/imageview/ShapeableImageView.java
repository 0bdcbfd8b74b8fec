package com.google.android.material.imageview;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.google.android.material.shape.ShapeAppearanceModel;

/** Stand-in for Material Components (served only as an Android archive): called members only. An image clipped to its shape's rounded corners. */
public class ShapeableImageView extends ImageView {
    private ShapeAppearanceModel mShape = new ShapeAppearanceModel(0);

    public ShapeableImageView(Context context) {
        super(context);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mShape.cornerSize);
            }
        });
        setClipToOutline(true);
    }

    public ShapeAppearanceModel getShapeAppearanceModel() {
        return mShape;
    }

    public void setShapeAppearanceModel(ShapeAppearanceModel shape) {
        mShape = shape;
        invalidateOutline();
    }
}
