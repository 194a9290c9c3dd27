// Sprite bank and bitmap font: flat-rectangle frames, animations of steps, palettes and text layout.
import javax.microedition.lcdui.Graphics;

public class ImageBank {
    // shared wrap table: [0] = line count, then start and end char offsets of each line
    static short[] lastLines = new short[300];
    /**
     * Results of the last measureText call, shared by all banks.
     */
    static int measuredWidth;
    static int textHeight;
    static short[][] slotImageIds = new short[2][0];
    static ImageBank[][] slotImages = new ImageBank[2][0];
    /**
     * Separate table for fitText, so that fitText does not overwrite lastLines, which wrapText
     * hands to callers.
     */
    private static short[] fitLines = new short[300];

    /**
     * First global step of each animation; entry animCount and every later entry hold the spare
     * step index, so animationStart[a + 1] - animationStart[a] is the step count of animation a.
     */
    short[] animationStart;
    /**
     * Per step, the low 4 bits are flip flags and bits 6-7 are bits 8-9 of the frame index;
     * frameModules holds the frame's low 8 bits.
     */
    byte[] frameFlags;
    byte[] frameModules;
    int paletteCount;
    /**
     * One array of colours per palette; each colour is two u16 values joined as high << 16 | low.
     */
    int[][] palettes;

    private int frameCount, animCount, palette, height, lineSpacing, charSpacing, pos;
    private short[] frameX, frameY, frameW, frameH, stepX, stepY, charMap;
    /**
     * frameColour is a palette index per frame; stepTicks is the duration of each step.
     */
    private byte[] frameColour, stepTicks, data;

    ImageBank() {
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        // Big-endian: the first byte is the high byte.
        return u8() << 8 | u8();
    }

