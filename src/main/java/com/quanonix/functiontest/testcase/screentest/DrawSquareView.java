/*
 * Screen-coverage test on a 4 by 5 grid. Each touch event, moves included, is mapped to a cell and
 * added to a set. Every redraw paints a white background with black grid lines and fills the
 * touched cells green. Once all 20 distinct cells are in the set, the callback given to init gets
 * onEnd, and only once. Drawing waits until the surface exists, and the holder and size are taken
 * in onSizeChanged.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quanonix.functiontest.util.FuncLog;

import java.util.HashSet;
import java.util.Set;

public class DrawSquareView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = DrawSquareView.class.getSimpleName();
    private static final int X_SIZE = 4;
	private static final int Y_SIZE = 5;
	/**
	 * drawSet must hold this many distinct cells for the test to finish.
	 */
	private static final int TOTAL_SQUARE = X_SIZE * Y_SIZE;

    private Paint paint = new Paint();
	private EndCallback cb;
	private SurfaceHolder holder;
	private boolean bDrawSquare = false;
	/**
	 * Keeps onEnd to a single call, since later touches still redraw a full set.
	 */
	private boolean bFinish = false;
	private boolean canDraw = false;
	private int width;
	private int height;
    private Set<Cell> drawSet;

    private class Cell {
        int column = -1;
        int row = -1;

        Cell(int col, int row) {
            this.column = col;
            this.row = row;
        }

        @Override
        public boolean equals(Object o) {
            if ( o == null ) return false;

            Cell cell = (Cell)o;
            if ( column == cell.column && row == cell.row )
                return true;
            else
                return false;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + column;
            result = 31 * result + row;
            return result;
        }
    }
	
	public DrawSquareView(Context context) {
		super(context);

		paint.setColor(Color.BLACK);
        drawSet = new HashSet<Cell>();
	}

	private void draw() {
		if ( canDraw ) {
			Canvas canvas = holder.lockCanvas(); // 鎖定畫布
			drawBG(canvas);
			drawSquare(canvas);
			holder.unlockCanvasAndPost(canvas); // 解鎖畫布
		}
	}

	private void drawBG(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		
		// draw X axis line
		int interval = canvas.getWidth() / X_SIZE;
		for (int i=1; i<X_SIZE; i++) {
			int xAxis = i * interval;
			canvas.drawLine(xAxis, 0, xAxis, canvas.getHeight(), paint);
		}
		
		// draw Y axis line
		interval = canvas.getHeight() / Y_SIZE ;
		for (int i=1; i<Y_SIZE; i++) {
			int yAxis = i * interval;
			canvas.drawLine(0, yAxis, canvas.getWidth(), yAxis, paint);
		}
	}

	private void drawSquare(Canvas canvas) {
		int xInterval = canvas.getWidth() / X_SIZE;
		int yInterval = canvas.getHeight() / Y_SIZE;
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStyle(Style.FILL);
		
		// Cells are painted only when setTouchAxis has just flagged a touch; a redraw from
		// surfaceChanged shows the grid alone.
		if ( bDrawSquare ) {
			for ( Cell cell : drawSet ) {
				// The +1 on the left and top keeps the fill off the grid line on the cell's
				// leading edges.
				canvas.drawRect(cell.column * xInterval + 1, cell.row * yInterval + 1, (cell.column + 1) * xInterval, (cell.row + 1) * yInterval, paint);
			}

            if ( drawSet.size() == TOTAL_SQUARE ) {
                if ( bFinish == false ) {
                    finish();
                    bFinish = true;
                }
            }

            bDrawSquare = false;
		}
	}

	private void finish() {
		cb.onEnd();
	}

	private void setTouchAxis(int x, int y) {
		// Coordinates outside every interval mark no cell. For example, height 1922 gives 384 per
		// row, so y=1921 is dropped.
		int xInterval = width / X_SIZE;
		int yInterval = height / Y_SIZE;
		int xAxis = -1, yAxis = -1;
		
		for (int i=0; i<X_SIZE; i++ ) {
			// With width 1080, x = 600 satisfies 540 <= 600 < 810 and maps to column 2.
			if ( x >= xInterval * i && x < xInterval * (i+1) ) xAxis = i;
		}

		for (int i=0; i<Y_SIZE; i++ ) {
			if ( y >= yInterval * i && y < yInterval * (i+1) ) yAxis = i;
		}
		if ( xAxis < 0 || yAxis < 0 ) return;

        drawSet.add(new Cell(xAxis, yAxis));
        bDrawSquare = true;
		draw();
	}

	/**
	 * Supplies the callback that finish uses when the last cell is filled.
	 */
	public void init(EndCallback cb) {
		FuncLog.debug(TAG, "init");
		this.cb = cb;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		FuncLog.debug(TAG, "onMeasure width= " + width + ", height= " + height);
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		FuncLog.debug(TAG, "onSizeChanged, width= " + w + ", h= " + h);
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		height = h;
		
		holder = getHolder();
		holder.addCallback(this); // 觸發surfaceChanged	 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Every action, moves included, is mapped, so dragging fills each cell the finger crosses.
		setTouchAxis(x, y);
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		FuncLog.debug(TAG, "surfaceChanged");
		draw();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		FuncLog.debug(TAG, "surfaceCreated");
		canDraw = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		FuncLog.debug(TAG, "surfaceDestroyed");
		canDraw = false;
	}

}
