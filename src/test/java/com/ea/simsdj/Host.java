package com.ea.simsdj;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.BattleScreen;

/**
 * Boots the MIDlet in MicroEmulator's headless host, in this process, and plays it through its
 * canvas as a player does: keys pressed and released, then the game's state read.
 */
public final class Host {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            CLEAR = -8;

    public static main midlet;

    /**
     * Starts the host only once per process; later calls return the same MIDlet. It waits up to 30
     * s for it to run.
     */
    public static main boot() throws Exception {
        if (midlet == null) {
            Thread host = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                            "com.ea.simsdj.main"});
                }
            };
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            while (!(MIDletBridge.getCurrentMIDlet() instanceof main) || !((main) MIDletBridge.getCurrentMIDlet()).running) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the MIDlet did not start");
                }
                Thread.sleep(20);
            }
            midlet = (main) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static BattleScreen game() {
        return midlet.game;
    }

    /** Presses and releases a key, a few frames apart. */
    public static void key(int code) throws InterruptedException {
        midlet.gameCanvas.keyPressed(code);
        // The pause gives a frame the chance to see the key down; a press and release within one
        // frame can count once or not at all.
        Thread.sleep(60);
        midlet.gameCanvas.keyReleased(code);
        Thread.sleep(60);
    }

    /** Waits until the menu engine shows the mode and is ready for keys. */
    public static void waitMode(int mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Phase 4 is the menu engine ready for keys. Both must hold, since the mode changes before
        // its screen settles.
        while (game().cursor.mode != mode || game().cursor.phase != 4) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode + " not reached; at mode " + game().cursor.mode
                        + " phase " + game().cursor.phase);
            }
            Thread.sleep(10);
        }
    }

    /** From a first start: language, music on, intro and title, to the main menu. */
    public static void toMainMenu() throws Exception {
        boot();
        // Modes 1, 3, 4 and 5 each take one FIRE; mode 2 is not waited on.
        waitMode(1);
        key(FIRE);
        waitMode(3);
        key(FIRE);
        waitMode(4);
        key(FIRE);
        waitMode(5);
        key(FIRE);
        waitMode(6);
    }

    /** Waits until done holds; fails after a minute. */
    public static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Presses a key and waits until the game has acted on it. */
    public static void press(int code, Callable<Boolean> done) throws Exception {
        key(code);
        until(done);
    }

    /** Waits for a pending mode change to end in the mode, ready for keys. */
    public static void arrive(int mode) throws Exception {
        // Waits for pending first. When the target is already the current mode, waitMode alone
        // would return before the change had begun.
        until(() -> !game().cursor.pending);
        waitMode(mode);
    }

    /** Goes straight to a mode, as the game's own select does. */
    public static void go(int mode) throws Exception {
        game().cursor.select(mode);
        arrive(mode);
    }
}
