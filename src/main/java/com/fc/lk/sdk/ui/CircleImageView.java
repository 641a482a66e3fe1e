package com.fc.lk.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An image view whose picture is clipped by a shape: 0 a circle, any other value a square with
 * rounded corners.
 */
public class CircleImageView extends ImageView {
    private final int shape;

    private final Path clip = new Path();

    public CircleImageView(Context context, int shape) {
        super(context);
        this.shape = shape;
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw, so it follows changes in the view's size.
        clip.reset();
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        if (shape == 0) {
            clip.addOval(bounds, Path.Direction.CW);
        } else {
            // For example, a 160 x 120 view gets corners with a radius of 120 / 8 = 15 px.
            float radius = Math.min(getWidth(), getHeight()) / 8f;
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        }
        // save and restore keep the clip from applying to whatever draws on the canvas afterwards.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
