/*
 * Plays the MIDlet through its start, first-run questions, intro, title and menus with keys, then
 * checks the menu engine's mode, the settings array, the "/settings" record store and pixels of
 * the emulator's screen. start ends the running MIDlet by setting settings[15], optionally deletes
 * every record store, and has the emulator start it again, so a test chooses between a first run
 * and a later one. Tests run in name order and share Host.midlet, and menu() reuses a game already
 * at the main menu. press waits on the game's tick counter, so a check after it sees the key's
 * effect.
 */
package com.ea.simsdj;

import static com.ea.simsdj.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import unnamed.AnimationPlayer;
import unnamed.Canvas2;
import unnamed.MenuCursor;
import unnamed.SoundPlayer;

/**
 * The start, the first-run questions, intro and title, and the menus around the game. A test
 * starts the MIDlet again as it needs (a first run has no stores).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /** Ends the running MIDlet the game's own way and starts it again, its stores kept or not. */
    static void start(boolean keepStores) throws Exception {
        main old = midlet;
        // With no MIDlet yet it only boots, so stores are not deleted on that path.
        if (old == null) {
            boot();
            return;
        }
        if (old.game != null) {
            // Setting settings[15] to 1 makes the game end itself; the loop below waits until the
            // bridge no longer reports that instance.
            old.game.settings[15] = 1;
        }
        while (MIDletBridge.getCurrentMIDlet() == old) {
            Thread.sleep(10);
        }
        // listRecordStores gives null when no store exists, hence the null check; deleting them
        // all makes the next start a first run.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; !keepStores && names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Object m;
        // Waits for a running main that is not the old instance; 3000 polls of 10 ms allow about
        // 30 seconds.
        for (int n = 0; !((m = MIDletBridge.getCurrentMIDlet()) instanceof main) || m == old || !((main) m).running; n++) {
            assertTrue("the MIDlet did not start again", n < 3000);
            Thread.sleep(10);
        }
        midlet = (main) m;
    }

    /** A key, then the game's frames until the one that took it has ended. */
    static void press(int code) throws Exception {
        key(code);
        // The sleep sits in the loop's update clause, so it polls every millisecond while n counts
        // only changes of elapsedTicks; after three changes the frame that took the key has ended.
        // This has no time limit.
        int t = game().elapsedTicks;
        for (int n = 0; n < 3; Thread.sleep(1)) {
            if (game().elapsedTicks != t) {
                t = game().elapsedTicks;
                n++;
            }
        }
    }

    static MenuCursor cursor() {
        return game().cursor;
    }

    /** Moves the selection onto the slot showing text id and activates it. */
    static void pick(int textId) throws Exception {
        // At most twelve DOWN presses are tried before the search fails.
        for (int n = 0; cursor().slots[cursor().selectedIndex].textId != textId; n++) {
            assertTrue("no item " + textId, n < 12);
            press(DOWN);
        }
        press(FIRE);
    }

    static int slotOf(int textId) {
        // Scans with no bound, so an id no slot shows ends in an exception rather than an
        // assertion.
        int i = 0;
        while (cursor().slots[i].textId != textId) {
            i++;
        }
        return i;
    }

    /** settings[i] as the settings store holds it (s16 marker, then s32 LE values). */
    static int stored(int i) throws Exception {
        RecordStore store = RecordStore.openRecordStore("/settings", false);
        byte[] b = store.getRecord(1);
        store.closeRecordStore();
        // A 2-byte marker, then 4 bytes per value: settings[5] starts at byte 22. The top byte is
        // not masked, so it carries the sign, e.g. FF FF FF FF reads as -1.
        int at = 2 + 4 * i;
        return (b[at] & 255) | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | b[at + 3] << 24;
    }

    static int[] row(int y) {
        // The display is 240 pixels wide, the size Host boots the device with, so one row fills
        // px.
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] px = new int[240];
        screen.getRGB(px, 0, 240, 0, y, 240, 1);
        return px;
    }

    @Test
    public void a1StartShowsTheLanguageChoiceAndABarWhileBusy() throws Exception {
        start(false);
        waitMode(1);
        assertEquals(835, cursor().slots[cursor().selectedIndex].textId);
        Thread.sleep(100);
        // The mask drops alpha; the colour is checked again after the busy bar to show the screen
        // returned to it.
        assertEquals(0x101838, row(150)[5] & 0xFFFFFF);
        // slow loading: main's loader thread has the game draw its bar, icon in the middle
        game().display.busyDepth++;
        try {
            for (int n = 0; (row(314)[130] & 0xFFFFFF) == 0 || (row(314)[2] & 0xFFFFFF) != 0; n++) {
                assertTrue("no loading bar", n < 200);
                Thread.sleep(10);
            }
        } finally {
            game().display.busyDepth--;
        }
        Thread.sleep(200);
        assertEquals(0x101838, row(150)[5] & 0xFFFFFF);
    }

    @Test
    public void a2LanguageIsChosenOnAFirstRunAndFromOptions() throws Exception {
        start(false);
        waitMode(1);
        // no way back on a first run
        assertEquals(6, cursor().slots[slotOf(837)].flags & 6);
        press(SOFT2);
        press(FIRE);
        waitMode(3);
        assertEquals(0, game().settings[1]);
        // Checked in the store as well as in memory, so the choice was written out.
        assertEquals(0, stored(1));
        toMenuFrom(3);
        pick(847);
        waitMode(18);
        pick(144);
        waitMode(1);
        assertEquals(0, cursor().slots[slotOf(837)].flags & 6);
        press(FIRE);
        waitMode(18);
        press(SOFT2);
        waitMode(6);
    }

    /** From the sound prompt with music on, through the intro and title to the main menu. */
    static void toMenuFrom(int mode) throws Exception {
        // One FIRE per mode from mode up to 5; from 3 it passes the sound prompt, intro and title.
        for (int m = mode; m < 6; m++) {
            waitMode(m);
            press(FIRE);
        }
        waitMode(6);
    }

    @Test
    public void a3TheSoundAnswerSetsTheMusicSwitch() throws Exception {
        start(false);
        waitMode(1);
        press(FIRE);
        waitMode(3);
        assertTrue(game().display.soundEnabled);
        press(DOWN);
        press(FIRE);
        waitMode(4);
        assertEquals(0, game().settings[5]);
        assertFalse(game().display.soundEnabled);
        // the title tune starts no player
        assertEquals(0, game().display.resources.musicState);
        assertTrue(game().ready);
    }

    @Test
    public void a4IntroThenTitleWithSixDancers() throws Exception {
        start(false);
        waitMode(1);
        press(FIRE);
        waitMode(3);
        press(FIRE);
        waitMode(4);
        assertEquals(2, game().display.resources.musicState);
        // the intro gives way to the title by itself
        waitMode(5);
        // The title's dancers are the first six gig sprites. 72 polls 7 ms apart sample each
        // dancer twelve times, and moved gains bit i when dancer i's frame changed, so 63 means
        // all six moved.
        AnimationPlayer[] dancers = game().gig.sprites;
        int[] frames = new int[6];
        int moved = 0;
        for (int i = 0; i < 6; i++) {
            assertTrue(dancers[i].layerIndex >= 0 && dancers[i].sequenceIndex >= 0);
            frames[i] = dancers[i].frameCounter;
        }
        for (int n = 0; n < 72; n++) {
            Thread.sleep(7);
            moved |= dancers[n % 6].frameCounter != frames[n % 6] ? 1 << n % 6 : 0;
        }
        assertEquals("dancers moving", 63, moved);
        int[] floor = row(300);
        for (int i = 0; i < 6; i++) {
            // Samples row 300 at x = 34, 68, 102, 137, 171 and 205, six points spaced a seventh of
            // the width apart.
            assertTrue("dancer " + i + " not drawn", (floor[(i + 1) * 240 / 7] & 0xFFFFFF) != 0);
        }
        press(LEFT);
        waitMode(6);
    }

    /** The main menu: where the game is, else from a first start. */
    static void menu() throws Exception {
        if (midlet == null || !midlet.running || cursor().mode != 6) {
            start(false);
            toMainMenu();
        }
        waitMode(6);
    }

    /** Main menu items, where each leads, and back again; the help topic opens its pages. */
    @Test
    public void b1MainMenuWalk() throws Exception {
        start(false);
        toMainMenu();
        // a player past the tutorial, whose map has its back key
        game().tutorialMode = 0;
        // Pairs of item text id and the mode it opens; help (19) also enters a topic (20) and
        // backs out. After SOFT2 the selection must be back on the item picked.
        int[][] walk = {{845, 8}, {846, 13}, {847, 18}, {848, 19}, {849, 21}, {850, 22}, {851, 28}};
        for (int i = 0; i < walk.length; i++) {
            pick(walk[i][0]);
            waitMode(walk[i][1]);
            if (walk[i][1] == 19) {
                press(FIRE);
                waitMode(20);
                press(SOFT2);
                waitMode(19);
            }
            press(SOFT2);
            waitMode(6);
            assertEquals(walk[i][0], cursor().slots[cursor().selectedIndex].textId);
        }
        // SOFT2 on the main menu opens the quit question (28); SOFT2 there returns.
        press(SOFT2);
        waitMode(28);
        press(SOFT2);
        waitMode(6);
    }

    @Test
    public void b2OptionsAreSavedOnLeaving() throws Exception {
        menu();
        pick(847);
        waitMode(18);
        int music = slotOf(203);
        // The music slot's frame shows the switch: 1 on, 0 off, and FIRE flips it together with
        // settings[5].
        assertEquals(1, cursor().slots[music].frame);
        press(FIRE);
        assertEquals(0, game().settings[5]);
        assertEquals(0, cursor().slots[music].frame);
        press(DOWN);
        press(FIRE);
        assertEquals(0, game().settings[6]);
        press(SOFT2);
        waitMode(6);
        // The store holds the new values only once SOFT2 has left options.
        assertEquals(0, stored(5));
        assertEquals(0, stored(6));
    }

    static String text(int id) {
        // Text id's bytes start at offsets[id] in resources.data and run textLength(id) bytes,
        // decoded with the platform charset.
        byte[] b = game().display.resources.data;
        int at = game().display.resources.offsets[id];
        return new String(b, at, game().display.textLength(id));
    }

    @Test
    public void b3HelpPagesTurnAndAboutShowsTheVersion() throws Exception {
        menu();
        pick(848);
        waitMode(19);
        pick(879);
        waitMode(20);
        assertEquals(1, game().settings[14]);
        int body = slotOf(398);
        assertEquals(text(398), text(cursor().textOf(body)));
        press(DOWN);
        assertEquals(text(399), text(cursor().textOf(body)));
        // to the last page (keys pressed within one frame count once), where it stays
        for (int n = 0; n < 12 && cursor().pageIndex < 4; n++) {
            press(RIGHT);
        }
        press(RIGHT);
        assertEquals(text(402), text(cursor().textOf(body)));
        press(UP);
        assertEquals(text(401), text(cursor().textOf(body)));
        press(SOFT2);
        waitMode(19);
        press(SOFT2);
        waitMode(6);
        pick(849);
        waitMode(21);
        assertEquals("Version 1.0", text(cursor().textOf(slotOf(884))));
        press(SOFT2);
        waitMode(6);
    }

    @Test
    public void b4QuitYesEndsTheMidletNoReturns() throws Exception {
        menu();
        press(SOFT2);
        waitMode(28);
        main quitting = midlet;
        // key rather than press, since press keeps reading game(), which the quit sets to null.
        key(FIRE);
        // Up to 500 polls of 10 ms for the bridge to drop the quitting instance.
        for (int n = 0; MIDletBridge.getCurrentMIDlet() == quitting; n++) {
            assertTrue("the MIDlet did not end", n < 500);
            Thread.sleep(10);
        }
        assertFalse(quitting.running);
        assertEquals(null, quitting.game);
    }

    @Test
    public void b5ALaterStartSkipsTheLanguageChoice() throws Exception {
        start(false);
        waitMode(1);
        press(FIRE);
        waitMode(3);
        // Stores kept, so the new start goes to the sound prompt (3) with no language choice.
        start(true);
        waitMode(3);
        // 2 came first, and from nothing: not from the language choice
        assertEquals(0, cursor().previousModes[2]);
        assertEquals(2, cursor().previousModes[3]);
        // settings[0] holds 3 after the restart; settings[1] keeps the language 0 chosen before.
        assertEquals(3, game().settings[0]);
        assertEquals(0, game().settings[1]);
    }

    @Test
    public void b6ClicksFollowTheMusicSwitchVibrationItsOwn() throws Exception {
        menu();
        final int[] vibrations = new int[1];
        final Device device = DeviceFactory.getDevice();
        // The proxy counts vibrate calls and forwards every call to the real device; the finally
        // puts the real device back for later tests.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, m, args) -> {
                    vibrations[0] += m.getName().equals("vibrate") ? 1 : 0;
                    return m.invoke(device, args);
                }));
        try {
            pick(847);
            waitMode(18);
            press(FIRE);
            assertFalse(game().display.soundEnabled);
            // The sound player is a private field, read by reflection to see loadedId.
            Field f = Canvas2.class.getDeclaredField("sound");
            f.setAccessible(true);
            SoundPlayer sound = (SoundPlayer) f.get(game().display);
            // Stopping first means loadedId shows only what the DOWN and UP below load; -1 means
            // no click with music off.
            game().display.stopSound();
            press(DOWN);
            press(UP);
            assertEquals("a click with music off", -1, sound.loadedId);
            // FIRE turns music back on, after which moving the selection loads sound 931.
            press(FIRE);
            press(DOWN);
            assertEquals("no click with music on", 931, sound.loadedId);
            // On the vibration slot the first FIRE turns vibration off without vibrating; the
            // second turns it on and vibrates once.
            press(FIRE);
            assertFalse(game().display.vibrationEnabled);
            assertEquals(0, vibrations[0]);
            press(FIRE);
            assertTrue(game().display.vibrationEnabled);
            assertEquals(1, vibrations[0]);
        } finally {
            DeviceFactory.setDevice(device);
        }
        press(SOFT2);
        waitMode(6);
    }
}
