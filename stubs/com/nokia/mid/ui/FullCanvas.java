/*
 * Requests full-screen mode on construction and nothing else; unlike Nokia's FullCanvas, it
 * defines no key constants such as KEY_SOFTKEY1.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's UI API, which no package registry serves: a Canvas that asks the host for
 * the whole screen, which is all GameCanvas needs of it.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
