package com.quanonix.functiontest.testcase.screentest;

/**
 * Holds the one DrawEngine that the X drawing tests share. DrawXView.init clears it, so each test
 * starts from an empty drawing.
 */
class DrawEngineSingleton {
    private static DrawEngineSingleton instance;

    private final DrawEngine drawEngine = new DrawEngine();

    private DrawEngineSingleton() {
    }

    static synchronized DrawEngineSingleton getInstance() {
        if (instance == null) {
            instance = new DrawEngineSingleton();
        }
        return instance;
    }

    DrawEngine getDrawEngine() {
        return drawEngine;
    }
}
