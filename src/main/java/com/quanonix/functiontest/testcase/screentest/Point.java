/*
 * A mutable pair of float coordinates, set by the constructor and writable afterwards.
 */
package com.quanonix.functiontest.testcase.screentest;

class Point {
    public float x = 0;
    public float y = 0;

    Point(float x,float y) {
        this.x = x;
        this.y = y;
    }
}
