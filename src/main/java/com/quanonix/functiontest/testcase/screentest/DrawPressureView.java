/*
 * Shows touch pressure. Each touch-down clears the surface to black, draws a green ring of radius
 * 200 at the touch point, and writes the pressure, rounded to four decimals, beside it. The same
 * string goes to the PressureListener. Drawing happens only while the surface exists.
 * onSizeChanged stores the size and registers this view as the holder callback that toggles
 * canDraw.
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DrawPressureView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = DrawPressureView.class.getSimpleName();

	private SurfaceHolder holder;
	private int circleWidth;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; draw does nothing while false because
	 * there is no surface to lock.
	 */
	private boolean canDraw = false;
	private int width;
	private int height;
	private TouchPressureTest.PressureListener cb;
	
	public DrawPressureView(Context context) {
		super(context);
	}
	
	public DrawPressureView(Context context, TouchPressureTest.PressureListener cb) {
		super(context);		
		this.cb = cb;
	}
	
	/**
	 * draw circle and show the real-time pressure values. 
	 */
	private void draw(float x, float y, float pressure) {
		try {
			if ( canDraw ) {
				Canvas canvas = holder.lockCanvas(); // 鎖定畫布
				// The full black fill erases the previous ring and text, so only the latest touch
				// is visible.
				canvas.drawColor(Color.BLACK);
				drawCircle(canvas, x, y);
                String value = roundPressureValue(pressure);
                drawPressureText(canvas, x, y, value);
				cb.onPressure(value);
				holder.unlockCanvasAndPost(canvas); // 解鎖畫布
			}
		} catch ( IllegalStateException  e) {
			e.printStackTrace();
		}
	}
	
	private void drawCircle(Canvas canvas, float x, float y) {
		FuncLog.debug(TAG, "drawCircle, x= " + x + ", y= " + y);		
		Paint paint = new Paint(); 	// 實例化畫筆
		paint.setAntiAlias(true); 	// 設置畫筆為抗鋸齒
		paint.setColor(Color.GREEN); // 設置畫筆顏色			
		paint.setStyle(Style.STROKE); // 設置畫筆風格	 	
		paint.setStrokeWidth(3); 	// 設置畫筆寬度		
		// Radius in pixels, also used by drawPressureText as the text offset; draw calls
		// drawCircle first, so the value is set before the text is placed.
		circleWidth = 200;		
		canvas.drawCircle(x, y, circleWidth, paint);
	}
		
	private void drawPressureText(Canvas canvas, float x, float y, String text) {
		Paint paint = new Paint(); 	// 實例化畫筆
		paint.setAntiAlias(true); 	// 設置畫筆為抗鋸齒
		paint.setColor(Color.WHITE); // 設置畫筆顏色	
		paint.setStyle(Style.FILL); // 設置畫筆風格
		paint.setTextSize(100); 	// 值越大，字體越大
		
		// The text goes toward the screen centre from the touch. For example, on a 1080x1920 view
		// a touch at (900, 300) is quadrant 1, so the text baseline starts at (700, 500).
		switch ( getQuadrant((int) x, (int) y) ) {
			case 1: canvas.drawText(text, x - circleWidth, y + circleWidth, paint); break;
			case 2: canvas.drawText(text, x + circleWidth, y + circleWidth, paint); break;
			case 3: canvas.drawText(text, x + circleWidth, y - circleWidth, paint); break;
			case 4: canvas.drawText(text, x - circleWidth, y - circleWidth, paint); break;
		}
	}
	
	private int getQuadrant(int x, int y) {
		// Points on a centre line count as right or bottom: x equal to width/2 yields quadrant 1
		// or 4.
		if ( x >= width / 2 ) {
			if ( y >= height / 2 ) return 4; // 第四象限
			else return 1; // 第一象限
		} else {
			if ( y >= height / 2 ) return 3; // 第三象限
			else return 2; // 第二象限
		}
	}

    /**
     * Return the pressure value with rounded the number to 4
     * decimal places
     * @param pressure Pressure value
     * @return Rounded pressure value to be displayed.
     */
    private String roundPressureValue(float pressure) {
        // Locale.US fixes '.' as the separator, and "#.####" drops trailing zeros: 0.53125 becomes
        // "0.5312" under the default half-even rounding, and 1.0 becomes "1".
        return new DecimalFormat("#.####",new DecimalFormatSymbols(Locale.US)).format(pressure);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is ignored, so the view takes exactly the size it is offered.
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
		// Registers for the surface callbacks that switch canDraw on and off.
		holder.addCallback(this); // 觸發surfaceChanged	 
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		int x = (int) event.getX();
		int y = (int) event.getY();		
		switch ( event.getAction() ) {
			// Only the first contact is drawn; moves and lifts are consumed but ignored. Returning
			// true keeps the rest of the gesture coming to this view.
			case MotionEvent.ACTION_DOWN: draw(x, y, event.getPressure()); break;
			default: break;
		}		
		return true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		FuncLog.debug(TAG, "surfaceChanged");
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
