/*
 * Holds the drawing state that a touch test's view works from. It keeps a lazily built stroke
 * paint that also carries the screen size, and a pending queue that addObject fills and
 * drainPendingObjects or discardPendingObjects empty. It also keeps a committed object list and a
 * map from square areas to touched indices. Only the three queue methods lock the engine. The
 * committed list and the touch map are handed out live by their getters. initBitmap must run once
 * the screen size is known, because it resets every collection and gives the paint the size that
 * the grid is computed from.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Paint;

import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

class DrawEngine {
    /**
     * Built on the first getPaint or initBitmap and kept by reset, so its screen size lasts until
     * the next initBitmap.
     */
    private DrawPaint paint;

    private LinkedList<DrawObject> drawObjects = new LinkedList<DrawObject>();

    private ArrayList<DrawObject> pendingObjects = new ArrayList<DrawObject>();

    private DrawObjectStore objectStore;

    private HashMap<DrawSquareObject.SquareArea, LinkedHashSet<Integer>> touchMap;

    DrawEngine() {
        FuncLog.debug("DrawEngine", "initial");
        objectStore = new DrawObjectStore();
        touchMap = new HashMap<DrawSquareObject.SquareArea, LinkedHashSet<Integer>>();
    }

    private void initPaint() {
        FuncLog.debug("DrawEngine", "initPaint");
        paint = new DrawPaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
        paint.setXfermode(null);
        paint.setAlpha(0xFF);
    }

    private void clearTouchMap() {
        if (touchMap.size() > 0) {
            touchMap.clear();
        }
    }

    private void clearPendingObjects() {
        pendingObjects.clear();
    }

    private void clearDrawObjects() {
        drawObjects.clear();
    }


    DrawPaint getPaint() {
        if (paint == null) {
            initPaint();
        }
        return paint;
    }

    /**
     * reset runs first and empties all three collections. Only then is the paint created if needed
     * and given w and h, from which DrawPaint derives its grid.
     */
    void initBitmap(int w, int h) {
        FuncLog.debug("DrawEngine", "initBitmap");
        reset();
        if (paint == null) {
            initPaint();
        }
        paint.setScreenSize(w, h);
    }

    /**
     * addObject, drainPendingObjects and discardPendingObjects lock on the engine.
     */
    synchronized void addObject(DrawObject obj) {
        pendingObjects.add(obj);
    }


    /**
     * Merges each incoming set with the indices already stored for its area by adding the old ones
     * into the incoming set itself, which is then stored. For example, stored {1,2} plus incoming
     * {2,3} leaves {2,3,1}. Areas not in the argument keep their entries.
     */
    void setTouchMap(HashMap<DrawSquareObject.SquareArea, LinkedHashSet<Integer>> areaIndexMap) {
        FuncLog.debug("DrawEngine", "setTouchMap");
        Iterator<DrawSquareObject.SquareArea> it = areaIndexMap.keySet().iterator();
        while (it.hasNext()) {
            DrawSquareObject.SquareArea next = it.next();
            LinkedHashSet<Integer> idxSet = areaIndexMap.get(next);
            if (touchMap.containsKey(next)) {
                Iterator<Integer> idxIt = touchMap.get(next).iterator();
                while (idxIt.hasNext()) {
                    int value = idxIt.next();
                    if (!idxSet.contains(value)) {
                        idxSet.add(value);
                    }
                }
            }
            touchMap.put(next, idxSet);
        }
    }

    /**
     * Moves every queued object, in order, into a new list and empties the queue. With nothing
     * queued it returns an empty list.
     */
    synchronized ArrayList<DrawObject> drainPendingObjects() {
        ArrayList<DrawObject> result = new ArrayList<DrawObject>();
        if (pendingObjects.size() > 0) {
            Iterator<DrawObject> it = pendingObjects.iterator();
            while (it.hasNext()) {
                result.add(it.next());
                it.remove();
            }
        }
        return result;
    }

    void addDrawObject(DrawObject object) {
        // run is called directly, so the object is in the committed list before this returns, on
        // the caller's thread.
        new AddObjectTask(object).run();
    }

    synchronized void discardPendingObjects() {
        Iterator<DrawObject> it = pendingObjects.iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    LinkedList<DrawObject> getDrawObjects() {
        return objectStore.getDrawObjects();
    }

    HashMap<DrawSquareObject.SquareArea, LinkedHashSet<Integer>> getTouchMap() {
        return touchMap;
    }

    void reset() {
        FuncLog.debug("DrawEngine", "cleanDrawEngine");
        clearPendingObjects();
        clearTouchMap();
        clearDrawObjects();
    }


    private class AddObjectTask implements Runnable {
        private DrawObject object;

        AddObjectTask(DrawObject object) {
            this.object = object;
        }

        @Override
        public void run() {
            objectStore.addToDrawObjects(object);
        }


    }

    private class DrawObjectStore {
        private void addToDrawObjects(DrawObject object) {
            drawObjects.add(object);
        }

        LinkedList<DrawObject> getDrawObjects() {
            return drawObjects;
        }
    }
}
