// Stand-in for the hedgehog RatingBar widget: a row of five stars drawn as circles (filled = rated); touch sets the rating.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RatingBar extends View {
    private static final int STAR_COUNT = 5;

    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlined = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float star;
    private OnRatingChangeListener listener;

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        // The hedgehog RatingBar reads its star count, images and sizes from layout attributes;
        // this stub reads none of them, so there are always five stars in fixed colours.
        super(context, attrs);
        filled.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        outlined.setColor(Color.GRAY);
        outlined.setStyle(Paint.Style.STROKE);
        outlined.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows the rating; it does not call the listener. */
    public void setStar(float star) {
        this.star = Math.max(0f, Math.min(STAR_COUNT, star));
        invalidate();
    }

    /** With a listener set, touching the bar rates 1 to 5 stars. */
    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(24 * getResources().getDisplayMetrics().density)
                : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(resolveSize(size * STAR_COUNT, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) STAR_COUNT;
        float radius = Math.min(cell, getHeight()) * 0.4f;
        for (int i = 0; i < STAR_COUNT; i++) {
            canvas.drawCircle(cell * (i + 0.5f), getHeight() / 2f, radius, i < Math.round(star) ? filled : outlined);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || !isEnabled() || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float rating = Math.max(1, Math.min(STAR_COUNT, (int) Math.ceil(event.getX() * STAR_COUNT / getWidth())));
            if (rating != star) {
                setStar(rating);
                listener.onRatingChange(rating);
            }
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
        }
        return true;
    }
}
