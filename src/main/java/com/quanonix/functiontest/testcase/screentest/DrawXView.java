/*
 * Draws a touch-test grid and turns each cell green once a finger stroke has passed through it,
 * then reports completion when every cell is covered. The grid has a top row, a bottom row, a left
 * and a right column between them, and two stepped diagonal bands. onSizeChanged sizes the
 * DrawPaint layout and registers the surface callbacks, which switch canDraw on and off. init must
 * supply the DrawEngine before touches have any effect. Each touch event updates the current
 * stroke objects, copies the square object's hit map into the engine, and repaints. onDrawBG and
 * isDone both read that shared hit map.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quanonix.functiontest.testcase.screentest.DrawSquareObject.SquareArea;
import com.quanonix.functiontest.util.FuncLog;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class DrawXView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = DrawXView.class.getSimpleName();

	private SurfaceHolder holder;
	private DrawEngine drawEngine;

	/**
	 * Path and hit tracker for the stroke in progress; both are replaced on every ACTION_DOWN and
	 * stay null until the first one.
	 */
	private DrawPathObject mDrawLine;
	private DrawSquareObject mDrawSquare;
	private DrawPaint mPaint;
	/**
	 * Set only between surfaceCreated and surfaceDestroyed, so draw never locks a canvas on a
	 * surface that does not exist.
	 */
	private boolean canDraw;
	/**
	 * Nulled after onEnd fires so completion is reported once per init.
	 */
	private EndCallback callback;

	public DrawXView(Context context) {
		super(context);
	}

	/**
	 * Paint order matters: the background fills the whole canvas white first, then in-progress
	 * stroke objects, then committed ones on top.
	 */
	private void draw() {
		if (canDraw) {
			Canvas canvas = holder.lockCanvas();
			this.onDrawBG(canvas);
			this.onDrawingObj(canvas);
			this.onDrawedObj(canvas);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * One cell per column in the top and bottom rows, one per usable row in each side column, and
	 * one per segment in each diagonal. For example, 6 columns, 10 rows and 12 segments give 12 +
	 * 20 + 24 = 56. It returns -1 while there is no layout, so isDone cannot match then.
	 */
	private int getMaxSquare() {
		int count = -1;
		if (mPaint != null) {
			int columnCount = mPaint.getColumnCount();
			int rowCount = mPaint.getUsableRows();
			int segmentCount = mPaint.getSegmentCount();
			count = columnCount * 2 + rowCount * 2 + segmentCount * 2;
			FuncLog.debug(TAG, "getMaxSquare, " + count);
		}
		return count;
	}

	/**
	 * Returns the engine's hit set for the area, or a new empty set when the engine or the entry
	 * is missing. The empty set is not stored, so callers can test membership without null checks.
	 */
	private LinkedHashSet<Integer> getTouchMapData(SquareArea area) {
		LinkedHashSet<Integer> data;
		if (drawEngine != null) {
			HashMap<SquareArea, LinkedHashSet<Integer>> map = drawEngine.getTouchMap();
			if (map.containsKey(area)) {
				data = map.get(area);
			} else {
				data = new LinkedHashSet<Integer>();
			}
		} else {
			data = new LinkedHashSet<Integer>();
		}

		return data;
	}

	/**
	 * For each area it outlines every cell in black and fills the touched ones in green. Nothing
	 * but white is drawn until the layout knows a non-zero screen size.
	 */
	private void onDrawBG(Canvas canvas) {
		canvas.drawColor(Color.WHITE);

		if (mPaint.getScreenWidth() > 0 && mPaint.getScreenHeight() > 0) {
			int columnCount = mPaint.getColumnCount();
			int rowCount = mPaint.getUsableRows();
			int segmentCount = mPaint.getSegmentCount();

			Paint rectBg = new Paint();
			rectBg.setColor(Color.BLACK);
			rectBg.setStyle(Paint.Style.STROKE);

			// Green fills start one pixel right of and below the outline's corner so the black
			// left and top edges stay visible.
			Paint rectEnd = new Paint();
			rectEnd.setColor(Color.GREEN);
			rectEnd.setStyle(Paint.Style.FILL);

			for (SquareArea area : SquareArea.values()) {
				LinkedHashSet<Integer> data;

				switch (area) {
				case AREA1:
					data = this.getTouchMapData(SquareArea.AREA1);
					for (int j = 0; j < columnCount; j++) {
						// The last cell of a row stretches to the screen's right edge, which takes
						// up any width left over after the whole cells.
						if (j < columnCount - 1) {
							canvas.drawRect(j * mPaint.getCellWidth(), 0, (j + 1) * mPaint.getCellWidth(), mPaint.getCellHeight(), rectBg);
						} else {
							canvas.drawRect(j * mPaint.getCellWidth(), 0, mPaint.getScreenWidth(), mPaint.getCellHeight(), rectBg);
						}

						if (data.contains(j)) {
							if (j < columnCount - 1) {
								canvas.drawRect(j * mPaint.getCellWidth() + 1, 1, (j + 1) * mPaint.getCellWidth(), mPaint.getCellHeight(), rectEnd);
							} else {
								canvas.drawRect(j * mPaint.getCellWidth() + 1, 1, mPaint.getScreenWidth(), mPaint.getCellHeight(), rectEnd);
							}
						}
					}
					break;
				case AREA2:
					data = this.getTouchMapData(SquareArea.AREA2);
					for (int j = 0; j < columnCount; j++) {
						if (j < columnCount - 1) {
							canvas.drawRect(j * mPaint.getCellWidth(), mPaint.getScreenHeight() - mPaint.getCellHeight(), (j + 1) * mPaint.getCellWidth(),
									mPaint.getScreenHeight(), rectBg);
						} else {
							canvas.drawRect(j * mPaint.getCellWidth(), mPaint.getScreenHeight() - mPaint.getCellHeight(), mPaint.getScreenWidth(),
									mPaint.getScreenHeight(), rectBg);
						}

						if (data.contains(j)) {
							if (j < columnCount - 1) {
								canvas.drawRect(j * mPaint.getCellWidth() + 1, mPaint.getScreenHeight() - mPaint.getCellHeight() + 1, (j + 1)
										* mPaint.getCellWidth(), mPaint.getScreenHeight(), rectEnd);
							} else {
								canvas.drawRect(j * mPaint.getCellWidth() + 1, mPaint.getScreenHeight() - mPaint.getCellHeight() + 1,
										mPaint.getScreenWidth(), mPaint.getScreenHeight(), rectEnd);
							}
						}
					}
					break;
				case AREA3:
					data = this.getTouchMapData(SquareArea.AREA3);
					// Side column indices start at 1 because row 0 belongs to the top row. The
					// last cell ends one cell height above the bottom, so with rowCount 3 the
					// cells are j = 1, 2 and 3, and j = 3 reaches screenHeight - cellHeight.
					for (int j = 1; j <= rowCount; j++) {
						if (j < rowCount) {
							canvas.drawRect(0, j * mPaint.getCellHeight(), mPaint.getCellWidth(), (j + 1) * mPaint.getCellHeight(), rectBg);
						} else {
							canvas.drawRect(0, j * mPaint.getCellHeight(), mPaint.getCellWidth(), mPaint.getScreenHeight() - mPaint.getCellHeight(),
									rectBg);
						}

						if (data.contains(j)) {
							if (j < rowCount) {
								canvas.drawRect(1, j * mPaint.getCellHeight() + 1, mPaint.getCellWidth(), (j + 1) * mPaint.getCellHeight(), rectEnd);
							} else {
								canvas.drawRect(
										1,
										j * mPaint.getCellHeight() + 1,
										mPaint.getCellWidth(),
										mPaint.getScreenHeight() - mPaint.getCellHeight(), rectEnd);
							}
						}
					}
					break;
				case AREA4:
					data = this.getTouchMapData(SquareArea.AREA4);
					for (int j = 1; j <= rowCount; j++) {
						if (j < rowCount) {
							canvas.drawRect(mPaint.getScreenWidth() - mPaint.getCellWidth(), j * mPaint.getCellHeight(), mPaint.getScreenWidth(), (j + 1)
									* mPaint.getCellHeight(), rectBg);
						} else {
							canvas.drawRect(mPaint.getScreenWidth() - mPaint.getCellWidth(), j * mPaint.getCellHeight(), mPaint.getScreenWidth(),
									mPaint.getScreenHeight() - mPaint.getCellHeight(), rectBg);
						}

						if (data.contains(j)) {
							if (j < rowCount) {
								canvas.drawRect(mPaint.getScreenWidth() - mPaint.getCellWidth() + 1, j * mPaint.getCellHeight() + 1,
										mPaint.getScreenWidth(), (j + 1) * mPaint.getCellHeight(), rectEnd);
							} else {
								canvas.drawRect(mPaint.getScreenWidth() - mPaint.getCellWidth() + 1, j * mPaint.getCellHeight() + 1,
										mPaint.getScreenWidth(), mPaint.getScreenHeight() - mPaint.getCellHeight(), rectEnd);
							}
						}
					}
					break;
				case AREA5:
					data = this.getTouchMapData(SquareArea.AREA5);
					// Each diagonal segment moves right by segmentSpacing and down by half a cell
					// height per step, starting just inside the top-left corner cell. The final
					// segment stretches to the inner bottom-right corner.
					for (int j = 0; j < segmentCount; j++) {
						if (j < segmentCount - 1) {
							canvas.drawRect(
									mPaint.getCellWidth() + mPaint.getSegmentSpacing() * j,
									mPaint.getHalfCellHeight() * j + mPaint.getCellHeight(),
									mPaint.getCellWidth() + mPaint.getSquareSize() + mPaint.getSegmentSpacing() * j,
									(j + 1) * mPaint.getHalfCellHeight() + mPaint.getCellHeight(), rectBg);
						} else {
							canvas.drawRect(mPaint.getCellWidth() + mPaint.getSegmentSpacing() * j, mPaint.getHalfCellHeight() * j
									+ mPaint.getCellHeight(), mPaint.getScreenWidth() - mPaint.getCellWidth(), mPaint.getScreenHeight()
									- mPaint.getCellHeight(), rectBg);
						}

						if (data.contains(j)) {
							if (j < segmentCount - 1) {
								canvas.drawRect(mPaint.getCellWidth() + mPaint.getSegmentSpacing() * j + 1,
										mPaint.getHalfCellHeight() * j + mPaint.getCellHeight() + 1,
										mPaint.getCellWidth() + mPaint.getSquareSize() + mPaint.getSegmentSpacing() * j,
										(j + 1) * mPaint.getHalfCellHeight() + mPaint.getCellHeight(), rectEnd);
							} else {
								canvas.drawRect(mPaint.getCellWidth() + mPaint.getSegmentSpacing() * j + 1, mPaint.getHalfCellHeight() * j
										+ mPaint.getCellHeight() + 1, mPaint.getScreenWidth() - mPaint.getCellWidth(), mPaint.getScreenHeight()
										- mPaint.getCellHeight(), rectEnd);
							}
						}
					}
					break;
				case AREA6:
					data = this.getTouchMapData(SquareArea.AREA6);
					// Mirror of AREA5 that steps leftward from the right side column. Its final
					// segment reaches left to the left column's inner edge.
					for (int j = 0; j < segmentCount; j++) {
						if (j < segmentCount - 1) {
							canvas.drawRect(
									mPaint.getScreenWidth() - mPaint.getCellWidth() - mPaint.getSquareSize() - mPaint.getSegmentSpacing() * j,
									mPaint.getHalfCellHeight() * j + mPaint.getCellHeight(),
									mPaint.getScreenWidth() - mPaint.getCellWidth() - mPaint.getSegmentSpacing() * j,
									(j + 1) * mPaint.getHalfCellHeight() + mPaint.getCellHeight(), rectBg);
						} else {
							canvas.drawRect(mPaint.getCellWidth(), mPaint.getHalfCellHeight() * j + mPaint.getCellHeight(), mPaint.getScreenWidth()
									- mPaint.getCellWidth() - mPaint.getSegmentSpacing() * j, mPaint.getScreenHeight() - mPaint.getCellHeight(), rectBg);
						}

						if (data.contains(j)) {
							if (j < segmentCount - 1) {
								canvas.drawRect(mPaint.getScreenWidth() - mPaint.getCellWidth() - mPaint.getSquareSize() - mPaint.getSegmentSpacing()
										* j + 1,
										mPaint.getHalfCellHeight() * j + mPaint.getCellHeight() + 1,
										mPaint.getScreenWidth() - mPaint.getCellWidth() - mPaint.getSegmentSpacing() * j,
										(j + 1) * mPaint.getHalfCellHeight() + mPaint.getCellHeight(), rectEnd);
							} else {
								canvas.drawRect(mPaint.getCellWidth() + 1, mPaint.getHalfCellHeight() * j + mPaint.getCellHeight() + 1,
										mPaint.getScreenWidth() - mPaint.getCellWidth() - mPaint.getSegmentSpacing() * j, mPaint.getScreenHeight()
												- mPaint.getCellHeight(), rectEnd);
							}
						}
					}
					break;
				}
			}
		}
	}

	private void onDrawedObj(Canvas canvas) {
		List<DrawObject> objects = this.drawEngine.getDrawObjects();

		for (DrawObject obj : objects) {
			obj.draw(canvas);
		}
	}

	/**
	 * Draws the objects that the engine hands back from drainPendingObjects, which onTouchEvent
	 * adds on every move of the current stroke.
	 */
	private void onDrawingObj(Canvas canvas) {
		List<DrawObject> objects = drawEngine.drainPendingObjects();

		for (DrawObject obj : objects) {
			obj.draw(canvas);
		}
	}

	/**
	 * Must run before touches are handled, because onTouchEvent ignores events while drawEngine is
	 * null; it also resets the engine for a fresh test.
	 */
	public void init(DrawEngine drawEngine, EndCallback callback) {
		FuncLog.debug(TAG, "init");
		this.drawEngine = drawEngine;
		this.callback = callback;
		this.drawEngine.reset();
	}

	/**
	 * Done only when the hit map has six entries, one per drawn area, and their sizes add up to
	 * getMaxSquare. The entries are sets, so a cell touched twice counts once.
	 */
	public boolean isDone() {
		boolean result = false;
		if (drawEngine != null) {
			HashMap<SquareArea, LinkedHashSet<Integer>> map = drawEngine.getTouchMap();
			if (map.size() == 6) {
				int count = 0;
				for (SquareArea area : map.keySet()) {
					LinkedHashSet<Integer> data = map.get(area);
					count += data.size();
				}

				FuncLog.debug(TAG, "isDone? count= " + count);
				if (getMaxSquare() == count) {
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered by the parent for each dimension, whatever the measure mode,
		// so the grid covers the space it is given.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		FuncLog.debug(TAG, "onMeasure width= " + width + ", height= " + height);
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		FuncLog.debug(TAG, "onSizeChanged, width= " + w + ", h= " + h);
		super.onSizeChanged(w, h, oldW, oldH);

		// The DrawPaint is created once and reused; later size changes only update its screen
		// size.
		if (mPaint == null) {
			mPaint = new DrawPaint();
		}

		mPaint.setScreenSize(w, h);

		// Surface callbacks are registered here, so canDraw stays false until the view has been
		// sized.
		holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (drawEngine != null) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new stroke starts fresh path and hit objects that share the engine's paint,
				// both anchored at the touch point.
				mDrawLine = new DrawPathObject(this.drawEngine.getPaint());
				mDrawSquare = new DrawSquareObject(this.drawEngine.getPaint());

				mDrawLine.draw_start(x, y);
				mDrawSquare.draw_start(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves that arrive without a prior ACTION_DOWN are swallowed without redrawing.
				if (mDrawLine != null) {
					mDrawSquare.draw_move(x, y);
					mDrawLine.draw_move(x, y);

					this.drawEngine.addObject(mDrawSquare);
					this.drawEngine.addObject(mDrawLine);
				} else {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDrawLine != null) {
					mDrawSquare.draw_end();
					mDrawLine.draw_end();

					// On lift, the pending objects are dropped and only the path is committed. The
					// hit squares persist only through the touch map copied below.
					this.drawEngine.discardPendingObjects();
					this.drawEngine.addDrawObject(mDrawLine);
				} else {
					return true;
				}
				break;
			}
			// Runs after every handled action, so the engine's map always mirrors the current
			// square object's hits before the repaint and the completion check.
			this.drawEngine.setTouchMap(mDrawSquare.getAreaIndexMap());
			this.draw();

			if (this.isDone() && this.callback != null) {
				this.callback.onEnd();
				this.callback = null;
			}
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		FuncLog.debug(TAG, "surfaceChanged");

		if (this.drawEngine != null) {
			this.drawEngine.initBitmap(width, height);
			this.draw();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		FuncLog.debug(TAG, "surfaceCreated");
		this.canDraw = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		FuncLog.debug(TAG, "surfaceDestroyed");
		this.canDraw = false;
	}
}
