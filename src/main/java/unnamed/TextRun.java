package unnamed;

/**
 * One font: glyph metrics plus the image slot of its sprite sheet; the glyph table can be shared
 * through linkedIndex.
 */
public final class TextRun {

    public SourceRect sourceRect;
    public byte spacing;                                    // extra gap between glyphs
    public byte minOrigin;                                  // smallest glyph Y origin
    public byte lineHeight;
    public byte useCount = 0;                               // reference count of the glyph table
    public Glyph[] glyphs = null;
    public int glyphCount = 0;
    public int imageId;
    public int linkedIndex = -1;                            // shared font slot, -1 when the glyphs are owned
    public int fixedAdvance;                                // per-character advance when non-zero
    public int color;
    public DrawState drawState;

    // Metrics and sprite sheet position of one character
    static final class Glyph {
        public byte advance;
        public byte ascent;
        public byte originY;
        public byte width;
        public byte height;
        public byte bearing;
        public short srcY;
        public short srcX;
    }

    public final boolean load(int imageId, Canvas2 canvas2, boolean immediate) {
        // An image already in the slot means the font is ready and nothing else is set.
        if (canvas2.imageSlots[imageId].image != null) {
            return true;
        }
        this.imageId = imageId;
        this.color = 255;
        this.drawState = canvas2.resources.newDrawState();
        this.sourceRect = canvas2.resources.newSourceRect();
        if (this.glyphs == null) {
            if (!canvas2.loadResource(this.imageId - 119 + 914)) {
                return false;
            }
            // Only symbols 119 to 122 with a 4-byte resource are links; the bytes form a
            // little-endian address into a shared table.
            if (this.imageId < 119 || this.imageId > 122 || canvas2.resourceLength != 4) {
                if (!parseGlyphs(canvas2.resourceData, canvas2.resourceOffset)) {
                    return false;
                }
            } else {
                // a 4-byte resource refers to a shared glyph table
                int offset = canvas2.resourceOffset;
                return loadLinked(((canvas2.resourceData[offset + 3] & 255) << 24) + ((canvas2.resourceData[offset + 2] & 255) << 16) + ((canvas2.resourceData[offset + 1] & 255) << 8) + (canvas2.resourceData[offset + 0] & 255), canvas2);
            }
        } else {
            // The glyph table already exists, so this load only adds one use.
            this.useCount++;
        }
        if (!canvas2.loadImage(this.imageId, canvas2.imageSlots[this.imageId], immediate)) {
            release(canvas2);
            return false;
        }
        return true;
    }

    /**
     * Layout is a count byte, a spacing byte, then 10 bytes per glyph: six signed bytes and srcX
     * and srcY, each little-endian 16 bits.
     */
    public final boolean parseGlyphs(byte[] data, int offset) {
        int pos = offset + 1;
        this.glyphCount = data[offset] & 255;
        int next = pos + 1;
        this.spacing = (byte) (data[pos] & 255);
        this.fixedAdvance = 0;
        this.glyphs = new Glyph[this.glyphCount];
        if (this.glyphs == null) {
            this.glyphCount = 0;
            return false;
        }
        for (int i = 0; i < this.glyphCount; i++) {
            this.glyphs[i] = new Glyph();
            int p1 = next + 1;
            this.glyphs[i].width = data[next];
            int p2 = p1 + 1;
            this.glyphs[i].advance = data[p1];
            int p3 = p2 + 1;
            this.glyphs[i].ascent = data[p2];
            int p4 = p3 + 1;
            this.glyphs[i].height = data[p3];
            int p5 = p4 + 1;
            this.glyphs[i].bearing = data[p4];
            int p6 = p5 + 1;
            this.glyphs[i].originY = data[p5];
            this.glyphs[i].srcX = (short) (((data[p6 + 1] & 255) << 8) + (data[p6] & 255));
            int p7 = p6 + 2;
            this.glyphs[i].srcY = (short) (((data[p7 + 1] & 255) << 8) + (data[p7] & 255));
            next = p7 + 2;
        }
        int bottom = 0;
        // 99 starts above any expected origin so the first glyph lowers it; lineHeight spans
        // minOrigin up to the lowest bottom, inclusive.
        this.minOrigin = (byte) 99;
        this.lineHeight = (byte) 0;
        for (int i = 0; i < this.glyphCount; i++) {
            if (this.minOrigin > this.glyphs[i].originY) {
                this.minOrigin = this.glyphs[i].originY;
            }
            if (this.glyphs[i].originY + this.glyphs[i].width > bottom) {
                bottom = this.glyphs[i].originY + this.glyphs[i].width;
            }
        }
        this.lineHeight = (byte) ((bottom - this.minOrigin) + 1);
        this.useCount = (byte) 1;
        return true;
    }

