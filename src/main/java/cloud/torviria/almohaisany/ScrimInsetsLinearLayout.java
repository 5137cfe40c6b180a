/*
 * Linear layout that draws the insetForeground drawable over the top, bottom, left and right
 * strips of the system window insets, above its children. The insets arrive through
 * fitSystemWindows, which keeps a copy, enables drawing only when a drawable was set and posts an
 * invalidate for the next animation frame. draw uses that copy after super.draw has rendered the
 * children. While the view is attached, the drawable's callback lets an animated drawable
 * invalidate it; detaching clears that callback.
 */
package cloud.torviria.almohaisany;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initAttributes(context, attrs, defaultStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // Uses the ScrimInsetsFrameLayout styleable as well.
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

        // Starts with drawing disabled; fitSystemWindows enables it only if a drawable was read.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Skipped until insets are known and a drawable exists.
        if (insets != null && scrimDrawable != null) {
            int saved = canvas.save();
            // Shifts by the scroll position so the strips track the visible area, not the scrolled
            // content.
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
            // The left strip runs from insets.top to height - insets.bottom, so it does not
            // overlap the top and bottom strips. A 1920-high view with top 63 and bottom 126 gives
            // 63 to 1794.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            // With insets.right of 0 the left and right edges are both width, so this strip is
            // empty.
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Undoes the save and translation so later drawing starts from the original canvas
            // state.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy so the strips do not change if the passed Rect is modified later.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true tells the framework these insets are consumed here.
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
