/*
 * Positions every child during measuring and keeps them in three parallel arrays, which onLayout
 * then only replays. onLayout therefore relies on a measure of the current children having run
 * before it. The measured-size listener is called from onLayout, and only when the measured size
 * differs from the last one reported.
 */
package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them into further rows when a row is full.
 * Rows can be kept apart by a vertical offset, limited to a number of lines (children past the
 * last line are not shown) or forced into one line. Children may carry margins (any
 * MarginLayoutParams, such as LinearLayout's).
 */
public class FlowLayout extends ViewGroup {
    /** Told each time the layout has been measured to a new size. */
    public interface MeasuredListener {
        void onMeasured(View view);
    }

    private int verticalOffset = 0;
    private boolean oneLineMode = false;
    private int maxLinesCount = 0;
    private MeasuredListener measuredListener;
    private int maxAvailableHeight = 0;
    /**
     * -1 so the first layout always reports.
     */
    private int reportedWidth = -1;
    private int reportedHeight = -1;
    /**
     * Indexed by child position; grown when there are more children than slots, never shrunk, and
     * reused between measures.
     */
    private int[] childLeft = new int[0];
    private int[] childTop = new int[0];
    private boolean[] childShown = new boolean[0];

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Pixels between two rows. */
    public void setVerticalOffset(int px) {
        // Negative values are clamped to 0.
        verticalOffset = Math.max(0, px);
        requestLayout();
    }

    public void setOneLineMode(boolean oneLine) {
        oneLineMode = oneLine;
        requestLayout();
    }

    /** At most this many rows are shown; 0 or less shows all. */
    public void setMaxLinesCount(int count) {
        maxLinesCount = count;
        requestLayout();
    }

    public void setMeasuredListener(MeasuredListener listener) {
        measuredListener = listener;
    }

    /** Height in pixels the shown rows need, paddings included, as of the last measure. */
    public int getMaxAvailableHeight() {
        return maxAvailableHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Unspecified width or one-line mode gives an endless row, so children never wrap.
        int rowLimit = (widthMode == MeasureSpec.UNSPECIFIED || oneLineMode)
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        if (childLeft.length < count) {
            childLeft = new int[count];
            childTop = new int[count];
            childShown = new boolean[count];
        }
        int x = 0;
        int rowTop = 0;
        int rowHeight = 0;
        int row = 0;
        int usedWidth = 0;
        int shownHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Reset first so a child that turned GONE is not left marked as shown from an earlier
            // measure.
            childShown[i] = false;
            if (child.getVisibility() == GONE) continue;
            // In one-line mode children take their natural width. Otherwise they get the parent's
            // width spec whole, so one child is at most as wide as the parent allows.
            int childWidthSpec = oneLineMode ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : widthMeasureSpec;
            LayoutParams lp = child.getLayoutParams();
            int ml = 0, mt = 0, mr = 0, mb = 0;
            if (lp instanceof MarginLayoutParams) {
                MarginLayoutParams mlp = (MarginLayoutParams) lp;
                ml = mlp.leftMargin;
                mt = mlp.topMargin;
                mr = mlp.rightMargin;
                mb = mlp.bottomMargin;
                measureChildWithMargins(child, childWidthSpec, 0, heightMeasureSpec, 0);
            } else {
                measureChild(child, childWidthSpec, heightMeasureSpec);
            }
            int cw = child.getMeasuredWidth() + ml + mr;
            int ch = child.getMeasuredHeight() + mt + mb;
            // x > 0 keeps a child wider than the row first on its own row, instead of wrapping
            // before it and leaving an empty row. With a row limit of 100 and widths 40, 40, 40,
            // the third starts row 1 at x = 0.
            if (x > 0 && x + cw > rowLimit) {
                row++;
                rowTop += rowHeight + verticalOffset;
                x = 0;
                rowHeight = 0;
            }
            childLeft[i] = getPaddingLeft() + x + ml;
            childTop[i] = getPaddingTop() + rowTop + mt;
            x += cw;
            rowHeight = Math.max(rowHeight, ch);
            // Rows past the limit are still counted and positioned, but their children are not
            // marked shown and do not add to the size. With one row allowed above, the third child
            // is hidden and the height is row 0's alone.
            if (maxLinesCount <= 0 || row < maxLinesCount) {
                childShown[i] = true;
                usedWidth = Math.max(usedWidth, x);
                shownHeight = rowTop + rowHeight;
            }
        }
        maxAvailableHeight = shownHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the result inside the parent's spec; maxAvailableHeight keeps the
        // unclamped need.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(maxAvailableHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The length check guards against children added since the last measure, which have no
        // slot yet.
        for (int i = 0; i < getChildCount() && i < childShown.length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (childShown[i]) {
                child.layout(childLeft[i], childTop[i], childLeft[i] + child.getMeasuredWidth(),
                        childTop[i] + child.getMeasuredHeight());
            } else {
                // Children of hidden rows are laid out with zero size at the corner, so they take
                // no visible space.
                child.layout(0, 0, 0, 0);
            }
        }
        // Fires only on a change of measured size, not on every layout pass.
        if (measuredListener != null && (getMeasuredWidth() != reportedWidth || getMeasuredHeight() != reportedHeight)) {
            reportedWidth = getMeasuredWidth();
            reportedHeight = getMeasuredHeight();
            measuredListener.onMeasured(this);
        }
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Margins are copied when the given params have them; otherwise they start at zero.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
