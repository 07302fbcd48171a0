/*
 * Draws a square three-by-three dot grid and turns one touch gesture into an ordered list of
 * Cells. onTouchEvent feeds every touch point, including batched history, to addCellAt, which maps
 * it to a dot, first adds any dot jumped over, and calls addCell to record it and notify the
 * listener. The list stays in pattern until the next ACTION_DOWN, clearPattern or setPattern
 * replaces it, and onDraw paints it in the colour displayMode selects. Listeners only ever receive
 * copies of the list.
 */
package applock.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.wazirdevs.fingerprintlock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; the finger draws a pattern through them and lifting it reports the pattern.
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid.
     */
    public static class Cell implements Parcelable {
        /**
         * Cells built by addCellAt always have row and column in 0 to 2.
         */
        public final int row, column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object o) {
            // Equality by coordinates lets pattern.contains find a freshly built Cell.
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            // The hash is the dot index 0 to 8, the same number PatternUtils hashes.
            return row * 3 + column;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(row);
            dest.writeInt(column);
        }

        public static final Creator<Cell> CREATOR = new Creator<Cell>() {
            @Override
            public Cell createFromParcel(Parcel source) {
                // Java evaluates arguments left to right, so row is read before column, matching
                // the write order.
                return new Cell(source.readInt(), source.readInt());
            }

            @Override
            public Cell[] newArray(int size) {
                return new Cell[size];
            }
        };
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * On-screen centre of the last dot drawn.
     */
    public int centerX, centerY;

    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener onPatternListener;
    /**
     * inProgress is true from ACTION_DOWN until UP or CANCEL; onDraw draws the line to the finger
     * only then.
     */
    private boolean inStealthMode, tactileFeedbackEnabled = true, inProgress;
    private float touchX, touchY;
    /**
     * Colour of the path and selected dots in every mode except Wrong.
     */
    private int successColor = Color.WHITE;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public List<Cell> getPattern() {
        // A copy, so callers and listeners cannot change the internal list.
        return new ArrayList<>(pattern);
    }

    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        this.pattern.clear();
        this.pattern.addAll(pattern);
        setDisplayMode(displayMode);
    }

    public void clearPattern() {
        pattern.clear();
        setDisplayMode(DisplayMode.Correct);
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public void setSuccessColor(int successColor) {
        this.successColor = successColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is made square at the smaller side, for example 1080 by 1500 becomes 1080 by
        // 1080.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float cellCenterX(int column) {
        // A dot's centre is the middle of its third of the padded area; with no padding and width
        // 900, column 2 is at 750.
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float cellCenterY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false while disabled means the view gets no further events of the gesture.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a fresh pattern.
                clearPattern();
                inProgress = true;
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched between move events are handled in order, so a fast swipe over a
                // dot still adds it.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                // A gesture that hit no dot reports nothing; a finished pattern stays on screen
                // until the caller clears it.
                if (!pattern.isEmpty() && onPatternListener != null) {
                    onPatternListener.onPatternDetected(getPattern());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                clearPattern();
                if (onPatternListener != null) {
                    onPatternListener.onPatternCleared();
                }
                break;
        }
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    // Adds the dot under (x, y), and first the dot a straight line to it passes over.
    private void addCellAt(float x, float y) {
        // Integer division gives the cell under the point; points outside the grid fail the range
        // check below.
        int column = (int) ((x - getPaddingLeft()) / cellWidth());
        int row = (int) ((y - getPaddingTop()) / cellHeight());
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return;
        }
        float dx = x - cellCenterX(column), dy = y - cellCenterY(row);
        // The point must lie within 35% of the smaller cell side from the centre, e.g. 105 px for
        // 300 px cells, so touches between dots add nothing.
        float hitRadius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        Cell cell = new Cell(row, column);
        // A dot already in the pattern is never added twice.
        if (dx * dx + dy * dy > hitRadius * hitRadius || pattern.contains(cell)) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            Cell middle = new Cell((row + last.row) / 2, (column + last.column) / 2);
            // Even row and column differences mean the straight line passes exactly over a dot:
            // (0,0) to (2,2) adds (1,1) first, (0,0) to (0,2) adds (0,1), and (0,0) to (1,2) has
            // an odd row difference and adds none; a middle dot already used is not added again.
            if ((row - last.row) % 2 == 0 && (column - last.column) % 2 == 0 && !pattern.contains(middle)) {
                addCell(middle);
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        pattern.add(cell);
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Screen coordinates, because the view's own on-screen offset is added to the cell centre.
        centerX = location[0] + (int) cellCenterX(cell.column);
        centerY = location[1] + (int) cellCenterY(cell.row);
        if (tactileFeedbackEnabled) {
            // These flags give feedback whatever the view's and the system's haptic settings are.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (onPatternListener != null) {
            // The pattern is cleared on ACTION_DOWN, so onPatternStart fires once per gesture, at
            // its first dot.
            if (pattern.size() == 1) {
                onPatternListener.onPatternStart();
            }
            onPatternListener.onPatternCellAdded(getPattern());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes scale with the cells: dot radius is a tenth of the smaller cell side, the path is
        // 0.6 of that wide and selected dots are 1.5 times larger.
        float radius = Math.min(cellWidth(), cellHeight()) / 10f;
        int pathColor = displayMode == DisplayMode.Wrong ? ContextCompat.getColor(getContext(), R.color.error) : successColor;
        // Stealth mode draws no lines and paints every dot white as unselected, so even the Wrong
        // colour never shows.
        if (!inStealthMode && !pattern.isEmpty()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.6f);
            paint.setColor(pathColor);
            for (int i = 1; i < pattern.size(); i++) {
                Cell from = pattern.get(i - 1), to = pattern.get(i);
                canvas.drawLine(cellCenterX(from.column), cellCenterY(from.row), cellCenterX(to.column), cellCenterY(to.row), paint);
            }
            if (inProgress) {
                Cell last = pattern.get(pattern.size() - 1);
                canvas.drawLine(cellCenterX(last.column), cellCenterY(last.row), touchX, touchY, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean selected = !inStealthMode && pattern.contains(new Cell(row, column));
                paint.setColor(selected ? pathColor : Color.WHITE);
                canvas.drawCircle(cellCenterX(column), cellCenterY(row), selected ? radius * 1.5f : radius, paint);
            }
        }
    }
}
