package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's own FullCanvas, which no registry serves:
 * a Canvas that takes the whole screen. It makes no sound, vibration or light.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands are still accepted here, unlike Nokia's FullCanvas, which throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
