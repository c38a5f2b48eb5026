/*
 * Loads and draws a bitmap font from a table of glyph metrics and a sprite image holding the
 * glyphs. load either parses its own glyph table or, when the resource is a 4-byte link, shares
 * the table of a TextRun in canvas.fonts through loadLinked. useCount counts the loads that share
 * one parsed table. release lowers it and drops the glyphs at zero, and a linked run passes its
 * release on to the shared slot. measureText and drawText walk zero-terminated byte strings,
 * finding each glyph at its character code minus 32.
 */
package unnamed;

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

    public final boolean load(int imageId, Canvas2 canvas, boolean immediate) {
        // An image slot that already holds an image counts as loaded, and nothing else is set up.
        if (canvas.imageSlots[imageId].image != null) {
            return true;
        }
        this.imageId = imageId;
        this.color = 255;
        this.drawState = canvas.resources.newDrawState();
        this.sourceRect = canvas.resources.newSourceRect();
        if (this.glyphs == null) {
            // The metrics resource id follows from imageId, so image 119 reads resource 914.
            if (!canvas.loadResource(this.imageId - 119 + 914)) {
                return false;
            }
            // Only image ids 119 to 122 with a 4-byte resource are links; the bytes form a
            // little-endian address into a shared table.
            if (this.imageId < 119 || this.imageId > 122 || canvas.resourceLength != 4) {
                if (!parseGlyphs(canvas.resourceData, canvas.resourceOffset)) {
                    return false;
                }
            } else {
                // a 4-byte resource refers to a shared glyph table
                int offset = canvas.resourceOffset;
                return loadLinked(((canvas.resourceData[offset + 3] & 255) << 24) + ((canvas.resourceData[offset + 2] & 255) << 16) + ((canvas.resourceData[offset + 1] & 255) << 8) + (canvas.resourceData[offset] & 255), canvas);
            }
        } else {
            // The glyph table is already parsed, so this load only adds one more user.
            this.useCount++;
        }
        // A failed image load undoes the use count taken above.
        if (!canvas.loadImage(this.imageId, canvas.imageSlots[this.imageId], immediate)) {
            release(canvas);
            return false;
        }
        return true;
    }

    /**
     * Layout: glyph count byte, spacing byte, then 10 bytes per glyph: width, advance, ascent,
     * height, bearing, originY, and srcX and srcY as little-endian 16-bit values.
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
            this.glyphs[i].width = data[next++];
            this.glyphs[i].advance = data[next++];
            this.glyphs[i].ascent = data[next++];
            this.glyphs[i].height = data[next++];
            this.glyphs[i].bearing = data[next++];
            this.glyphs[i].originY = data[next++];
            this.glyphs[i].srcX = (short) (((data[next + 1] & 255) << 8) + (data[next] & 255));
            next += 2;
            this.glyphs[i].srcY = (short) (((data[next + 1] & 255) << 8) + (data[next] & 255));
            next += 2;
        }
        int bottom = 0;
        this.minOrigin = 99;
        this.lineHeight = 0;
        for (int i = 0; i < this.glyphCount; i++) {
            if (this.minOrigin > this.glyphs[i].originY) {
                this.minOrigin = this.glyphs[i].originY;
            }
            if (this.glyphs[i].originY + this.glyphs[i].width > bottom) {
                bottom = this.glyphs[i].originY + this.glyphs[i].width;
            }
        }
        // The height spans the lowest originY to the largest originY + width; for example, origins
        // 0 and 2 with width 8 give bottom 10, so lineHeight is 11.
        this.lineHeight = (byte) ((bottom - this.minOrigin) + 1);
        this.useCount = 1;
        return true;
    }

    public final boolean loadLinked(int address, Canvas2 canvas) {
        this.linkedIndex = this.imageId;
        // Steps back over images whose flag byte is 1 to find the base image; minus 119 that gives
        // the fonts slot, so 121 leads to slot 0 when 121 and 120 are flagged.
        while (this.linkedIndex > 119 && ((canvas.imageFlags[this.linkedIndex] >> 8) & 255) == 1) {
            this.linkedIndex--;
        }
        this.linkedIndex -= 119;
        if (canvas.fonts[this.linkedIndex] == null) {
            canvas.fonts[this.linkedIndex] = new TextRun();
        }
        // The shared slot is parsed once, and later links only add to its use count.
        if (canvas.fonts[this.linkedIndex].glyphs == null) {
            if (!canvas.loadResource(this.linkedIndex + 914)) {
                return false;
            }
            if (!canvas.fonts[this.linkedIndex].parseGlyphs(canvas.resourceData, canvas.resourceOffset)) {
                return false;
            }
        } else {
            canvas.fonts[this.linkedIndex].useCount = (byte) (canvas.fonts[this.linkedIndex].useCount + 1);
        }
        // The glyph array is shared by reference with the slot, so both see the same glyph
        // objects.
        this.glyphs = canvas.fonts[this.linkedIndex].glyphs;
        this.glyphCount = canvas.fonts[this.linkedIndex].glyphCount;
        this.spacing = canvas.fonts[this.linkedIndex].spacing;
        this.minOrigin = canvas.fonts[this.linkedIndex].minOrigin;
        this.lineHeight = canvas.fonts[this.linkedIndex].lineHeight;
        this.fixedAdvance = canvas.fonts[this.linkedIndex].fixedAdvance;
        // The sprite image is read from the address decoded in load instead of from the image's
        // own resource.
        if (!canvas.loadImageFrom(this.imageId, canvas.imageSlots[this.imageId], address, 1, true)) {
            release(canvas);
            return false;
        }
        return true;
    }

    public final void unload(Canvas2 canvas) {
        // A run with no glyphs loaded has nothing to release.
        if (this.glyphCount > 0) {
            canvas.releaseImage(this.imageId);
            release(canvas);
        }
    }

    public final void release(Canvas2 canvas) {
        // A linked run lowers the count of the shared slot and drops only its own reference.
        if (this.linkedIndex != -1) {
            if (canvas.fonts[this.linkedIndex] != null) {
                canvas.fonts[this.linkedIndex].release(canvas);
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
     * Sums advances; spacing is added for each non-space character except the first, and control
     * characters add nothing. Advances 6 and 7 with spacing 1 for "AB" give 14. A non-zero
     * fixedAdvance replaces both.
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

    public final void drawText(int x, int y, byte[] text, Canvas2 canvas) {
        this.drawState.x = x;
        this.drawState.y = y;
        int pos = 0;
        // Drawing stops at the zero terminator or once x reaches the screen's right edge.
        while (text[pos] != 0 && this.drawState.x < canvas.screenWidth) {
            int ch = text[pos++] & 255;
            if (ch < 32) {
                // A newline (10) returns x to the start and moves down one lineHeight; other
                // control characters are skipped.
                if (ch == 10) {
                    this.drawState.x = x;
                    y += this.lineHeight;
                }
            } else {
                int glyph = ch - 32;
                int step;
                // A space draws nothing and moves by its advance without spacing.
                if (glyph == 0) {
                    step = this.glyphs[glyph].advance & 255;
                } else {
                    // Subtracting minOrigin puts the highest glyph's top at y.
                    this.drawState.y = (y + this.glyphs[glyph].originY) - this.minOrigin;
                    this.drawState.width = this.glyphs[glyph].advance & 255;
                    this.drawState.height = this.glyphs[glyph].width & 255;
                    this.sourceRect.x = this.glyphs[glyph].srcX;
                    this.sourceRect.y = this.glyphs[glyph].srcY;
                    canvas.drawRegion(this.imageId, this.color, this.drawState, this.sourceRect);
                    step = this.drawState.width + this.spacing;
                }
                // A non-zero fixedAdvance replaces the glyph's own step for monospaced output.
                this.drawState.x += this.fixedAdvance == 0 ? step : this.fixedAdvance;
            }
        }
    }

    public final void draw(int x, int y, int glyph, boolean flipped, Canvas2 canvas) {
        // Places one glyph anchored at (x, y): y is raised by height - originY, and x is moved by
        // the bearing when flipped or by ascent - bearing otherwise.
        this.drawState.y = y - (this.glyphs[glyph].height - this.glyphs[glyph].originY);
        this.drawState.width = this.glyphs[glyph].advance & 255;
        this.drawState.height = this.glyphs[glyph].width & 255;
        this.sourceRect.x = this.glyphs[glyph].srcX;
        this.sourceRect.y = this.glyphs[glyph].srcY;
        if (flipped) {
            this.drawState.x = x - this.glyphs[glyph].bearing;
            canvas.drawRegionFlipped(this.imageId, this.color, this.drawState, this.sourceRect);
            return;
        }
        this.drawState.x = x - (this.glyphs[glyph].ascent - this.glyphs[glyph].bearing);
        canvas.drawRegion(this.imageId, this.color, this.drawState, this.sourceRect);
    }
}
