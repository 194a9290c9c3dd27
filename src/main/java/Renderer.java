// Animation player for one ImageBank, plus the static 8x8 tile layers (1 drawn, 2 tile types) and the shared buffer.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Renderer {
    static final int TICK_MS = 66;

    // ---- tile layers, indexed by layer number ----
    static int viewW = 128, viewH = 123, tileW = 8, tileH = 8;
    static int[] layerW = new int[4], layerH = new int[4], offsetX = new int[4], offsetY = new int[4];
    static byte[][] cells = new byte[4][], flips = new byte[4][];
    static ImageBank[] tileBanks = new ImageBank[4];
    static Image buffer;
    static Graphics bufferGraphics;

    static void allocateBuffers(int vw, int vh, int tw, int th) {
        viewW = vw;
        viewH = vh;
        tileW = tw;
        tileH = th;
    }

    // one shared mutable image (also the menu backdrop cache), made once
    static void createBuffer(int l) {
        if (buffer == null) {
            buffer = Image.createImage(Math.max(128, viewW), Math.max(160, viewH));
            bufferGraphics = buffer.getGraphics();
        }
    }

    static Image getBufferImage(int l) {
        createBuffer(l);
        return buffer;
    }

    static Graphics getBufferGraphics(int l) {
        createBuffer(l);
        return bufferGraphics;
    }

    // header: u16 width, u16 height (tiles); cells: byte[w*h] row-major; flip flags: byte[w*h] or empty
    static void loadLayer(int l, byte[] header, byte[] cellData, byte[] flipData, ImageBank b, int mode, int origin, int wx, int wy) {
        layerW[l] = (header[0] & 0xFF) << 8 | header[1] & 0xFF;
        layerH[l] = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
        cells[l] = new byte[layerW[l] * layerH[l]];
        System.arraycopy(cellData, 0, cells[l], 0, Math.min(cellData.length, cells[l].length));
        flips[l] = flipData != null && flipData.length >= cells[l].length ? flipData : null;
        tileBanks[l] = b;
        setPosition(l, wx, wy);
    }

    static void loadSprite(int l, byte[] header, byte[] cellData, byte[] flipData, ImageBank b, int mode, int origin, int wx, int wy, boolean z) {
        loadLayer(l, header, cellData, flipData, b, mode, origin, wx, wy);
    }

    static int widthOf(int l) {
        return layerW[l];
    }

    static int heightOf(int l) {
        return layerH[l];
    }

    // view top-left in px, clamped to the layer
    static void setPosition(int l, int x, int y) {
        offsetX[l] = Math.max(0, Math.min(x, layerW[l] * tileW - viewW));
        offsetY[l] = Math.max(0, Math.min(y, layerH[l] * tileH - viewH));
    }

    static void setViewport(int l, int x, int y) {
        setPosition(l, x, y);
    }

    static int offsetXOf(int l) {
        return offsetX[l];
    }

    static int offsetYOf(int l) {
        return offsetY[l];
    }

    static int viewportX(int l) {
        return offsetXOf(l);
    }

    static int viewportY(int l) {
        return offsetYOf(l);
    }

    // cell 0..255 (255 = empty, also off the stored layer)
    static int tileAt(int l, int tx, int ty) {
        if (cells[l] == null || tx < 0 || ty < 0 || tx >= layerW[l] || ty >= layerH[l]) {
            return 255;
        }
        return cells[l][ty * layerW[l] + tx] & 0xFF;
    }

    static int getLayerTile(int l, int tx, int ty) {
        return tileAt(l, tx, ty);
    }

    // sets the cell under pixel px,py; flags -1 keeps the flips
    static void drawTile(int l, int px, int py, int tile, int flags) {
        int tx = px / tileW, ty = py / tileH;
        if (cells[l] == null || tx < 0 || ty < 0 || tx >= layerW[l] || ty >= layerH[l]) {
            return;
        }
        cells[l][ty * layerW[l] + tx] = (byte) tile;
        if (flags >= 0 && flips[l] != null) {
            flips[l][ty * layerW[l] + tx] = (byte) flags;
        }
    }

    // layers are drawn straight from their cells every frame: nothing is cached to redraw
    static void refresh(int l) {
    }

    static void showIndicator(int l) {
        refresh(l);
    }

    static void release(int l) {
        cells[l] = flips[l] = null;
        layerW[l] = layerH[l] = offsetX[l] = offsetY[l] = 0;
        tileBanks[l] = null;
    }

    // draws the view of layer l (viewW x viewH from its offset) with its top-left at screen sx,sy; 255 cells are empty
    static void drawLayer(Graphics g, int l, int sx, int sy) {
        ImageBank b = tileBanks[l];
        if (cells[l] == null || b == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(sx, sy, viewW, viewH);
        int x0 = offsetX[l] / tileW, y0 = offsetY[l] / tileH;
        int x1 = Math.min(layerW[l], (offsetX[l] + viewW + tileW - 1) / tileW);
        int y1 = Math.min(layerH[l], (offsetY[l] + viewH + tileH - 1) / tileH);
        for (int ty = y0; ty < y1; ty++) {
            for (int tx = x0; tx < x1; tx++) {
                int i = ty * layerW[l] + tx, t = cells[l][i] & 0xFF, f = flips[l] != null ? flips[l][i] & 3 : 0;
                if (t != 255) {
                    // a flipped tile mirrors around its origin, so its origin moves to the far edge
                    b.drawFrame(g, t, sx + tx * tileW - offsetX[l] + ((f & 1) != 0 ? tileW : 0),
                            sy + ty * tileH - offsetY[l] + ((f & 2) != 0 ? tileH : 0), f);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- animation player ----
    ImageBank bank;
    int x, y;
    public int flags;
    private int anim = -1, step, tick, loops, elapsed;
    private boolean done;

    Renderer(ImageBank b, int x, int y) {
        bank = b;
        this.x = x;
        this.y = y;
    }

    // loops -1 forever, n > 0 n times; the same animation keeps running unless restart
    void setAnimation(int a, int n, boolean restart) {
        if (a == anim && !restart) {
            loops = n; // the new loop count applies to the running animation
            return;
        }
        anim = a;
        loops = n;
        step = tick = elapsed = 0;
        done = false;
    }

    void setAnimation(int a, int n) {
        setAnimation(a, n, false);
    }

    void playAnim(int a, int n) {
        setAnimation(a, n);
    }

    void play(int a, int n, boolean restart) {
        setAnimation(a, n, restart);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // advances by game ticks of 66 ms
    void update(int ms) {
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
        if (++tick < (bank == null ? 1 : bank.getFrameTime(anim, step))) {
            return;
        }
        tick = 0;
        if (++step >= (bank == null ? 1 : bank.getFrameCount(anim))) {
            if (loops < 0 || --loops > 0) {
                step = 0;
            } else {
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
