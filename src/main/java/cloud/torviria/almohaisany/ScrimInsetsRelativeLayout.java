/*
 * Relative layout that covers the system window inset areas with the insetForeground drawable,
 * painted after its children. fitSystemWindows records a copy of the insets, enables drawing when
 * a drawable exists and schedules an invalidate. draw then lays the drawable over four strips:
 * full-width top and bottom bands, and left and right bands filling the height between them. The
 * drawable's callback is bound to this view on attach and removed on detach, so animated drawables
 * can request redraws only while the view is shown.
 */
package cloud.torviria.almohaisany;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;

    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initAttributes(context, attrs, defaultStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // Shares the ScrimInsetsFrameLayout styleable.
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defaultStyle,
                0
        );
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing remains off until insets arrive through fitSystemWindows; without a drawable it
        // never turns on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // No strips are drawn before insets are known or when no drawable was set.
        if (insets != null && scrimDrawable != null) {
            int saved = canvas.save();
            // Offsetting by getScrollX and getScrollY pins the strips to the visible edges rather
            // than to scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The left band spans from insets.top down to height - insets.bottom. With top 63,
            // bottom 126 on a 1920-high view, that is y = 63 to 1794, leaving the corners to the
            // top and bottom bands.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            // Begins at width - insets.right; a right inset of 0 yields a zero-width band that
            // paints nothing.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Restores the canvas saved before the translation.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy keeps the strips stable if the caller later alters its Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed by this layout.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

}
