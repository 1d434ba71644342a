/*
 * Runs a touch-gesture test that passes once each of the nine GestureType kinds has been seen, and
 * fails if the timeout fires first. onCreate fills mData with every GestureType and clears its
 * passed flag. onTestStart then sets up the result list, the timeout, a GestureDetector that calls
 * back into this class, and a touch listener on the overlay view. That listener handles two-finger
 * pinches itself and forwards every event to the detector. Each recognised gesture sets its flag
 * once and calls updateStatus, which recounts the flags, refreshes the list and reports success
 * when all are set. onCreate must run before onTestStart, and onTestStart before any gesture
 * arrives.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;

public class GestureTest extends BaseTestCase implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {
    private static final String    TAG             = GestureTest.class.getSimpleName();

    /**
     * Passed to setTimeout in onTestStart; when it expires, onTestTimeout fails the test.
     */
    private final long             TEST_TIMEOUT    = 30;

    // TOUCH_BIAS_ERROR : as threshold for x or y moving distance to be single fling
    private float                                  TOUCH_BIAS_ERROR     = 100.0f;
    // TOUCH_MIN_DISTANCE : as threshold for distanceX or distanceY to be one gesture's move
    private float                                  TOUCH_MIN_DISTANCE   = 200.0f;

    // for double touch pinch test
    private double                distance1;
    /**
     * Pinch tracking. Slot 1 is the first finger down and the last finger up; slot 2 is the second
     * finger down and the finger lifted while another stays down.
     */
    private double                distance2;
    private float                 x1_down;
    private float                 x1_up;
    private float                 x2_down;
    private float                 x2_up;
    private float                 y1_down;
    private float                 y1_up;
    private float                 y2_down;
    private float                 y2_up;
    /**
     * True once a second pointer has gone down in the current gesture; cleared on each ACTION_DOWN
     * so a one-finger touch never counts as a pinch.
     */
    private boolean               doublePoint;

    private GestureDetector                        mDetector;
    private ArrayList<GestureType>                 mData;
    private GestureResultAdapter                   mAdapter;

    // for getting the scrolled direction past and current motion
    private MotionEvent                            meStart;
    /**
     * Set by onDown and onFling. meStart is also replaced by onScroll's e1, so onFling measures
     * from the gesture's first down event.
     */
    private MotionEvent                            meEnd;

    /**
     * The passed flag lives on the enum constant itself, so it is shared by every GestureTest
     * object; that is why onCreate clears it.
     */
    private enum GestureType {
        TOUCH(R.string.gesture_sensor_touch),
        DOUBLE_TOUCH(R.string.gesture_sensor_double_touch),
        LONG_PRESS(R.string.gesture_sensor_long_press),
        SWIPE_LEFT(R.string.gesture_sensor_swipe_left),
        SWIPE_RIGHT(R.string.gesture_sensor_swipe_right),
        SCROLL_UP(R.string.gesture_sensor_scroll_up),
        SCROLL_DOWN(R.string.gesture_sensor_scroll_down),
        PINCH_OPEN(R.string.gesture_sensor_pinch_open),
        PINCH_CLOSE(R.string.gesture_sensor_pinch_close);

        private int titleRes;
        private boolean passed = false;

        private GestureType(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    /**
     * Constructor.
     * @param context - context
     */
    public GestureTest(Context context) {
        super(context);

    }

    /**
     * Works because mData holds the enum constants themselves. Example: eight flags already set
     * and PINCH_CLOSE arrives, so passCount reaches 9, which equals values().length, and the test
     * passes. mAdapter must already exist, so this can run only after onTestStart.
     */
    private void updateStatus(GestureType gt) {
        int  passCount  = 0;
        for (GestureType type : mData) {
            if (type.name().equals(gt.name())) {
                type.passed = gt.passed;
            }
            passCount = type.passed ? ++passCount : passCount;
        }
        mAdapter.notifyDataSetChanged();

        // test result
        if(passCount == GestureType.values().length) {
            setTestResult(true);
        }
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public String getDescription() {
        return getString(R.string.gesture_sensor_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.GESTURE_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_gesture;
    }

    @Override
    public int getNameId() {
        return R.string.gesture_sensor;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_gesture;
    }

    /**
     * Clears the flags left over from any earlier run and lists every gesture kind, so
     * updateStatus can only reach the full count when all of them are passed.
     */
    @Override
    public void onCreate() {
        mData = new ArrayList<GestureType>();
        for (GestureType type : GestureType.values()) {
            type.passed = false;
            mData.add(type);
        }
    }

    /**
     * The passed check makes a repeated double tap skip updateStatus; returning false leaves the
     * event unconsumed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (!GestureType.DOUBLE_TOUCH.passed) {
            GestureType.DOUBLE_TOUCH.passed = true;
            updateStatus(GestureType.DOUBLE_TOUCH);
        }

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Both ends start at the down event, so a fling with no scroll in between is measured from
     * where the finger touched.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        meStart = e;
        meEnd = e;
        return false;
    }

    /**
     * Needs at most 100 px drift on the cross axis and at least 200 px travel on the main axis.
     * Example: start (100,500), end (400,550) gives |dy|=50 and dx=300, so SWIPE_RIGHT is set.
     * Screen y grows downward, so start.y minus end.y ≥ 200 means SCROLL_UP. A diagonal with both
     * offsets above 100 counts as nothing.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        meEnd = e2;
        // Single Fling case
        // Horizontal : SWIPE LEFT || SWIPE RIGHT
        // Vertical   : SCROLL UP  || SCROLL DOWN
        if (Math.abs(meStart.getY() - meEnd.getY()) <= TOUCH_BIAS_ERROR) {
            // Fling horizontal
            if ((meStart.getX() - meEnd.getX()) >= TOUCH_MIN_DISTANCE) {
                // LEFT
                if (!GestureType.SWIPE_LEFT.passed) {
                    GestureType.SWIPE_LEFT.passed = true;
                    updateStatus(GestureType.SWIPE_LEFT);
                }
            } else if ((meEnd.getX() - meStart.getX()) >= TOUCH_MIN_DISTANCE) {
                // RIGHT
                if (!GestureType.SWIPE_RIGHT.passed) {
                    GestureType.SWIPE_RIGHT.passed = true;
                    updateStatus(GestureType.SWIPE_RIGHT);
                }
            }
        } else if (Math.abs(meStart.getX() - meEnd.getX()) <= TOUCH_BIAS_ERROR) {
            // Fling vertical
            if ((meStart.getY() - meEnd.getY()) >= TOUCH_MIN_DISTANCE) {
                // UP
                if (!GestureType.SCROLL_UP.passed) {
                    GestureType.SCROLL_UP.passed = true;
                    updateStatus(GestureType.SCROLL_UP);
                }
            } else if ((meEnd.getY() - meStart.getY()) >= TOUCH_MIN_DISTANCE) {
                // DOWN
                if (!GestureType.SCROLL_DOWN.passed) {
                    GestureType.SCROLL_DOWN.passed = true;
                    updateStatus(GestureType.SCROLL_DOWN);
                }
            }
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (!GestureType.LONG_PRESS.passed) {
            GestureType.LONG_PRESS.passed = true;
            updateStatus(GestureType.LONG_PRESS);
        }
    }

    /**
     * Only keeps the scroll's start event for the later fling check; the scroll itself marks no
     * gesture.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        meStart = e1;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //Do nothing
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (!GestureType.TOUCH.passed) {
            GestureType.TOUCH.passed = true;
            updateStatus(GestureType.TOUCH);
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Each row shows one GestureType title and a status view whose enabled state mirrors its
     * passed flag; rows follow mData order.
     */
    private class GestureResultAdapter extends BaseAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row view is inflated only when there is none to reuse, and the holder is kept in its
         * tag. Inflating with a non-null RelativeLayout as root attaches the item to that layout
         * and returns it, so convertView is the wrapper.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // Try to reuse current view
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.list_item_gesture_result,
                        new RelativeLayout(mContext));
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.statusView = convertView.findViewById(R.id.view_status);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            GestureType gType = mData.get(position);
            holder.title.setText(gType.titleRes);
            holder.statusView.setEnabled(mData.get(position).passed);

            return convertView;
        }
    }

    private class ItemViewHolder {
        TextView title;
        View statusView;
    }

    /**
     * The adapter is created before the touch listener so that updateStatus always has an adapter
     * to notify.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        GestureOverlayView gestureView = (GestureOverlayView)findViewById(R.id.view_gesture);
        ListView listView = (ListView)findViewById(R.id.lv_gesture);

        mAdapter = new GestureResultAdapter();
        listView.setAdapter(mAdapter);

        setTimeout(TEST_TIMEOUT);

        mDetector = new GestureDetector(mContext, this);
        mDetector.setOnDoubleTapListener(this);

        gestureView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer-index bits. For POINTER_DOWN and POINTER_UP those
                // bits give the index of the finger that changed; for other actions they are 0,
                // the first finger.
                final int       action      = event.getAction() & MotionEvent.ACTION_MASK;
                final int       index       = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                                              MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int       pointerId   = event.getPointerId(index);
                final int       pointIndex  = event.findPointerIndex(pointerId);

                switch (action) {
                    // The first finger down starts a new gesture and records its start point.
                    case MotionEvent.ACTION_DOWN:
                        doublePoint  = false;
                        x1_down = event.getX(pointIndex);
                        y1_down = event.getY(pointIndex);
                        break;
                    // Example: first finger at (100,100), second at (400,500), so distance1 =
                    // sqrt(300²+400²) = 500.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        doublePoint  = true;
                        x2_down = event.getX(pointIndex);
                        y2_down = event.getY(pointIndex);
                        distance1 = Math.sqrt(Math.pow((x1_down-x2_down),2)+ Math.pow((y1_down-y2_down), 2));
                        break;
                    // Records where the non-last finger lifted; ACTION_UP pairs this with the last
                    // finger's lift point.
                    case MotionEvent.ACTION_POINTER_UP:
                        x2_up = event.getX(pointIndex);
                        y2_up = event.getY(pointIndex);
                        FuncLog.debug(TAG, "onTouch(ACTION_UP)"
                                + ", index= " + pointIndex
                                + ": ( " + event.getX(pointIndex)
                                + ", " + event.getY(pointIndex) + " )");
                        break;
                    // Continuing the example, if the lift points are 800 apart, distance2 >
                    // distance1 gives PINCH_OPEN; a smaller distance gives PINCH_CLOSE, and an
                    // equal distance marks neither.
                    case MotionEvent.ACTION_UP:
                        x1_up = event.getX(pointIndex);
                        y1_up = event.getY(pointIndex);
                        // Pinch case
                        if(doublePoint){
                            distance2 = Math.sqrt(Math.pow((x1_up-x2_up),2)+Math.pow((y1_up-y2_up),2));
                            if (distance1 < distance2) {
                                if (!GestureType.PINCH_OPEN.passed) {
                                    GestureType.PINCH_OPEN.passed = true;
                                    updateStatus(GestureType.PINCH_OPEN);
                                }
                            } else if (distance1 > distance2) {
                                if (!GestureType.PINCH_CLOSE.passed) {
                                    GestureType.PINCH_CLOSE.passed = true;
                                    updateStatus(GestureType.PINCH_CLOSE);
                                }
                            }
                        }
                        // Clears all pinch state so the next gesture starts from zero and cannot
                        // reuse stale points.
                        x1_down = 0;
                        x2_down = 0;
                        x1_up = 0;
                        x2_up = 0;
                        y1_down = 0;
                        y2_down = 0;
                        y1_up = 0;
                        y2_up = 0;
                        distance1=0;
                        distance2=0;
                        break;

                }

                // Every event also goes to the detector, whatever happened in the switch, so
                // single-finger gestures are recognised on the same view.
                return mDetector.onTouchEvent(event);
            }
        });
    }


    /**
     * Reaching the timeout fails the test; a pass can only come earlier, from updateStatus.
     */
    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }


}
