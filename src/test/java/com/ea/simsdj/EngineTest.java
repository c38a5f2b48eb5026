/*
 * Exercises a second Canvas2, opened on the running MIDlet beside the game's own. It covers text
 * templates, fonts, sprite sheets, effects, animation, palettes, key state and repeat, sound
 * players, progress and song records, and MIDI built from four parts. A fresh engine opens before
 * each test and its sound stops after. Drawing tests aim the engine's screen graphics at a black
 * off-screen image and count pixels that are no longer black, which proves something was drawn but
 * not its exact look. Only the key test uses the game's own engine, through the MIDlet's canvas.
 */
package com.ea.simsdj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.AnimationPlayer;
import unnamed.BattleScreen;
import unnamed.Canvas2;
import unnamed.SoundPlayer;
import unnamed.SoundSlot;
import unnamed.SoundState;
import unnamed.TrackPlayer;

/**
 * The engine as the game's classes call it, on an engine of its own beside the running game.
 */
public class EngineTest {

    /**
     * Fresh for each test and separate from the engine the game draws with.
     */
    Canvas2 c;

    @Before
    public void open() throws Exception {
        Host.boot();
        c = new Canvas2();
        assertTrue(c.open(Host.midlet));
        // After the new engine opens, points the running game's strings back at its own display's
        // resources.
        Host.game().strings = Host.game().display.resources;
    }

    @After
    public void close() {
        // Runs after every test, failed ones included.
        c.stopSound();
    }

    /**
     * A text's bytes start at offsets[id] in the shared data table; the engine supplies the
     * length, so no terminator is read.
     */
    String text(int id) {
        int at = c.resources.offsets[id];
        return new String(c.resources.data, at, c.textLength(id));
    }

    /** Draws into a black image and returns it. */
    Image canvas(int w, int h) {
        Image image = Image.createImage(w, h);
        // A new Graphics draws in black, so this turns the white new image fully black, and lit
        // then counts only what the engine adds.
        image.getGraphics().fillRect(0, 0, w, h);
        c.screen.graphics = image.getGraphics();
        return image;
    }

