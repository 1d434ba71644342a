/*
 * Mutable float coordinate pair, used for the neighbour points of a touch.
 */
package com.quanonix.functiontest.testcase.screentest;

class TouchPoint {

    public float x = 0;
    public float y = 0;

    TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }


}
