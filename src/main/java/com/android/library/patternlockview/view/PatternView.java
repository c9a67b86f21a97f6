/*
 * Implements a touch-drawn 3x3 pattern lock. Touch events add cells to an ordered list, the
 * listener hears each stage, and onDraw renders the list as a line through the cell centres plus
 * dots. The pattern list and the selected grid always change together, and resetPattern clears
 * both. Layout sizes are computed from the padded content area on every call, so they follow the
 * current view size.
 */
package com.android.library.patternlockview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3x3 pattern lock view. The cells are laid out as a grid in the padded content area; a stroke
 * selects every cell it passes over, each once, in order.
 */
public class PatternView extends View {

    /** How the drawn pattern is coloured. */
    public enum DisplayMode { Correct, Wrong }

    /** Notified of the stages of a drawn pattern. */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /** One cell of the grid; instances are cached, so equal cells are the same object. */
    public static final class Cell {
        /**
         * The cells are built once in the static block, so of() hands out shared instances and ==
         * compares cells correctly.
         */
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int r = 0; r < SIZE; r++) {
                for (int c = 0; c < SIZE; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * Example: of(2, 0) returns the bottom-left cell. of(3, 0) throws because valid indexes
         * run from 0 to 2.
         */
        public static Cell of(int row, int column) {
            if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
                throw new IllegalArgumentException("row " + row + ", column " + column + " out of range");
            }
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    private static final int SIZE = 3;
    /** Hit radius as a fraction of the cell size. */
    private static final float HIT_FACTOR = 0.3f;
    private static final int COLOR_DOT = Color.WHITE;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFF44336;

    /**
     * Cells in selection order. The capacity is 9 because each cell can be added at most once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>(SIZE * SIZE);
    /**
     * selected[r][c] is true while Cell.of(r, c) is in the pattern. addHit checks it so that no
     * cell is added twice.
     */
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    /**
     * Stealth mode hides the line and the highlighted dots, but touches are still recorded.
     */
    private boolean inStealthMode;
    private boolean inputEnabled = true;
    private boolean inProgress;
    /**
     * The last touch point processed. addHitsAlong samples from here, and onDraw draws the loose
     * end of the line to it.
     */
    private float lastX;
    private float lastY;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
    }

    /** Clears the pattern, returns to the correct display mode and tells the listener. */
    public void clearPattern() {
        resetPattern();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    /**
     * Unlike clearPattern, it does not notify the listener, so ACTION_DOWN starts a new pattern
     * with only onPatternStart.
     */
    private void resetPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private float cellWidth() {
        // Example: a width of 300 with 15 px padding on each side gives (300 - 30) / 3 = 90 per
        // cell.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        // Continuing that example, column 1 has its centre at 15 + 90 + 45 = 150.
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /** Adds the unselected cell whose hit circle contains (x, y), if any. */
    private void addHit(float x, float y) {
        // With 90 px cells the radius is 27. Adjacent centres are a whole cell apart, while two
        // radii span only 0.6 of a cell, so hit circles never overlap and at most one cell can
        // match.
        float radius = HIT_FACTOR * Math.min(cellWidth(), cellHeight());
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (!selected[r][c] && dx * dx + dy * dy <= radius * radius) {
                    selected[r][c] = true;
                    pattern.add(Cell.of(r, c));
                    if (listener != null) {
                        // Listeners get a copy, so later changes to the live list do not alter
                        // what they hold.
                        listener.onPatternCellAdded(new ArrayList<>(pattern));
                    }
                    return;
                }
            }
        }
    }

    /** Adds the cells passed over on the way from the last touch point to (x, y), in order. */
    private void addHitsAlong(float x, float y) {
        // The step is half the hit radius, with a minimum of one pixel; a 27 px radius gives a
        // step of 13.5.
        float step = Math.max(1f, HIT_FACTOR * Math.min(cellWidth(), cellHeight()) / 2f);
        // A 100 px move then takes ceil(100 / 13.5) = 8 samples. They are spaced closer than a hit
        // circle's width, so a stroke through a cell's centre cannot skip it. A zero-length move
        // takes 0 samples.
        int steps = (int) Math.ceil(Math.hypot(x - lastX, y - lastY) / step);
        for (int i = 1; i <= steps; i++) {
            addHit(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps);
        }
        lastX = x;
        lastY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the events reach other views while input is off.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch discards the previous pattern, including any Wrong colouring.
                resetPattern();
                inProgress = true;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the stroke partway through.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onPatternStart();
                }
                lastX = event.getX();
                lastY = event.getY();
                addHit(lastX, lastY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // Batched history points are processed oldest first, before the current point,
                    // so cells are added in the order the finger passed them.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addHitsAlong(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addHitsAlong(event.getX(), event.getY());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    // The last stretch to the lift point can still add cells before the pattern is
                    // reported.
                    addHitsAlong(event.getX(), event.getY());
                    inProgress = false;
                    invalidate();
                    // A tap that touched no cell reports nothing.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    // A cancelled stroke is dropped, and the listener hears onPatternCleared
                    // instead of a detection.
                    clearPattern();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Unless both sizes are exact, the view is made square on the smaller side. For example,
        // an at-most space of 400 by 600 measures 400 by 400.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            width = height = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(cellWidth(), cellHeight());
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
        boolean showPattern = !inStealthMode && !pattern.isEmpty();
        if (showPattern) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell c = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(c.column), centerY(c.row));
                } else {
                    path.lineTo(centerX(c.column), centerY(c.row));
                }
            }
            if (inProgress) {
                // While the finger is down, the line runs on from the last cell to the touch
                // point.
                path.lineTo(lastX, lastY);
            }
            pathPaint.setColor(color);
            // The line width is 8% of the smaller cell side.
            pathPaint.setStrokeWidth(cell * 0.08f);
            canvas.drawPath(path, pathPaint);
        }
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                boolean on = showPattern && selected[r][c];
                dotPaint.setColor(on ? color : COLOR_DOT);
                // Selected dots are drawn with a radius of 14% of a cell and the others with 8%.
                // In stealth mode every dot keeps the plain colour and size.
                canvas.drawCircle(centerX(c), centerY(r), cell * (on ? 0.14f : 0.08f), dotPaint);
            }
        }
    }
}
