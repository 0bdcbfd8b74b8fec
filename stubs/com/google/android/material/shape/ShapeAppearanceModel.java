package com.google.android.material.shape;

/** Stand-in for Material Components (served only as an Android archive): called members only. The corner size of a shape. */
public class ShapeAppearanceModel {
    public final float cornerSize;

    public ShapeAppearanceModel(float cornerSize) {
        this.cornerSize = cornerSize;
    }

    public ShapeAppearanceModel withCornerSize(float size) {
        return new ShapeAppearanceModel(size);
    }
}