    /**
     * Parses a kind byte, then frames of 9 bytes each (x, y, w, h as u16 plus a colour byte), then
     * animations, then palettes, and for kind 1 three font metrics. The (short) casts turn u16
     * 0xFFFF into -1, so offsets are stored as 16-bit two's complement.
     */
    void load(byte[] bytes, int offset) {
        data = bytes;
        pos = offset;
        int kind = u8();
        frameCount = u16();
        frameX = new short[frameCount];
        frameY = new short[frameCount];
        frameW = new short[frameCount];
        frameH = new short[frameCount];
        frameColour = new byte[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameX[i] = (short) u16();
            frameY[i] = (short) u16();
            frameW[i] = (short) u16();
            frameH[i] = (short) u16();
            frameColour[i] = (byte) u8();
        }
        animCount = u16();
        // steps are stored across the bank; one extra step (frame 0, 1 tick) serves unknown animations
        animationStart = new short[Math.max(animCount + 1, 256)];
        // The first pass only counts steps: it reads each step count, skips 8 bytes per step
        // (frame u16, x u16, y u16, ticks u8, flags u8), and then rewinds to start.
        int start = pos, total = 0;
        for (int anim = 0; anim < animCount; anim++) {
            int steps = u16();
            pos += steps * 8;
            total += steps;
        }
        frameFlags = new byte[total + 1];
        frameModules = new byte[total + 1];
        stepX = new short[total + 1];
        stepY = new short[total + 1];
        stepTicks = new byte[total + 1];
        // The spare step at index total has frame 0, no flip and 1 tick.
        stepTicks[total] = 1;
        pos = start;
        int stepIndex = 0;
        for (int anim = 0; anim < animationStart.length; anim++) {
            // Animations past animCount read no data and point at the spare step; for example, 3
            // animations of 2, 1 and 4 steps start at 0, 2 and 3, and every later entry is 7.
            animationStart[anim] = (short) (anim < animCount ? stepIndex : total);
            for (int left = anim < animCount ? u16() : 0; left > 0; left--, stepIndex++) {
                int frameIndex = u16();
                stepX[stepIndex] = (short) u16();
                stepY[stepIndex] = (short) u16();
                stepTicks[stepIndex] = (byte) u8();
                frameModules[stepIndex] = (byte) frameIndex;
                // The frame index is split between frameModules and flag bits 6-7, which allows up
                // to 1024 frames; frameOf reassembles it. Only the low 4 bits of the stored flag
                // byte are kept.
                frameFlags[stepIndex] = (byte) ((u8() & 0x0F) | (frameIndex >> 8 & 3) << 6);
            }
        }
        paletteCount = u8();
        palettes = new int[paletteCount][];
        for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
            palettes[paletteIndex] = new int[u8()];
            for (int colourIndex = 0; colourIndex < palettes[paletteIndex].length; colourIndex++) {
                palettes[paletteIndex][colourIndex] = u16() << 16 | u16();
            }
        }
        if (kind == 1) {
            height = u8();
            lineSpacing = u8();
            charSpacing = u8();
        }
        // The byte buffer is dropped after parsing, so u8 and u16 are only usable inside load.
        data = null;
    }

    // dead path (image slots are never reloaded)
    void load(int bank, int index) {
    }

    static void reloadSlot(int slot) {
    }

    static void setSlotVolume(int slot, int volume) {
    }

    // the metrics come from the font entries; these start-up values are not font metrics
    static void setFontCount(int count) {
    }

    static void setFontHeight(int font, int h) {
    }

    // frames are drawn as rectangles each time: there are no cached images to prepare
    void resetModule(int pal, int first, int last, int copy) {
    }

    void rebuild() {
    }

    void setFilter(int filter) {
    }

    void release() {
        // With frameCount at 0, the getModule* methods return 0 and drawFrame draws nothing.
        frameCount = 0;
        frameX = frameY = frameW = frameH = null;
        frameColour = null;
    }

    void setPalette(int index) {
        // Clamps the index to 0..paletteCount-1; with no palettes the result is 0.
        palette = index >= paletteCount ? paletteCount - 1 : index;
        if (palette < 0) {
            palette = 0;
        }
    }

    private int frame(int f) {
        // An out-of-range frame falls back to frame 0.
        return f < 0 || f >= frameCount ? 0 : f;
    }

    int getModuleX(int f) {
        return frameCount == 0 ? 0 : frameX[frame(f)];
    }

    int getModuleY(int f) {
        return frameCount == 0 ? 0 : frameY[frame(f)];
    }

    int getModuleWidth(int f) {
        return frameCount == 0 ? 0 : frameW[frame(f)];
    }

    int getModuleHeight(int f) {
        return frameCount == 0 ? 0 : frameH[frame(f)];
    }

    // global step index of step i of animation anim (the spare step when either is unknown)
    private int step(int anim, int i) {
        int fallback = frameFlags.length - 1;
        if (anim < 0 || anim >= animCount || i < 0 || i >= getFrameCount(anim)) {
            return fallback;
        }
        return animationStart[anim] + i;
    }

    int getFrameX(int s) {
        return s < 0 || s >= stepX.length ? 0 : stepX[s];
    }

    int getFrameY(int s) {
        return s < 0 || s >= stepY.length ? 0 : stepY[s];
    }

    int getFrameCount(int anim) {
        if (anim < 0 || anim >= animCount) {
            return 1;
        }
        // This also works for the last real animation, because animationStart[animCount] holds the
        // step total; an unknown animation reports 1 step, the spare one.
        return animationStart[anim + 1] - animationStart[anim];
    }

    int getFrameTime(int anim, int i) {
        // Ticks are read unsigned and are at least 1, so a stored 0 gives 1 and a stored 200 stays
        // 200 instead of -56.
        return Math.max(1, stepTicks[step(anim, i)] & 0xFF);
    }

    int frameOf(int anim, int i) {
        int s = step(anim, i);
        return (frameModules[s] & 0xFF) | (frameFlags[s] & 0xC0) << 2;
    }

    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (frameCount == 0) {
            return;
        }
        f = frame(f);
        int w = frameW[f], h = frameH[f];
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pal = paletteCount > 0 ? palettes[palette] : null;
        int colour = frameColour[f] & 0xFF, old = g.getColor();
        // Uses the current palette's entry with alpha masked off, and white when there is no
        // palette or the colour index is beyond it.
        g.setColor(pal != null && colour < pal.length ? pal[colour] & 0xFFFFFF : 0xFFFFFF);
        // Bit 1 mirrors around x: a frame at offset fx with width w covers x-fx-w..x-fx instead of
        // x+fx..x+fx+w. Bit 2 does the same vertically.
        g.fillRect((flags & 1) != 0 ? x - frameX[f] - w : x + frameX[f], (flags & 2) != 0 ? y - frameY[f] - h : y + frameY[f], w, h);
        // Restores the caller's colour.
        g.setColor(old);
    }

    void drawModule(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        // (hx, hy) is the point of the frame placed at (x, y).
        drawFrame(g, f, x - hx, y - hy, flags);
    }

    // the step offset follows the requested flip; the frame is flipped by flags ^ step flags
    void drawAnimationFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        int s = step(anim, i), stepFlip = frameFlags[s] & 0x0F;
        int f = (frameModules[s] & 0xFF) | (frameFlags[s] & 0xC0) << 2;
        x += (flags & 1) != 0 ? -stepX[s] : stepX[s];
        y += (flags & 2) != 0 ? -stepY[s] : stepY[s];
        // For example, requesting flag 1 on a step already flipped with 1 draws it unflipped (1 ^
        // 1 = 0).
        drawFrame(g, f, x, y, (flags ^ stepFlip) & 3);
    }

    // ---- font ----

    void setCharMap(short[] map) {
        charMap = map;
    }

    int getFontHeight() {
        return height;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    void setHeight(int h) {
        height = h;
    }

    int getCharSpacing() {
        return charSpacing;
    }

    void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    // glyph frame of c, -1 for none (without a char map, char code = frame)
    private int glyph(char c) {
        if (charMap == null) {
            // Without a char map, the char code is used as the frame index when it is below
            // frameCount.
            return c < frameCount ? c : -1;
        }
        return c < charMap.length ? charMap[c] : -1;
    }

    // width of c; a char without glyph advances like a space
    private int advance(char c) {
        int gl = glyph(c);
        // A char without a glyph advances by half the font height, at least 1; for example, height
        // 9 gives 4.
        return gl < 0 ? Math.max(1, height / 2) : getModuleWidth(gl);
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            // Spacing goes only between chars; for example, three chars of width 5 with spacing 1
            // measure 17.
            w += advance(s.charAt(i)) + (i > from ? charSpacing : 0);
        }
        return w;
    }

    void measureText(String s) {
        int lines = 0, widest = 0;
        if (s != null && s.length() > 0) {
            // Looping while i <= length makes a trailing newline count as an empty last line, so
            // "ab\n" is 2 lines.
            for (int i = 0, end; i <= s.length(); i = end + 1, lines++) {
                end = s.indexOf('\n', i);
                if (end < 0) {
                    end = s.length();
                }
                widest = Math.max(widest, width(s, i, end));
            }
        }
        measuredWidth = widest;
        // For example, 2 lines with height 10 and lineSpacing 2 give 22.
        textHeight = lines == 0 ? 0 : lines * height + (lines - 1) * lineSpacing;
    }

    static int getTextHeight() {
        return textHeight;
    }

    static int measureTextWidth() {
        return measuredWidth;
    }

    // greedy wrap of s to maxWidth into out: out[0] = lines, out[1+2i]/out[2+2i] = start/end of line i
    private short[] wrap(String s, int maxWidth, short[] out) {
        // Example with every char 5 wide, spacing 1 and maxWidth 20: "ab cd ef" reaches 17 at the
        // space, 'c' would make 23, so the line ends at the space; the result is "ab", "cd", "ef".
        int lines = 0, len = s == null ? 0 : s.length(), i = 0;
        // Stops when the table is full: 300 shorts hold 149 lines, and any text after that gets no
        // line.
        while (i < len && 2 * lines + 2 < out.length) {
            int j = i, width = 0, brk = -1;
            for (; j < len; j++) {
                char c = s.charAt(j);
                int adv = advance(c) + (j > i ? charSpacing : 0);
                if (c == ' ') {
                    brk = j;
                }
                // Breaks at a newline or when the next char would pass maxWidth, but a line always
                // takes at least one char (j > i), so an over-wide glyph still makes progress.
                if (c == '\n' || (width + adv > maxWidth && j > i)) {
                    break;
                }
                width += adv;
            }
            int end = j, next = j + 1;
            // The break fell inside a word, so the line goes back to the last space after its
            // start, or splits the word at j when there is none.
            if (j < len && s.charAt(j) != '\n' && s.charAt(j) != ' ') {
                if (brk > i) {
                    end = brk;
                    next = brk + 1;
                } else {
                    next = j;
                }
            }
            // After a width break, spaces at the start of the next line are skipped; after a '\n',
            // leading spaces are kept.
            if (j < len && s.charAt(j) != '\n') {
                while (next < len && s.charAt(next) == ' ') {
                    next++;
                }
            }
            // Trailing spaces are trimmed from the line's end offset.
            while (end > i && s.charAt(end - 1) == ' ') {
                end--;
            }
            out[2 * lines + 1] = (short) i;
            out[2 * lines + 2] = (short) end;
            lines++;
            i = next;
        }
        out[0] = (short) lines;
        return out;
    }

    short[] wrapText(String s, int maxWidth, int unused) {
        return wrap(s, maxWidth, lastLines);
    }

    /**
     * Joins the wrapped lines with '\n', so the result can go straight to drawString; an empty
     * string gives "".
     */
    String fitText(String s, int maxWidth) {
        if (s == null) {
            return null;
        }
        wrap(s, maxWidth, fitLines);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < fitLines[0]; i++) {
            text.append(i > 0 ? "\n" : "").append(s.substring(fitLines[2 * i + 1], fitLines[2 * i + 2]));
        }
        return text.toString();
    }

    // one line s[from,to) with its top at y, horizontally anchored at x
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor, int w) {
        // w is the full line width; HCENTER is checked before RIGHT.
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        for (int i = from; i < to; i++) {
            int gl = glyph(s.charAt(i));
            if (gl >= 0) {
                drawFrame(g, gl, x, y, 0);
            }
            // A char without a glyph still advances the pen.
            x += advance(s.charAt(i)) + charSpacing;
        }
    }

    private int blockTop(int y, int lines, int anchor) {
        // Uses the same block height formula as measureText.
        int h = lines * height + (lines - 1) * lineSpacing;
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int lines = 1;
        // The line count is the number of newlines plus one.
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        y = blockTop(y, lines, anchor);
        for (int i = 0, end; i <= s.length(); i = end + 1, y += height + lineSpacing) {
            end = s.indexOf('\n', i);
            if (end < 0) {
                end = s.length();
            }
            drawLine(g, s, i, end, x, y, anchor, width(s, i, end));
        }
    }

    // lines first .. first+count-1 (count -1: to the end) of a wrap table; at most maxChars chars (-1: all)
    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int maxChars) {
        if (s == null || lines == null) {
            return;
        }
        first = Math.max(first, 0);
        // last is exclusive and never passes the table's line count.
        int last = count < 0 ? lines[0] : Math.min(lines[0], first + count);
        if (first >= last) {
            return;
        }
        y = blockTop(y, last - first, anchor);
        for (int i = first; i < last && maxChars != 0; i++, y += height + lineSpacing) {
            // Offsets are clamped to the string length, in case the table was wrapped from a
            // longer string.
            int from = Math.min(lines[2 * i + 1], s.length()), to = Math.min(lines[2 * i + 2], s.length());
            // The width is measured on the whole line before truncation, so a partly revealed
            // centered or right-aligned line keeps its final position.
            int w = width(s, from, to);
            if (maxChars > 0) {
                to = Math.min(to, from + maxChars);
                // maxChars is shared across lines; for example, 7 over lines of 5 and 4 chars
                // draws 5 chars, then 2, and the loop then stops.
                maxChars -= to - from;
            }
            drawLine(g, s, from, to, x, y, anchor, w);
        }
    }

    void drawLines(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        drawWrapped(g, s, lines, x, y, first, count, anchor, -1);
    }
}
