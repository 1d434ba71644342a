/*
 * Keeps one lazily created DrawEngine behind a static holder: the first getInstance call builds
 * it, and every later call returns that same holder and engine.
 */
package com.quanonix.functiontest.testcase.screentest;

class DrawEngineSingleton {
    private static DrawEngineSingleton drawEngineSingleton;

    private DrawEngine engine;

    private DrawEngineSingleton() {
        engine = new DrawEngine();
    }

    static DrawEngineSingleton getInstance() {
        if (drawEngineSingleton == null)
            drawEngineSingleton = new DrawEngineSingleton();

        return drawEngineSingleton;
    }

    DrawEngine getDrawEngine() {
        return engine;
    }
}
