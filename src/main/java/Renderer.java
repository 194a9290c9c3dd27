// Animation player for one ImageBank, plus the static 8x8 tile layers (1 drawn, 2 tile types) and the shared buffer.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer {
    /**
     * One animation tick in ms; update() turns elapsed milliseconds into whole ticks of this
     * length.
     */
    static final int TICK_MS = 66;

    // ---- tile layers, indexed by layer number ----
    static int viewW = 128, viewH = 123, tileW = 8, tileH = 8;
    static int[] layerW = new int[4], layerH = new int[4], offsetX = new int[4], offsetY = new int[4];
    static byte[][] cells = new byte[4][], flips = new byte[4][];
    static ImageBank[] tileBanks = new ImageBank[4];
    static Image buffer;
    static Graphics bufferGraphics;

    /**
     * Only stores the sizes; the layer arrays stay at four and the buffer, once made, is not
     * resized by later calls.
     */
    static void allocateBuffers(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        viewW = viewWidth;
        viewH = viewHeight;
        tileW = tileWidth;
        tileH = tileHeight;
    }

    // one shared mutable image (also the menu backdrop cache), made once
    static void createBuffer(int layer) {
        if (buffer == null) {
            // Never smaller than 128x160, so the default view of 128x123 still gets a 128x160
            // image; every layer shares it.
            buffer = Image.createImage(Math.max(128, viewW), Math.max(160, viewH));
            bufferGraphics = buffer.getGraphics();
        }
    }

    static Image getBufferImage(int layer) {
        createBuffer(layer);
        return buffer;
    }

    static Graphics getBufferGraphics(int layer) {
        createBuffer(layer);
        return bufferGraphics;
    }

    // header: u16 width, u16 height (tiles); cells: byte[w*h] row-major; flip flags: byte[w*h] or empty
    static void loadLayer(int layer, byte[] header, byte[] cellData, byte[] flipData, ImageBank tileBank, int mode, int origin, int wx, int wy) {
        // Big-endian u16: bytes 0x01, 0x02 give 258 tiles.
        layerW[layer] = (header[0] & 0xFF) << 8 | header[1] & 0xFF;
        layerH[layer] = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
        // A fresh w*h array: short cell data leaves the rest 0, extra data is dropped.
        cells[layer] = new byte[layerW[layer] * layerH[layer]];
        System.arraycopy(cellData, 0, cells[layer], 0, Math.min(cellData.length, cells[layer].length));
        // Flip data shorter than the layer is discarded, not padded; the given array itself is
        // kept, so drawTile writes into it.
        flips[layer] = flipData != null && flipData.length >= cells[layer].length ? flipData : null;
        tileBanks[layer] = tileBank;
        // Must follow the size update, since the clamp uses the new width and height.
        setPosition(layer, wx, wy);
    }

    static int widthOf(int layer) {
        return layerW[layer];
    }

    static int heightOf(int layer) {
        return layerH[layer];
    }

    // view top-left in px, clamped to the layer
    static void setPosition(int layer, int x, int y) {
        // The upper bound goes first and 0 last, so a layer narrower than the view pins the offset
        // to 0. With 20 tiles of 8 px and a 128 px view, x clamps to 0..32.
        offsetX[layer] = Math.max(0, Math.min(x, layerW[layer] * tileW - viewW));
        offsetY[layer] = Math.max(0, Math.min(y, layerH[layer] * tileH - viewH));
    }

    static int offsetXOf(int layer) {
        return offsetX[layer];
    }

    static int offsetYOf(int layer) {
        return offsetY[layer];
    }

    // cell 0..255 (255 = empty, also off the stored layer)
    static int tileAt(int layer, int tx, int ty) {
        // Unloaded and off-layer both read as empty, so callers need no bounds check.
        if (cells[layer] == null || tx < 0 || ty < 0 || tx >= layerW[layer] || ty >= layerH[layer]) {
            return 255;
        }
        return cells[layer][ty * layerW[layer] + tx] & 0xFF;
    }

    // sets the cell under pixel px,py; flags -1 keeps the flips
    static void drawTile(int layer, int px, int py, int tile, int flags) {
        // Takes pixels, not tiles: px 17 with 8 px tiles is column 2.
        int tx = px / tileW, ty = py / tileH;
        if (cells[layer] == null || tx < 0 || ty < 0 || tx >= layerW[layer] || ty >= layerH[layer]) {
            return;
        }
        cells[layer][ty * layerW[layer] + tx] = (byte) tile;
        // Layers without flip data ignore the flags.
        if (flags >= 0 && flips[layer] != null) {
            flips[layer][ty * layerW[layer] + tx] = (byte) flags;
        }
    }

    // layers are drawn straight from their cells every frame: nothing is cached to redraw
    static void refresh(int layer) {
    }

    static void release(int layer) {
        // With the sizes zeroed, tileAt returns 255 and drawLayer draws nothing for this layer.
        cells[layer] = flips[layer] = null;
        layerW[layer] = layerH[layer] = offsetX[layer] = offsetY[layer] = 0;
        tileBanks[layer] = null;
    }

    // draws the view of the layer (viewW x viewH from its offset) with its top-left at screen sx,sy; 255 cells are empty
    static void drawLayer(Graphics g, int layer, int sx, int sy) {
        ImageBank tileBank = tileBanks[layer];
        if (cells[layer] == null || tileBank == null) {
            return;
        }
        // The caller's clip is saved and restored at the end, so drawing a layer does not narrow
        // later drawing.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(sx, sy, viewW, viewH);
        int x0 = offsetX[layer] / tileW, y0 = offsetY[layer] / tileH;
        // Rounds up to cover a partly shown tile: offset 4, view 128 and 8 px tiles give an end of
        // 17, drawing columns 0..16.
        int x1 = Math.min(layerW[layer], (offsetX[layer] + viewW + tileW - 1) / tileW);
        int y1 = Math.min(layerH[layer], (offsetY[layer] + viewH + tileH - 1) / tileH);
        for (int ty = y0; ty < y1; ty++) {
            for (int tx = x0; tx < x1; tx++) {
                // Only the low two bits are flips: bit 0 moves the origin in x, bit 1 in y.
                int i = ty * layerW[layer] + tx, tile = cells[layer][i] & 0xFF, flip = flips[layer] != null ? flips[layer][i] & 3 : 0;
                if (tile != 255) {
                    // a flipped tile mirrors around its origin, so its origin moves to the far edge
                    tileBank.drawFrame(g, tile, sx + tx * tileW - offsetX[layer] + ((flip & 1) != 0 ? tileW : 0),
                            sy + ty * tileH - offsetY[layer] + ((flip & 2) != 0 ? tileH : 0), flip);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- animation player ----
    ImageBank bank;
    int x, y;
    public int flags;
    /**
     * anim -1 means nothing plays: isDone is true and draw draws nothing.
     */
    private int anim = -1, step, tick, loops, elapsed;
    private boolean done;

    Renderer(ImageBank bank, int x, int y) {
        this.bank = bank;
        this.x = x;
        this.y = y;
    }

    // loops -1 forever, n > 0 n times; the same animation keeps running unless restart
    void setAnimation(int animation, int loopCount, boolean restart) {
        // The same animation is not rewound: step and tick carry on.
        if (animation == anim && !restart) {
            loops = loopCount; // the new loop count applies to the running animation
            return;
        }
        anim = animation;
        loops = loopCount;
        step = tick = elapsed = 0;
        done = false;
    }

    void setAnimation(int animation, int loopCount) {
        setAnimation(animation, loopCount, false);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // advances by game ticks of 66 ms
    void update(int ms) {
        // Negative ms counts as 0, and the backlog is capped at 16 ticks (1056 ms), so a long
        // stall replays at most 16 ticks.
        elapsed = Math.min(elapsed + Math.max(ms, 0), 16 * TICK_MS);
        for (; elapsed >= TICK_MS; elapsed -= TICK_MS) {
            advance();
        }
    }

    // one tick
    void advance() {
        if (anim < 0 || done) {
            return;
        }
        // Frame times are in ticks; without a bank every frame lasts one tick.
        if (++tick < (bank == null ? 1 : bank.getFrameTime(anim, step))) {
            return;
        }
        tick = 0;
        if (++step >= (bank == null ? 1 : bank.getFrameCount(anim))) {
            // loops counts plays: 1 plays once, and 0 also stops after one play, since --loops
            // gives -1.
            if (loops < 0 || --loops > 0) {
                step = 0;
            } else {
                // Back onto the last frame, so a finished animation holds it.
                step--;
                done = true;
            }
        }
    }

    void draw() {
        draw(x, y);
    }

    void draw(int x, int y) {
        if (anim >= 0 && bank != null) {
            // Only the two flip bits of flags reach the bank.
            bank.drawAnimationFrame(MathUtil.graphics, anim, step, x, y, flags & 3);
        }
    }

    boolean isDone() {
        return anim < 0 || done;
    }

    int getAnim() {
        return anim;
    }

    int getCurrentFrame() {
        return step;
    }
}
