package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing target, set by the canvas before each paint; songStartPending is raised when a song is
 * loaded and when it really starts playing, and cleared by Canvas2.consumeSongStart.
 */
public final class Screen {
    public Graphics graphics;
    /**
     * volatile so a change made on one thread is seen when another thread reads it.
     */
    public volatile int songStartPending;
}