    public final boolean loadLinked(int address, Canvas2 canvas2) {
        this.linkedIndex = this.imageId;
        // Steps back past slots flagged 1 in bits 8 to 15 to the first image of the font group,
        // then turns that into a fonts index.
        while (this.linkedIndex > 119 && ((canvas2.imageFlags[this.linkedIndex] >> 8) & 255) == 1) {
            this.linkedIndex--;
        }
        this.linkedIndex -= 119;
        if (canvas2.fonts[this.linkedIndex] == null) {
            canvas2.fonts[this.linkedIndex] = new TextRun();
        }
        if (canvas2.fonts[this.linkedIndex].glyphs == null) {
            if (!canvas2.loadResource(this.linkedIndex + 914)) {
                return false;
            }
            if (!canvas2.fonts[this.linkedIndex].parseGlyphs(canvas2.resourceData, canvas2.resourceOffset)) {
                return false;
            }
        } else {
            // A shared table is counted on its owner, not on this run.
            canvas2.fonts[this.linkedIndex].useCount = (byte) (canvas2.fonts[this.linkedIndex].useCount + 1);
        }
        this.glyphs = canvas2.fonts[this.linkedIndex].glyphs;
        this.glyphCount = canvas2.fonts[this.linkedIndex].glyphCount;
        this.spacing = canvas2.fonts[this.linkedIndex].spacing;
        this.minOrigin = canvas2.fonts[this.linkedIndex].minOrigin;
        this.lineHeight = canvas2.fonts[this.linkedIndex].lineHeight;
        this.fixedAdvance = canvas2.fonts[this.linkedIndex].fixedAdvance;
        if (!canvas2.loadImageFrom(this.imageId, canvas2.imageSlots[this.imageId], address, 1, true)) {
            release(canvas2);
            return false;
        }
        return true;
    }

    public final void unload(Canvas2 canvas2) {
        if (this.glyphCount > 0) {
            canvas2.releaseImage(this.imageId);
            release(canvas2);
        }
    }

    /**
     * Linked runs only drop their copy and release the owner; owned tables are cleared when
     * useCount reaches 0.
     */
    public final void release(Canvas2 canvas2) {
        if (this.linkedIndex != -1) {
            if (canvas2.fonts[this.linkedIndex] != null) {
                canvas2.fonts[this.linkedIndex].release(canvas2);
            }
            this.glyphs = null;
            this.glyphCount = 0;
            return;
        }
        this.useCount = (byte) (this.useCount - 1);
        if (this.useCount == 0) {
            this.glyphs = null;
            this.glyphCount = 0;
        }
    }

    /**
     * Text ends at a 0 byte; control characters add no width. Spacing is added before every
     * non-space glyph except the first.
     */
    public final int measureText(byte[] text, int start) {
        int pos = start;
        int total = 0;
        while (text[pos] != 0) {
            int ch = text[pos++] & 255;
            if (ch >= 32) {
                if (this.fixedAdvance == 0) {
                    total += this.glyphs[ch - 32].advance & 255;
                    if (ch != 32 && pos > start + 1) {
                        total += this.spacing;
                    }
                } else {
                    total += this.fixedAdvance;
                }
            }
        }
        return total;
    }

    public final void drawText(int x, int y, byte[] text, Canvas2 canvas2) {
        this.drawState.x = x;
        this.drawState.y = y;
        int pos = 0;
        // Drawing stops at the 0 terminator or once x passes the screen width; a newline (10)
        // returns x to the start and moves down one lineHeight.
        while (text[pos] != 0 && this.drawState.x < canvas2.screenWidth) {
            int ch = text[pos++] & 255;
            if (ch < 32) {
                if (ch == 10) {
                    this.drawState.x = x;
                    y += this.lineHeight;
                }
            } else {
                int glyph = ch - 32;
                int step;
                // A space (glyph 0) only advances and draws nothing.
                if (glyph == 0) {
                    step = this.glyphs[glyph].advance & 255;
                } else {
                    this.drawState.y = (y + this.glyphs[glyph].originY) - this.minOrigin;
                    this.drawState.width = this.glyphs[glyph].advance & 255;
                    this.drawState.height = this.glyphs[glyph].width & 255;
                    this.sourceRect.x = this.glyphs[glyph].srcX;
                    this.sourceRect.y = this.glyphs[glyph].srcY;
                    canvas2.drawRegion(this.imageId, this.color, this.drawState, this.sourceRect);
                    step = this.drawState.width + this.spacing;
                }
                this.drawState.x += this.fixedAdvance == 0 ? step : this.fixedAdvance;
            }
        }
    }

    /**
     * Flipped glyphs are offset by bearing alone; others by ascent minus bearing.
     */
    public final void draw(int x, int y, int glyph, boolean flipped, Canvas2 canvas2) {
        this.drawState.y = y - (this.glyphs[glyph].height - this.glyphs[glyph].originY);
        this.drawState.width = this.glyphs[glyph].advance & 255;
        this.drawState.height = this.glyphs[glyph].width & 255;
        this.sourceRect.x = this.glyphs[glyph].srcX;
        this.sourceRect.y = this.glyphs[glyph].srcY;
        if (flipped) {
            this.drawState.x = x - this.glyphs[glyph].bearing;
            canvas2.drawRegionFlipped(this.imageId, this.color, this.drawState, this.sourceRect);
            return;
        }
        this.drawState.x = x - (this.glyphs[glyph].ascent - this.glyphs[glyph].bearing);
        canvas2.drawRegion(this.imageId, this.color, this.drawState, this.sourceRect);
    }
}