    /**
     * Counts pixels whose RGB is not 0, ignoring alpha; a 40x40 image gives 0 to 1600.
     */
    static int lit(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void templatesTakeNumbersAndTextsInOrder() {
        // Template 282 takes the number 75, then text 291, and the result is stored as text 911.
        c.formatText(911, 282, 75, 291);
        assertEquals("Drums 75% - " + text(291), text(911));
        // Template 825 with the name "Night" becomes text 910, which then fills template 334
        // together with text 328.
        c.formatWithName(910, 825, "Night\0".getBytes());
        c.formatText(911, 334, 910, 328);
        assertEquals("Night (" + text(328) + ")", text(911));
    }

    @Test
    public void fontGlyphsDrawText() {
        c.setFont(121);
        assertTrue(c.lineHeight > 0);
        Image image = canvas(80, 20);
        // drawText returns the height it used: one lineHeight for the single line of text 836.
        assertEquals(c.lineHeight, c.drawText(836, 0, 0, 0xFFFFFF, 9));
        assertTrue(lit(image) > 10);
        assertTrue(c.textWidth(837) > c.textWidth(836));
    }

    @Test
    public void spriteSheetFrameDraws() {
        // Loading sheet 129 is checked to fill slot 10 with more than one glyph; frame 1 is then
        // drawn at the image centre.
        assertTrue(c.loadSpriteSheet(129, true));
        assertTrue(c.spriteSheets[10].glyphCount > 1);
        Image image = canvas(40, 40);
        c.spriteSheets[10].draw(20, 20, 1, false, c);
        assertTrue(lit(image) > 0);
    }

    @Test
    public void effectsLoadTheirSpritesAgainAfterRelease() {
        // Initialize, release, initialize: the spawn and draw after this must still find sprites
        // to draw.
        c.effects.initialize(c);
        c.effects.release(c);
        c.effects.initialize(c);
        Image image = canvas(40, 40);
        assertEquals(0, c.effects.spawn(20, 20, 0, 50, 1));
        c.effects.draw(c);
        assertTrue(lit(image) > 0);
    }

    @Test
    public void dancerAnimationLoops() {
        AnimationPlayer dancer = new AnimationPlayer();
        dancer.init(c, 123, 1041);
        dancer.setSequence(0);
        int first = dancer.frameValue;
        boolean moved = false;
        // Advances one frameLength at a time, at most 20 steps, until flag 2 is set; moved records
        // any change from the first frame.
        for (int i = 0; i < 20 && (dancer.flags & 2) == 0; i++) {
            dancer.advanceTime(dancer.frameLength);
            moved |= dancer.frameValue != first;
        }
        assertTrue(moved);
        assertEquals(2, dancer.flags & 2);
        assertTrue(dancer.frameValue < c.spriteSheets[4].glyphCount);
        Image image = canvas(60, 60);
        dancer.render(c, 30, 55);
        assertTrue(lit(image) > 0);
    }

    @Test
    public void paletteRecoloursTheFigure() {
        // For resources 1042 and 1043, the resource bytes become the palette, set on image 64 from
        // byte 54. The centre pixel must equal bytes 54 to 56 as red, green and blue; for example,
        // bytes 16, 32, 48 give 102030.
        for (int p = 1042; p <= 1043; p++) {
            c.copyResource(p, null, true);
            byte[] palette = c.data;
            c.setPalette(64, 0, 16, palette, 54, true);
            Image image = canvas(c.imageWidth(64), c.imageHeight(64));
            c.drawImage(64, 0, 0, 9);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
            int rgb = (palette[54] & 255) << 16 | (palette[55] & 255) << 8 | (palette[56] & 255);
            assertEquals(Integer.toHexString(rgb), Integer.toHexString(pixel[0] & 0xFFFFFF));
            c.releaseImage(64);
        }
    }

    @Test
    public void keyFromTheCanvasIsHeldAsItsBit() throws Exception {
        // The game's own engine, reached after mode 1. Key code 50 is the '2' key, which must be
        // held as bit 128 and not bit 1.
        Canvas2 game = Host.game().display;
        Host.waitMode(1);
        Host.midlet.gameCanvas.keyPressed(50);
        // Waits 100 ms so the game can take the key in before held is read.
        Thread.sleep(100);
        assertTrue(game.held(128));
        assertFalse(game.held(1));
        Host.midlet.gameCanvas.keyReleased(50);
        Thread.sleep(100);
        assertFalse(game.held(128));
    }

    @Test
    public void heldKeyRepeats() {
        // Key -2 is held from time 20. With mask 8194 (8192 + 2), repeatKeys gives bit 2 at once,
        // nothing at 200 and bit 2 again at 300; after release it gives 0, and bit 2 is no longer
        // held.
        c.sendKey(-2, true);
        c.pollInput(20);
        assertEquals(2, c.repeatKeys(8194, 20));
        c.pollInput(200);
        assertEquals(0, c.repeatKeys(8194, 200));
        c.pollInput(300);
        assertEquals(2, c.repeatKeys(8194, 300));
        c.sendKey(-2, false);
        c.pollInput(300);
        assertEquals(0, c.repeatKeys(8194, 300));
        assertFalse(c.held(2));
    }

    @Test
    public void aReleasedSoundIsLoadedAgain() {
        SoundPlayer sound = new SoundPlayer();
        // Sound 932's bytes run from its pack offset up to sound 933's offset.
        int n = c.packOffsets[933] - c.packOffsets[932];
        byte[] b = new byte[n];
        System.arraycopy(c.pack, c.packOffsets[932], b, 0, n);
        sound.play(932, b, n, 1);
        assertTrue(sound.player != null);
        sound.release();
        // Playing after release must create the player again.
        sound.play(932, b, n, 1);
        assertTrue(sound.player != null);
        sound.release();
    }

    @Test
    public void progressAndSongsReadBackEqual() throws Exception {
        // Eleven venues with goals 0, 3, up to 30 and flags 0x82; venue 10's goal and flags must
        // come back from the stored progress.
        SoundSlot[] venues = new SoundSlot[11];
        for (int i = 0; i < 11; i++) {
            venues[i] = new SoundSlot();
            venues[i].goal = (byte) (i * 3);
            venues[i].flags = (byte) 0x82;
        }
        SoundState saved = new SoundState();
        saved.allocateSongs(c);
        saved.coins = 1234;
        saved.level = 5;
        saved.rowCounts[2] = 2;
        saved.rowSymbols[2][1] = 17;
        saved.songCount = 1;
        saved.songs[0].nameSize = 5;
        System.arraycopy("Night\0".getBytes(), 0, saved.songs[0].name, 0, 6);
        saved.songs[0].symbols[3] = 9;
        saved.songs[0].score = 4321;
        saved.saveProgress(c, venues);
        saved.saveSongs(c);

        SoundState read = new SoundState();
        read.allocateSongs(c);
        SoundSlot[] back = new SoundSlot[11];
        for (int i = 0; i < 11; i++) {
            back[i] = new SoundSlot();
        }
        assertTrue(read.loadProgress(c, back));
        assertEquals(1234, read.coins);
        assertEquals(5, read.level);
        assertEquals(17, read.rowSymbols[2][1]);
        assertEquals(30, back[10].goal);
        assertEquals((byte) 0x82, back[10].flags);
        // Loading with 904 must give 1, the single saved song, with its name, symbol and score.
        assertEquals(1, read.loadSongs(c, 904));
        assertArrayEquals(saved.songs[0].name, read.songs[0].name);
        assertEquals(9, read.songs[0].symbols[3]);
        assertEquals(4321, read.songs[0].score);

        RecordStore store = RecordStore.openRecordStore("/progress", false);
        byte[] record = store.getRecord(1);
        // Cuts two bytes off record 1 of /progress, so loadProgress must now return false.
        store.setRecord(1, record, 0, record.length - 2);
        store.closeRecordStore();
        assertFalse(read.loadProgress(c, back));
    }

    @Test
    public void fourPartsMakeOneSongTheHostPlays() throws Exception {
        // A bare BattleScreen holding only the test engine, a TrackPlayer and tempo 115 in slot 2;
        // the four symbols pick the parts.
        BattleScreen song = new BattleScreen();
        song.display = c;
        song.rhythmGame = new TrackPlayer();
        song.tempoFactors[2] = 115;
        song.tempoIndex = 2;
        song.playSymbols = new int[] {0, 5, 10, 24};
        song.playMusic(false);
        byte[] midi = c.midiBuffer;
        // Byte 11 is the low byte of the header's track count, so 5 tracks are expected for four
        // parts.
        assertEquals(5, midi[11]);
        int length = 14;
        // Walks the chunks from offset 14: each starts with MTrk and a 4-byte big-endian length,
        // so the next one is 8 plus that length further on, and length ends at the file size.
        for (int t = 0; t < 5; t++) {
            assertEquals("MTrk", new String(midi, length, 4));
            length += 8 + ((midi[length + 4] & 255) << 24 | (midi[length + 5] & 255) << 16
                    | (midi[length + 6] & 255) << 8 | (midi[length + 7] & 255));
        }
        // The platform's MIDI player must realize the walked bytes, so they form a file the host
        // can play.
        Player player = Manager.createPlayer(new ByteArrayInputStream(midi, 0, length), "audio/midi");
        player.realize();
        assertEquals(Player.REALIZED, player.getState());
        player.close();
        assertTrue(song.songLength > 0);
    }
}
