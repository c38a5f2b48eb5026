package unnamed;

import com.ea.simsdj.main;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The engine: one global id space of resources (images, fonts, sprite sheets, texts, sounds and
 * data), drawing into screen.graphics, text, keys, random numbers, sound and the settings store.
 * Anchors are the engine's own bits: vertical 1 top, 2 centre, 4 bottom; horizontal 8 left, 16
 * centre, 32 right.
 */
public final class Canvas2 {

    public main midlet;
    public Screen screen;
    public ResourceHost resources;
    public RectPool rectPool;
    public SaveStream reader;
    public SaveStream writer;
    /**
     * Raised around store reads, store writes and language loads, and lowered after each.
     */
    public volatile int busyDepth = 0;
    public int width;
    public int height;
    public int screenWidth;

    // ---- resources and images
    public byte[] pack;
    public int[] packOffsets;
    public byte[] data;
    public int dataPos;
    public int dataOffset;
    public byte[] resourceData;
    public int resourceOffset;
    public int resourceLength;
    public ImageSlot[] imageSlots;
    public int[] imageFlags;
    public TextRun[] fonts;
    public TextRun[] spriteSheets;
    public Animation[] animations;
    public EffectPool effects;

    // ---- text
    public int lineHeight;
    public byte[] versionText;
    static final int SCRATCH = 256;                         // bytes of each scratch text 910-913
    int currentFont = 121;
    int textLang = -1;                                      // language of the loaded texts
    byte[] drawBuffer = new byte[SCRATCH];                  // line copy for TextRun.drawText
    int[] formatArgs = new int[3];

    // ---- input, random, sound, settings
    public int lastKey;
    public int keyRepeat;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean effectsEnabled = false;
    public byte[] midiBuffer;
    public int language = -1;
    public boolean hasOfferAddress;
    public boolean hasFileApi;
    // keysDown and keysHit are written by sendKey on the UI thread; pollInput latches them
    private int keysDown;
    private int keysHit;
    private int keyNewest;
    // the key latched as lastKey this frame
    private int keyLatched;
    private int pressedKeys;
    private int heldKeys;
    private boolean repeatDue;
    private Random randomSource;
    // the one player for songs, parts and sounds
    private SoundPlayer sound;
    private boolean firstRun;
    /**
     * Only STARTED is used: it marks a song start for consumeSongStart to pick up.
     */
    private PlayerListener songListener = new PlayerListener() {
        public void playerUpdate(Player player, String event, Object eventData) {
            if (PlayerListener.STARTED.equals(event)) {
                screen.songStartPending = 1;
            }
        }
    };

    /**
     * Builds the engine for the MIDlet; false when the resources cannot be read.
     */
    public final boolean open(main midlet) {
        this.midlet = midlet;
        screen = new Screen();
        // gameCanvas's class is private to main, so its size is read through Displayable.
        Displayable canvas = midlet.gameCanvas;
        width = canvas.getWidth();
        height = canvas.getHeight();
        screenWidth = width;
        resources = new ResourceHost();
        resources.owner = this;
        midlet.game.strings = resources;
        rectPool = new RectPool();
        // Every /r/<id> file goes into one blob: resource id is pack[packOffsets[id]] up to
        // packOffsets[id + 1]. Texts (136-913) have no files.
        packOffsets = new int[1069];
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            for (int id = 0; id < 1068; id++) {
                // This is set before any skip, so texts and absent files get an empty range (equal
                // neighbouring offsets).
                packOffsets[id] = out.size();
                if (id >= 136 && id < 914) {
                    continue;
                }
                InputStream in = getClass().getResourceAsStream("/r/" + id);
                if (in == null) {
                    continue;
                }
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            // The closing offset: the range of id 1067 ends at the blob size.
            packOffsets[1068] = out.size();
            pack = out.toByteArray();
        } catch (IOException e) {
            return false;
        }
        // Image ids are 0-135; fonts and sprite sheets 119-135 use these same slots.
        imageSlots = new ImageSlot[136];
        for (int i = 0; i < 136; i++) {
            imageSlots[i] = new ImageSlot();
        }
        imageFlags = new int[136];
        imageUses = new int[136];
        imageData = new byte[136][];
        fonts = new TextRun[17];
        // This is the same array, indexed id - 119, so fonts 119-122 are sheet entries 0-3.
        spriteSheets = fonts;
        sheetUses = new int[17];
        animations = new Animation[1];
        animationUses = new int[1];
        effects = new EffectPool();

        // text table
        String version = midlet.getAppProperty("MIDlet-Version");
        // The trailing 0 lets the version be read as a 0-terminated text.
        versionText = ((version == null ? "1.0" : version) + "\0").getBytes();
        // Language 0 is needed at start; without it there is no text table at all.
        if (!loadTexts(0)) {
            return false;
        }

        // streams, random numbers, sound buffers and settings
        reader = new SaveStream();
        reader.init(midlet, 1);
        writer = new SaveStream();
        writer.init(midlet, 2);
        randomSource = new Random();
        sound = new SoundPlayer();
        // header, leading track and four parts fit in well under 8 KB
        midiBuffer = new byte[8192];
        keyRepeat = -1;
        // the song export needs the file API; the pause item and the offer need an offer address
        hasFileApi = System.getProperty("microedition.io.file.FileConnection.version") != null;
        hasOfferAddress = midlet.getAppProperty("Offer-1") != null;

        return true;
    }

    /**
     * Lets the loading bar paint during slow store work.
     */
    public final void sleep(int ms) {
        // An interruption only ends the sleep early.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // =========================================================== resources and images

    public final boolean loadResource(int id) {
        // Ids past 1067 have no range. Empty ranges (texts, absent files) also give false below.
        if (id < 0 || id >= 1068) {
            return false;
        }
        resourceData = pack;
        resourceOffset = packOffsets[id];
        resourceLength = packOffsets[id + 1] - resourceOffset;
        return resourceLength > 0;
    }

    public final boolean openResource(int id) {
        if (!loadResource(id)) {
            return false;
        }
        data = pack;
        dataPos = resourceOffset;
        return true;
    }

    public final void openData(int id) {
        openResource(id);
        dataOffset = dataPos;
    }

    public final void copyResource(int id, byte[] dest, boolean flag) {
        // A copy of its own, so the caller can keep it and read it from index 0.
        int length = 0;
        if (loadResource(id)) {
            length = resourceLength;
        }
        // dest is reused only when it is big enough; for an absent id length is 0 and nothing is
        // copied.
        if (dest == null || dest.length < length) {
            dest = new byte[length];
        }
        System.arraycopy(pack, resourceOffset, dest, 0, length);
        data = dest;
        dataPos = 0;
    }

    /**
     * This reads little-endian 32 bits: bytes 10 02 00 00 give 0x0210 = 528.
     */
    public final int readInt(byte[] b, int off) {
        return (b[off] & 255) | ((b[off + 1] & 255) << 8) | ((b[off + 2] & 255) << 16) | ((b[off + 3] & 255) << 24);
    }

    public final void loadImage(int id) {
        if (id >= 0 && id < imageSlots.length) {
            loadImage(id, imageSlots[id], true);
        }
    }

    public final boolean loadImage(int id, ImageSlot slot, boolean immediate) {
        if (id < 0 || id >= imageSlots.length || !decode(id, slot)) {
            return false;
        }
        // There is one use per successful call; releaseImage undoes one.
        imageUses[id]++;
        return true;
    }

    public final boolean loadImageFrom(int id, ImageSlot slot, int address, int n, boolean immediate) {
        // The PNG at address ends with its IEND chunk.
        int pos = address + 8;
        while (pos + 8 <= pack.length) {
            int length = midlet.game.readInt(pack, pos, 4);
            pos += 12 + length;
            if (pack[pos - length - 8] == 'I' && pack[pos - length - 7] == 'E') {
                break;
            }
        }
        // A chunk that runs past the blob means the PNG is cut short.
        if (pos > pack.length) {
            return false;
        }
        try {
            slot.image = Image.createImage(pack, address, pos - address);
        } catch (Exception e) {
            return false;
        }
        // Only ids that have a slot are counted.
        if (id >= 0 && id < imageSlots.length) {
            imageUses[id]++;
        }
        return true;
    }

    public final void preloadImage(int id) {
        if (id >= 0 && id < imageSlots.length && decode(id, imageSlots[id])) {
            // bit 0: kept for the whole session
            imageFlags[id] |= 1;
        }
    }

    public final void releaseImage(int id) {
        // Kept images (bit 0) are never released.
        if (id < 0 || id >= imageSlots.length || (imageFlags[id] & 1) != 0) {
            return;
        }
        if (imageUses[id] > 0) {
            imageUses[id]--;
        }
        // The image goes only when the count reaches 0. An image cached with 0 uses is dropped by
        // any release.
        if (imageUses[id] == 0) {
            imageSlots[id].image = null;
        }
    }

    public final boolean loadSpriteSheet(int id, boolean immediate) {
        // Sheet ids are 119-135, stored at index id - 119 (0-16).
        if (id < 119 || id > 135) {
            return false;
        }
        int index = id - 119;
        if (spriteSheets[index] == null) {
            spriteSheets[index] = new TextRun();
        }
        // The sheet is loaded on first use, or again when an earlier unload left no glyphs.
        if (sheetUses[index] == 0 || spriteSheets[index].glyphs == null) {
            // TextRun.load takes a decoded image as a loaded sheet, so start from nothing.
            imageSlots[id].image = null;
            imageUses[id] = 0;
            if (!spriteSheets[index].load(id, this, immediate)) {
                return false;
            }
            // This is reset so that the count below starts at 1 after a fresh load.
            sheetUses[index] = 0;
        }
        sheetUses[index]++;
        return true;
    }

    public final void releaseSpriteSheet(int index) {
        // Releases past 0 are ignored.
        if (index < 0 || index >= sheetUses.length || sheetUses[index] == 0) {
            return;
        }
        sheetUses[index]--;
        if (sheetUses[index] == 0 && spriteSheets[index] != null) {
            spriteSheets[index].unload(this);
        }
    }

    public final boolean loadAnimation(int id) {
        // Animation ids start at 1041. animations has one entry, so only 1041 loads.
        int index = id - 1041;
        if (index < 0 || index >= animations.length) {
            return false;
        }
        if (animations[index] == null) {
            // u8 K, K x s16 sequence start, s16 F, F x s16 frames (all little-endian)
            if (!loadResource(id)) {
                return false;
            }
            int pos = resourceOffset;
            Animation animation = new Animation();
            // K is one unsigned byte, so there are at most 255 kinds.
            int count = pack[pos++] & 255;
            animation.sequenceStarts = new short[count];
            for (int i = 0; i < count; i++, pos += 2) {
                // The low byte is unsigned and the high byte signed, so the sign is kept: FF FF
                // gives -1.
                animation.sequenceStarts[i] = (short) ((pack[pos] & 255) | (pack[pos + 1] << 8));
            }
            // The frame count is unsigned 16-bit, 0 to 65535.
            count = (pack[pos] & 255) | ((pack[pos + 1] & 255) << 8);
            pos += 2;
            animation.frames = new short[count];
            for (int i = 0; i < count; i++, pos += 2) {
                animation.frames[i] = (short) ((pack[pos] & 255) | (pack[pos + 1] << 8));
            }
            animations[index] = animation;
        }
        // This counts on every call, also when the table was already loaded.
        animationUses[index]++;
        return true;
    }

    public final void releaseAnimation(int index) {
        // The table stays loaded: players keep reading it after their release.
        if (index >= 0 && index < animationUses.length && animationUses[index] > 0) {
            animationUses[index]--;
        }
    }

    public final void setPalette(int id, int first, int count, byte[] src, int srcOff, boolean now) {
        rebuildPalette(id, first, count, src, srcOff, null);
    }

    public final void recolorImage(int id, int first, int count, byte[] rgb3, boolean now) {
        rebuildPalette(id, first, count, null, 0, rgb3);
    }

    public final int imageWidth(int id) {
        return imageSize(id, 16);
    }

    public final int imageHeight(int id) {
        return imageSize(id, 20);
    }

    public final void setClip(int x, int y, int w, int h) {
        // 0 means up to the right or bottom edge of the screen.
        if (w == 0) {
            // For example, x 20 on a 240-wide screen gives w 220.
            w = width - x;
        }
        if (h == 0) {
            h = height - y;
        }
        if (screen.graphics != null) {
            screen.graphics.setClip(x, y, w, h);
        }
    }

    public final void drawImage(int id, int x, int y, int anchor) {
        drawImageAlpha(id, x, y, 255, anchor, false);
    }

    public final void drawFrame(int id, int frame, int frames, int x, int y, int anchor) {
        Image image = image(id);
        if (image == null || frames <= 0) {
            return;
        }
        // The frames sit side by side in one strip; integer division means a 100-wide strip of 3
        // frames gives 33-pixel frames.
        int w = image.getWidth() / frames;
        int h = image.getHeight();
        blit(image, frame * w, 0, w, h, alignX(x, w, anchor), alignY(y, h, anchor), 255, false);
    }

    public final void drawFrameVariant(int id, int frame, int frames, int x, int y, int variant, int anchor) {
        // The variant is already in the id (110 + v).
        drawFrame(id, frame, frames, x, y, anchor);
    }

    public final void drawImageAlpha(int id, int x, int y, int alpha, int anchor, boolean mirror) {
        Image image = image(id);
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        blit(image, 0, 0, w, h, alignX(x, w, anchor), alignY(y, h, anchor), alpha, mirror);
    }

    public final void drawImageMirrored(int id, int x, int y, int anchor) {
        drawImageAlpha(id, x, y, 255, anchor, true);
    }

    public final void drawRegion(int id, int alpha, DrawState dst, SourceRect src) {
        // The destination size is also the source size; nothing is scaled.
        blit(image(id), src.x, src.y, dst.width, dst.height, dst.x, dst.y, alpha, false);
    }

    public final void drawRegionFlipped(int id, int alpha, DrawState dst, SourceRect src) {
        blit(image(id), src.x, src.y, dst.width, dst.height, dst.x, dst.y, alpha, true);
    }

    public final void fillRect(int x, int y, int w, int h, int fill, int border) {
        Graphics g = screen.graphics;
        if (g == null) {
            return;
        }
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        // A border equal to the fill is not drawn. drawRect with w - 1 and h - 1 covers exactly w
        // x h pixels.
        if (border != fill) {
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
        Graphics g = screen.graphics;
        if (g != null) {
            g.setColor(color);
            g.drawLine(x1, y1, x2, y2);
        }
    }

    // Use counts per image id (loadImage, TextRun.load, setPalette); 0 with an image means cached.
    public int[] imageUses;
    // PNG bytes rebuilt by setPalette/recolorImage, used instead of the pack's
    private byte[][] imageData;
    private int[] sheetUses;
    private int[] animationUses;
    private int[] rgbBuffer = new int[0];
    private static int[] crcTable;

    // Engine anchor to the left or top edge of a w or h sized box.
    static final int alignX(int x, int w, int anchor) {
        // Centre wins over right when both bits are set: x 100, w 30, anchor 16 gives 85.
        if ((anchor & 16) != 0) {
            return x - w / 2;
        }
        if ((anchor & 32) != 0) {
            return x - w;
        }
        return x;
    }

    static final int alignY(int y, int h, int anchor) {
        if ((anchor & 2) != 0) {
            return y - h / 2;
        }
        if ((anchor & 4) != 0) {
            return y - h;
        }
        return y;
    }


    /**
     * Decodes image id into slot unless it is there already; the rebuilt copy wins over the pack.
     */
    private synchronized boolean decode(int id, ImageSlot slot) {
        // This holds the engine's lock, which sendKey and pollInput also take. A slot that already
        // holds an image is kept even when a rebuilt copy exists, which is why rebuildPalette
        // clears it first.
        if (slot.image != null) {
            return true;
        }
        byte[] b = imageData[id];
        int off = 0;
        int length = b == null ? 0 : b.length;
        if (b == null) {
            b = pack;
            off = packOffsets[id];
            length = packOffsets[id + 1] - off;
        }
        // Ids without a file (texts, absent files) end here.
        if (length == 0) {
            return false;
        }
        try {
            slot.image = Image.createImage(b, off, length);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The image of id, loaded on demand and then cached; null for -1 and ids with no image.
     */
    private Image image(int id) {
        if (id < 0 || id >= imageSlots.length) {
            return null;
        }
        // A load on demand counts no use, so the image stays cached until a release.
        if (imageSlots[id].image == null) {
            decode(id, imageSlots[id]);
        }
        return imageSlots[id].image;
    }

    /**
     * Width (field 16) or height (field 20) from the PNG header, so nothing needs to be decoded.
     */
    private int imageSize(int id, int field) {
        if (id < 0 || id >= imageSlots.length) {
            return 0;
        }
        Image image = imageSlots[id].image;
        if (image != null) {
            return field == 16 ? image.getWidth() : image.getHeight();
        }
        // A rebuilt copy starts with the same header, read from index 0.
        if (imageData[id] != null) {
            return midlet.game.readInt(imageData[id], field, 4);
        }
        // 24 bytes is signature, IHDR length and type, then width at 16 and height at 20; anything
        // shorter has no size.
        if (packOffsets[id + 1] - packOffsets[id] < 24) {
            return 0;
        }
        return midlet.game.readInt(pack, packOffsets[id] + field, 4);
    }

    /**
     * Rebuilds image id (an indexed PNG) with palette entries first..first+count-1 taken from
     * src[srcOff...] (3 bytes each), or, with src null, tinted: each colour channel becomes the
     * entry's brightness shifted right by code-1, or 0 where the channel's code is 0.
     */
    private void rebuildPalette(int id, int first, int count, byte[] src, int srcOff, byte[] rgb3) {
        if (id < 0 || id >= imageSlots.length || packOffsets[id + 1] == packOffsets[id]) {
            return;
        }
        // The copy always starts from the pack bytes, so an earlier palette change to this id is
        // not kept.
        int length = packOffsets[id + 1] - packOffsets[id];
        byte[] b = new byte[length];
        System.arraycopy(pack, packOffsets[id], b, 0, length);
        // This walks the chunks after the 8-byte signature and stops at the first PLTE.
        int pos = 8;
        while (pos + 12 <= length) {
            int size = midlet.game.readInt(b, pos, 4);
            if (b[pos + 4] == 'P' && b[pos + 5] == 'L' && b[pos + 6] == 'T' && b[pos + 7] == 'E') {
                // Entries past the chunk are skipped; a 48-byte PLTE holds 16 entries.
                for (int i = first; i < first + count && i * 3 + 3 <= size; i++) {
                    int entry = pos + 8 + i * 3;
                    if (src != null) {
                        int s = srcOff + (i - first) * 3;
                        if (s + 3 > src.length) {
                            break;
                        }
                        b[entry] = src[s];
                        b[entry + 1] = src[s + 1];
                        b[entry + 2] = src[s + 2];
                    } else {
                        // The weights 77, 150 and 29 sum to 256: white 255,255,255 gives level
                        // 255.
                        int level = ((b[entry] & 255) * 77 + (b[entry + 1] & 255) * 150 + (b[entry + 2] & 255) * 29) >> 8;
                        for (int c = 0; c < 3; c++) {
                            int code = rgb3[c] & 255;
                            // Code 1 keeps the level, 2 halves it and 3 quarters it: level 200
                            // with codes 1,2,0 gives 200,100,0.
                            b[entry + c] = (byte) (code == 0 ? 0 : level >> (code - 1));
                        }
                    }
                }
                // The CRC covers the type and data (size + 4 bytes from pos + 4) and is stored
                // big-endian after the data, as PNG requires.
                int crc = crc32(b, pos + 4, size + 4);
                b[pos + 8 + size] = (byte) (crc >>> 24);
                b[pos + 9 + size] = (byte) (crc >>> 16);
                b[pos + 10 + size] = (byte) (crc >>> 8);
                b[pos + 11 + size] = (byte) crc;
                break;
            }
            pos += 12 + size;
        }
        // The copy is stored even when no PLTE was found, unchanged.
        imageData[id] = b;
        // The slot is cleared first, since decode keeps an image already in it.
        imageSlots[id].image = null;
        // A rebuilt image with no uses gets one, so a single release frees it.
        if (decode(id, imageSlots[id]) && imageUses[id] == 0) {
            imageUses[id] = 1;
        }
    }

    private static int crc32(byte[] b, int off, int length) {
        // This is CRC-32 with the reflected polynomial, as PNG uses; the table is built on first
        // use.
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        // The CRC starts at all ones and is inverted at the end.
        int c = -1;
        for (int i = off; i < off + length; i++) {
            // b[i] is sign-extended, but & 255 keeps the index to the low byte.
            c = crcTable[(c ^ b[i]) & 255] ^ (c >>> 8);
        }
        return ~c;
    }

    /**
     * Copies the w x h region at (sx, sy) of image to (dx, dy), mirrored if asked. Below alpha
     * 255 the pixels inside the clip are blended through drawRGB.
     */
    private void blit(Image image, int sx, int sy, int w, int h, int dx, int dy, int alpha, boolean mirror) {
        Graphics g = screen.graphics;
        // Alpha 0 or less draws nothing.
        if (image == null || g == null || alpha <= 0) {
            return;
        }
        // keep the region inside the image
        if (sx < 0) {
            w += sx;
            if (!mirror) {
                dx -= sx;
            }
            sx = 0;
        }
        int cut = sx + w - image.getWidth();
        // A right crop, when mirrored, removes columns from the left end, so dx moves right.
        if (cut > 0) {
            w -= cut;
            if (mirror) {
                dx += cut;
            }
        }
        if (sy < 0) {
            h += sy;
            dy -= sy;
            sy = 0;
        }
        if (sy + h > image.getHeight()) {
            h = image.getHeight() - sy;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // Opaque draws go straight to drawRegion; only translucent ones read pixels.
        if (alpha >= 255) {
            g.drawRegion(image, sx, sy, w, h, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Only the part inside the clip is read and blended.
        int x0 = max(dx, g.getClipX());
        int y0 = max(dy, g.getClipY());
        int x1 = min(dx + w, g.getClipX() + g.getClipWidth());
        int y1 = min(dy + h, g.getClipY() + g.getClipHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int cw = x1 - x0;
        int ch = y1 - y0;
        // The buffer only grows, and it is reused across calls.
        if (rgbBuffer.length < cw * ch) {
            rgbBuffer = new int[cw * ch];
        }
        int[] buf = rgbBuffer;
        // When mirrored, the rightmost visible screen column maps to the leftmost source column
        // read, so the read starts at sx + dx + w - x1.
        image.getRGB(buf, 0, cw, mirror ? sx + dx + w - x1 : sx + x0 - dx, sy + y0 - dy, cw, ch);
        for (int i = 0; i < cw * ch; i++) {
            // Each pixel's own alpha is scaled: 255 at alpha 128 gives 128. Colour bits are kept.
            buf[i] = (((buf[i] >>> 24) * alpha / 255) << 24) | (buf[i] & 0xFFFFFF);
        }
        if (mirror) {
            // Reversing each row completes the mirror, since getRGB read the columns unflipped.
            for (int row = 0; row < ch * cw; row += cw) {
                for (int l = row, r = row + cw - 1; l < r; l++, r--) {
                    int p = buf[l];
                    buf[l] = buf[r];
                    buf[r] = p;
                }
            }
        }
        g.drawRGB(buf, 0, cw, x0, y0, cw, ch, true);
    }

    // =========================================================== text

    public final void setFont(int fontId) {
        currentFont = fontId;
        lineHeight = fontOf(fontId).lineHeight;
    }

    public final void freeFont(int fontId) {
        // Font ids 119-135 map to 0-16.
        if (fonts[fontId - 119] != null) {
            fonts[fontId - 119].unload(this);
        }
    }

    public final int fontHeight(int fontId) {
        return fontOf(fontId).lineHeight;
    }

    public final int charWidth(byte ch, int fontId) {
        return advance(fontOf(fontId), ch & 255, false);
    }

    public final int textWidth(int textId) {
        return walkLines(fontOf(currentFont), textId, 0, 0, 0, 0, 1);
    }

    public final int measureWidth(int textId, int fontId) {
        return walkLines(fontOf(fontId), textId, 0, 0, 0, 0, 1);
    }

    public final int measureText(byte[] s, int start, int fontId) {
        return widthOf(fontOf(fontId), s, start, start + textLength(s, start));
    }

    public final int wrappedHeight(int textId, int fontId, int width) {
        TextRun f = fontOf(fontId);
        return walkLines(f, textId, width, 0, 0, 0, 0) * f.lineHeight;
    }

    /**
     * Pages of the dialog or help block that starts at textId: the block runs up to the first text
     * whose last byte is 1 (written \1; in the text file).
     */
    public final int pageCount(int textId) {
        // With texts 50 and 51, where 51 ends in byte 1, pageCount(50) is 2. An empty text also
        // ends the block, without a page of its own.
        int n = textId;
        int len;
        while ((len = textLength(n)) > 0 && resources.data[resources.offsets[n] + len - 1] != 1) {
            n++;
        }
        return n - textId + (len > 0 ? 1 : 0);
    }

    public final int drawText(int textId, int x, int y, int color, int anchor) {
        return drawLines(fontOf(currentFont), textId, x, y, anchor, 0);
    }

    public final int drawTextFont(int textId, int x, int y, int fontId, int color, int anchor) {
        return drawLines(fontOf(fontId), textId, x, y, anchor, 0);
    }

    public final int drawWrapped(int textId, int x, int y, int color, int alpha, int anchor, int width) {
        return drawLines(fontOf(currentFont), textId, x, y, anchor, width);
    }

    public final int textLength(int textId) {
        // Text ids run 0-913; offsets has 914 entries.
        return textLength(resources.data, resources.offsets[textId]);
    }

    public final int textLength(byte[] s, int off) {
        int n = off;
        // Counting stops at a 0 byte or at the array's end, whichever comes first.
        while (n < s.length && s[n] != 0) {
            n++;
        }
        return n - off;
    }

    public final int indexOf(byte[] hay, int start, int textId) {
        byte[] d = resources.data;
        int m = resources.offsets[textId];
        int len = textLength(textId);
        // An empty text matches at start.
        for (int i = start; i <= hay.length - len; i++) {
            int k = 0;
            while (k < len && hay[i + k] == d[m + k]) {
                k++;
            }
            if (k == len) {
                return i;
            }
        }
        return -1;
    }

    public final void copyText(byte[] dst, int dOff, byte[] src, int sOff) {
        // At most dst.length - 1 bytes are copied, leaving room for the 0.
        dst[append(dst, dOff, dst.length - 1, src, sOff)] = 0;
    }

    public final void copyTextId(int dstTextId, int srcTextId) {
        // Only scratch ids 910-913 have SCRATCH bytes of room to write into.
        setValue(dstTextId, resources.data, resources.offsets[srcTextId]);
    }

    public final void setValue(int dstTextId, byte[] s) {
        setValue(dstTextId, s, 0);
    }

    public final void formatText(int dst, int tmpl, int a) {
        formatArgs[0] = a;
        format(dst, tmpl, 1, null);
    }

    public final void formatText(int dst, int tmpl, int a, int b) {
        formatArgs[0] = a;
        formatArgs[1] = b;
        format(dst, tmpl, 2, null);
    }

    public final void formatText(int dst, int tmpl, int a, int b, int c) {
        formatArgs[0] = a;
        formatArgs[1] = b;
        formatArgs[2] = c;
        format(dst, tmpl, 3, null);
    }

    public final void formatWithName(int dst, int tmpl, byte[] s) {
        format(dst, tmpl, 0, s);
    }

    /**
     * Loads /r/lang<lang>.txt into the text table (resources.data, resources.offsets): lines
     * <id>=<text>, lines starting with # and blank lines skipped, escapes \n and \<d>; (byte d).
     * Ids without a line point at an empty text. Scratch texts 910-913 get SCRATCH writable bytes
     * each at the end of the blob.
     */
    public final boolean loadTexts(int lang) {
        // The same language is not read again.
        if (lang == textLang) {
            return true;
        }
        byte[] src;
        try {
            InputStream in = getClass().getResourceAsStream("/r/lang" + lang + ".txt");
            // With no file for this language, the loaded table stays as it is.
            if (in == null) {
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            src = out.toByteArray();
        } catch (IOException e) {
            return false;
        }
        // A text is never longer than its line, so the texts fit in the file's size; byte 0 is the
        // empty text.
        byte[] d = new byte[src.length + 2 + 4 * SCRATCH];
        // Unlisted ids stay 0, which is the empty text at byte 0.
        int[] offs = new int[914];
        int o = 1;
        int p = 0;
        while (p < src.length) {
            int id = 0;
            int q = p;
            // Leading digits form the id. A line without them or without '=' is skipped, which
            // also skips # comments and blank lines.
            while (q < src.length && src[q] >= '0' && src[q] <= '9') {
                id = id * 10 + src[q++] - '0';
            }
            // Scratch ids 910 and up are never taken from the file. A repeated id keeps its last
            // line.
            if (q > p && q < src.length && src[q] == '=' && id < 910) {
                offs[id] = o;
                q++;
                // The text ends at CR or LF, so CRLF files read the same.
                while (q < src.length && src[q] != 10 && src[q] != 13) {
                    byte c = src[q++];
                    if (c == '\\' && q < src.length && src[q] == 'n') {
                        c = 10;
                        q++;
                    } else if (c == '\\' && q < src.length && src[q] >= '0' && src[q] <= '9') {
                        int v = 0;
                        while (q < src.length && src[q] >= '0' && src[q] <= '9') {
                            v = v * 10 + src[q++] - '0';
                        }
                        if (q < src.length && src[q] == ';') {
                            q++;
                        }
                        c = (byte) v;
                    }
                    d[o++] = c;
                }
                d[o++] = 0;
            }
            // This skips the rest of the line, a CR included, up to the LF.
            while (q < src.length && src[q] != 10) {
                q++;
            }
            p = q + 1;
        }
        for (int i = 0; i < 4; i++) {
            // Scratch texts follow the last text, SCRATCH bytes apart. The new array is all 0, so
            // they start empty.
            offs[910 + i] = o + i * SCRATCH;
        }
        // The table is swapped only after the whole file has been read.
        resources.data = d;
        resources.offsets = offs;
        textLang = lang;
        return true;
    }

    /**
     * Font fontId (119-122), loaded if it is not.
     */
    final TextRun fontOf(int fontId) {
        // fontId must be 119-135.
        TextRun f = fonts[fontId - 119];
        if (f == null) {
            f = fonts[fontId - 119] = new TextRun();
        }
        // The font is reloaded also when only its image was released, since glyphs alone cannot
        // draw.
        if (f.glyphs == null || imageSlots[fontId].image == null) {
            f.load(fontId, this, true);
        }
        return f;
    }

    /**
     * Advance of one character as TextRun.measureText counts it; spaced adds the gap before a
     * glyph that is not the first.
     */
    final int advance(TextRun f, int ch, boolean spaced) {
        // Control characters add nothing; the glyph table starts at code 32.
        if (ch < 32 || f.glyphs == null) {
            return 0;
        }
        // A fixed advance replaces both the glyph width and the spacing.
        if (f.fixedAdvance != 0) {
            return f.fixedAdvance;
        }
        // A space gets no spacing before it.
        return (f.glyphs[ch - 32].advance & 255) + (spaced && ch != 32 ? f.spacing : 0);
    }

    final int widthOf(TextRun f, byte[] s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(f, s[i] & 255, i > from);
        }
        return w;
    }

    /**
     * End of the line that starts at p: the 0 or 10 byte, or, when width is above 0, the last
     * space before the line gets wider than width (or the first character that does not fit).
     */
    final int lineEnd(TextRun f, byte[] s, int p, int width) {
        int w = 0;
        int space = -1;
        // The text ends in a 0 byte, so the loop always returns.
        for (int i = p;; i++) {
            int ch = s[i] & 255;
            if (ch == 0 || ch == 10) {
                return i;
            }
            if (ch == 32) {
                space = i;
            }
            w += advance(f, ch, i > p);
            // i > p keeps at least one character on each line, so a narrow width still makes
            // progress.
            if (width > 0 && w > width && i > p) {
                // A space at p itself is no break point.
                return space > p ? space : i;
            }
        }
    }

    /**
     * Goes through the lines of a text: mode 0 returns the line count, mode 1 the widest line and
     * mode 2 draws each line (y is the top of the first line, x is placed by the anchor's
     * horizontal bits) and returns the line count. TextRun draws from index 0, so every line is
     * copied to drawBuffer first.
     */
    final int walkLines(TextRun f, int textId, int width, int x, int y, int anchor, int mode) {
        byte[] s = resources.data;
        int p = resources.offsets[textId];
        int lines = 0;
        int widest = 0;
        while (p >= 0) {
            int end = lineEnd(f, s, p, width);
            int w = widthOf(f, s, p, end);
            widest = max(widest, w);
            if (mode == 2 && f.glyphs != null) {
                // Lines longer than drawBuffer are cut to 255 bytes for drawing, though they are
                // measured in full.
                int len = min(end - p, drawBuffer.length - 1);
                System.arraycopy(s, p, drawBuffer, 0, len);
                drawBuffer[len] = 0;
                f.drawText((anchor & 16) != 0 ? x - w / 2 : (anchor & 32) != 0 ? x - w : x, y + lines * f.lineHeight, drawBuffer, this);
            }
            lines++;
            // The next line starts after a newline or a space break; a mid-word break resumes at
            // the same character.
            p = s[end] == 0 ? -1 : s[end] == 10 || s[end] == 32 ? end + 1 : end;
        }
        return mode == 1 ? widest : lines;
    }

    /**
     * Draws a text with the anchor's vertical bits applied to its first line and returns the y
     * below its last line. The colour is not applied: the font images carry their own.
     */
    final int drawLines(TextRun f, int textId, int x, int y, int anchor, int width) {
        int h = f.lineHeight;
        // The vertical anchor applies against one line height: centre lifts y by half a line.
        int top = (anchor & 2) != 0 ? y - h / 2 : (anchor & 4) != 0 ? y - h : y;
        // The return is measured from y, not from the anchored top.
        return y + walkLines(f, textId, width, x, top, anchor, 2) * h;
    }

    final void setValue(int dstTextId, byte[] s, int off) {
        int o = resources.offsets[dstTextId];
        resources.data[append(resources.data, o, o + SCRATCH - 1, s, off)] = 0;
    }

    /**
     * Copies the 0-terminated s[p...] to d[out...] without passing end; returns the new end.
     */
    final int append(byte[] d, int out, int end, byte[] s, int p) {
        // This stops at s's 0, at s's end or at end, so at most end - out bytes are written.
        while (p < s.length && s[p] != 0 && out < end) {
            d[out++] = s[p++];
        }
        return out;
    }

    /**
     * Fills scratch text dst from template tmpl: %N takes the next argument as a number, %T the
     * next argument as a text id (any id, scratch ones too), or name when it is given.
     */
    final void format(int dst, int tmpl, int count, byte[] name) {
        byte[] d = resources.data;
        int[] offs = resources.offsets;
        int src = offs[tmpl];
        int out = offs[dst];
        // One byte of the scratch area is kept for the 0.
        int end = out + SCRATCH - 1;
        int arg = 0;
        byte c;
        while ((c = d[src++]) != 0 && out < end) {
            // Only %N and %T are codes; any other % is copied as it is.
            if (c == '%' && (d[src] == 'N' || d[src] == 'T')) {
                // A missing argument counts as 0.
                int v = arg < count ? formatArgs[arg] : 0;
                arg++;
                if (d[src++] == 'N') {
                    String number = String.valueOf(v);
                    for (int i = 0; i < number.length() && out < end; i++) {
                        // A negative number keeps its sign: -12 writes 3 bytes.
                        d[out++] = (byte) number.charAt(i);
                    }
                } else if (name != null) {
                    // A given name replaces every %T.
                    out = append(d, out, end, name, 0);
                } else if (v >= 0 && v < offs.length) {
                    out = append(d, out, end, d, offs[v]);
                }
            } else {
                d[out++] = c;
            }
        }
        d[out] = 0;
    }

    // =========================================================== input, random, sound, settings

    /**
     * Called on the UI thread: maps the key code to one engine bit (digits, '*', '#', soft keys and
     * clear by code, the rest by game action) and queues the press or release for pollInput. A
     * press of a key that is already down is not a new press.
     */
    public final void sendKey(int keyCode, boolean down) {
        int bit = 0;
        if (keyCode >= 48 && keyCode <= 57) {
            // Digits 0-9 (codes 48-57) take bits 5-14: '0' is 32 and '9' is 16384.
            bit = 1 << (5 + keyCode - 48);
        } else if (keyCode == 42) {
            // '*' and '#' (42, 35) follow at bits 15 and 16.
            bit = 0x8000;
        } else if (keyCode == 35) {
            bit = 0x10000;
        } else if (keyCode == -6) {
            bit = 0x20000;
        } else if (keyCode == -7) {
            bit = 0x40000;
        } else if (keyCode == -8) {
            bit = 0x1000000;
        } else {
            int action = 0;
            try {
                // getGameAction can throw for a code the device does not know; such keys map to
                // nothing.
                Canvas canvas = midlet.gameCanvas;
                action = canvas.getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (action == Canvas.UP) {
                bit = 1;
            } else if (action == Canvas.DOWN) {
                bit = 2;
            } else if (action == Canvas.RIGHT) {
                bit = 4;
            } else if (action == Canvas.LEFT) {
                bit = 8;
            } else if (action == Canvas.FIRE) {
                bit = 16;
            }
        }
        if (bit == 0) {
            return;
        }
        synchronized (this) {
            if (!down) {
                // A release leaves keysHit alone, so a press and release inside one frame still
                // reads as a press.
                keysDown &= ~bit;
            } else if ((keysDown & bit) == 0) {
                keysDown |= bit;
                keysHit |= bit;
                keyNewest = bit;
            }
        }
    }

    /**
     * First call of a frame: latches the keys pressed since the last frame and the keys held now.
     * keyRepeat counts how long the held keys have been down (-1 = no repeat until the next
     * press); repeatKeys repeats them after 400 ms, then every 120 ms.
     */
    public final void pollInput(int dt) {
        synchronized (this) {
            pressedKeys = keysHit;
            heldKeys = keysDown;
            keysHit = 0;
            if (pressedKeys != 0) {
                // lastKey is the newest pressed key, even when several went down.
                lastKey = keyLatched = keyNewest;
            }
        }
        repeatDue = false;
        if (pressedKeys != 0) {
            // A new press restarts the repeat count.
            keyRepeat = 0;
        } else if (heldKeys == 0) {
            keyRepeat = -1;
        } else if (keyRepeat >= 0) {
            int before = keyRepeat;
            keyRepeat += dt;
            // Repeats fall due on crossing 400 ms, then each time the count passes another 120 ms.
            // With dt 50 that is at 400, 550 and 650, and a long frame gives only one.
            repeatDue = keyRepeat >= 400 && (before < 400 || (keyRepeat - 400) / 120 != (before - 400) / 120);
        }
    }

    /**
     * True when a key of mask went down this frame; -1 is any key, 0 none. A letter key that the
     * text entry took (it sets lastKey to 0) no longer counts: '5' types, it is not FIRE.
     */
    public final boolean pressed(int mask) {
        // With lastKey 0 the latched key bit is masked out; other keys pressed in the same frame
        // still count.
        return (pressedKeys & mask & (lastKey == 0 ? ~keyLatched : -1)) != 0;
    }

    public final boolean held(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * One key bit of mask that went down this frame or repeats while held, else 0. pollInput has
     * already advanced the repeat by the frame time.
     */
    public final int repeatKeys(int mask, int dt) {
        int keys = pressedKeys & mask;
        if (keys == 0 && repeatDue) {
            keys = heldKeys & mask;
        }
        // This keeps the lowest bit: 0b0110 gives 0b0010, so UP (1) wins over DOWN (2).
        return keys & -keys;
    }

    /**
     * Drops this frame's keys and everything queued or held, so nothing acts on them until the
     * keys are pressed again.
     */
    public final void flush() {
        synchronized (this) {
            // With keysDown cleared, a key still held counts again only at its next down event.
            keysDown = 0;
            keysHit = 0;
        }
        pressedKeys = 0;
        heldKeys = 0;
        repeatDue = false;
        keyRepeat = -1;
        lastKey = 0;
    }

    /**
     * Shutdown: drops all keys and closes the player.
     */
    public final void shutdown() {
        flush();
        stopSound();
    }

    /**
     * True once for each start of a song (screen.songStartPending, set by playMidi and the player's
     * STARTED event); the song loaded by playMidi starts here, when the game restarts its song clock.
     */
    public final boolean consumeSongStart() {
        if (screen.songStartPending == 0) {
            return false;
        }
        screen.songStartPending = 0;
        sound.startPlayback();
        return true;
    }

    /**
     * 0 to n - 1; 0 when n is 0 or less.
     */
    public final int random(int n) {
        if (n <= 0) {
            return 0;
        }
        // nextInt needs n above 0, hence the check above.
        return randomSource.nextInt(n);
    }

    /**
     * lo to hi - 1.
     */
    public final int random(int lo, int hi) {
        // When hi is not above lo, the result is lo.
        return lo + random(hi - lo);
    }

    /**
     * lo to hi, both included.
     */
    public final int randomRange(int lo, int hi) {
        return lo + random(hi - lo + 1);
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int max(int a, int b) {
        return a > b ? a : b;
    }

    public static final int abs(int a) {
        // Integer.MIN_VALUE stays negative, as with Math.abs.
        return a < 0 ? -a : a;
    }

    /**
     * Plays sound or MIDI part id once on the one player, in place of whatever plays; nothing
     * with sound off. A player the host cannot make leaves the game silent.
     */
    public final void playSound(int id) {
        if (!soundEnabled) {
            return;
        }
        // musicState 0: no song counts as playing once a sound takes the player.
        resources.musicState = 0;
        int n = packOffsets[id + 1] - packOffsets[id];
        byte[] b = new byte[n];
        System.arraycopy(pack, packOffsets[id], b, 0, n);
        try {
            // The same sound reuses its player, rewound; a player closed at its end is made anew.
            if (sound.player != null && sound.loadedId == id) {
                if (sound.player.getState() == Player.CLOSED) {
                    sound.loadedId = -1;
                } else {
                    sound.player.stop();
                    sound.player.setMediaTime(0);
                }
            }
            sound.play(id, b, n, 1);
        } catch (Exception e) {
            // Any player failure releases the player, leaving the game silent.
            stopSound();
        }
    }

    /**
     * A slot's feedback: sound id and a vibration of param ms, n times as long. Only while
     * effectsEnabled, which stays false.
     */
    public final void playEffect(int id, int vibrationMs, int n) {
        if (!effectsEnabled) {
            return;
        }
        if (id > 0) {
            playSound(id);
        }
        if (vibrationMs > 0) {
            // The total length is vibrationMs times n: 100 ms and 3 give 300 ms.
            vibrate(vibrationMs * n);
        }
    }

    /**
     * Loads buf[0..len) (mediaType 1 = MIDI), looping for ever when loop is set. It starts in
     * consumeSongStart, with the song clock (the recording holds it back until its count-in is over).
     */
    public final boolean playMidi(byte[] buf, int len, boolean loop, int mediaType) {
        stopSound();
        // The tempo is copied before load, so the player sees it.
        copyTempo(buf, len);
        try {
            if (sound.load(buf, len, loop, mediaType)) {
                sound.player.addPlayerListener(songListener);
            }
        } catch (Exception e) {
            // a host that cannot play it leaves the song silent; its clock runs all the same
            stopSound();
        }
        // musicState is 2 even when loading failed.
        resources.musicState = 2;
        // STARTED sets it again where the player reports it; some never do.
        screen.songStartPending = 1;
        return true;
    }

    /**
     * Some players (the desktop sequencer among them) take tempo changes from the first track
     * only, so the first part's tempo is copied into the tempo event of the leading track.
     */
    final void copyTempo(byte[] buf, int len) {
        // 22 bytes are the 14-byte MThd header plus the 8-byte MTrk header of the leading track.
        if (len < 22) {
            return;
        }
        // Bytes 18-21 hold that track's length, so end is where the second track starts.
        int end = 22 + midlet.game.readInt(buf, 18, 4);
        int to = findTempo(buf, 22, min(end, len));
        int from = findTempo(buf, end, len);
        // Nothing is copied unless both tracks have a tempo event.
        if (to > 0 && from > 0) {
            // The three tempo bytes (microseconds per quarter note) overwrite the leading track's.
            System.arraycopy(buf, from, buf, to, 3);
        }
    }

    private int findTempo(byte[] b, int start, int end) {
        // i + 6 <= end keeps the three tempo bytes inside the range.
        for (int i = start; i + 6 <= end; i++) {
            // FF 51 03 is the set-tempo meta event; -1 is 0xFF as a signed byte.
            if (b[i] == -1 && b[i + 1] == 0x51 && b[i + 2] == 3) {
                return i + 3;
            }
        }
        return -1;
    }

    public final void stopSound() {
        try {
            sound.release();
        } catch (Exception e) {
            // A failing release still forgets the player, so the next sound makes a new one.
            sound.player = null;
        }
        sound.loadedId = -1;
        resources.musicState = 0;
    }

    public final void vibrate(int ms) {
        if (vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    /**
     * Reads the settings store (text 907; the bundled /settings when none is stored): s16 marker,
     * count ints, the same marker. settings stays as it is when that fails.
     */
    public final void readState(int[] settings, int count) {
        firstRun = true;
        if (!reader.open(907)) {
            return;
        }
        // Reading the bundled /settings instead of a stored record is also a first run.
        firstRun = reader.recordStoreIn == null;
        busyDepth++;
        // Values go to a copy first, so a save with mismatched markers leaves settings untouched.
        int[] values = new int[count];
        short head = reader.readShort();
        for (int i = 0; i < count; i++) {
            values[i] = reader.readInt();
        }
        short tail = reader.readShort();
        reader.close();
        busyDepth--;
        // Matching markers at both ends mean the record was read whole.
        if (head == tail) {
            for (int i = 0; i < count; i++) {
                settings[i] = values[i];
            }
        }
    }

    public final void writeState(int[] settings, int count) {
        if (!writer.open(907)) {
            return;
        }
        busyDepth++;
        // The buffer is 2 + 2 marker bytes plus 4 per int: count 5 gives 24 bytes.
        byte[] b = new byte[4 + count * 4];
        // A fresh marker is drawn each save, and the same value goes at both ends.
        int marker = saveMarker();
        int pos = writer.writeShort(b, 0, marker);
        for (int i = 0; i < count; i++) {
            pos += writer.writeInt(b, pos, settings[i]);
        }
        pos += writer.writeShort(b, pos, marker);
        writer.write(b, pos);
        writer.close();
        busyDepth--;
    }

    /**
     * The language to take without asking. -2 on a first run (no stored settings), so the language
     * menu comes up; otherwise -1, as this build has no platform language to pick.
     */
    public final int defaultLanguage() {
        return firstRun ? -2 : -1;
    }

    public final void setLanguage(int lang) {
        busyDepth++;
        // language changes only when the file loads; a failed load keeps the old texts.
        if (loadTexts(lang)) {
            language = lang;
        }
        busyDepth--;
    }

    /**
     * Written at both ends of a save; readers only compare the two.
     */
    public final int saveMarker() {
        // The marker is 1 to 32767, so it fits the s16 the reader compares and is never 0.
        return 1 + random(32767);
    }
}
