// Engine base class: canvas with back buffer and frame loop, keys, resource packs, text, records, music, fixed-point math.
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MathUtil extends Canvas implements Runnable {

    /** Milliseconds between the starts of the last two frames (writable by the game). */
    static int frameDelta;
    /** Frame time in 1/1024 s. */
    static int speedFactor;
    /** Frames run since start. */
    static int frameCounter;
    /** Time of the last special action. */
    static long lastTime;
    /** Graphics of the persistent 128x160 back buffer. */
    static Graphics graphics;
    /** The owning MIDlet. */
    static MIDlet midlet;

    /**
     * Target frame period; the loop sleeps for whatever part of it the frame did not use.
     */
    private static final int FRAME_MS = 66;

    private static Image backBuffer;
    private static Display shownOn;
    private static volatile boolean suspended;
    private static volatile boolean quitRequested;
    /**
     * init and shutdown bump this value; a loop exits once it differs from the value the loop
     * started with, so only the newest loop keeps running.
     */
    private static volatile int loopGeneration;
    private static long lastFrameStart;
    private static Random random;

    // Key state: bit n = key index n. Pending bits are set by the event thread and latched once per frame.
    private static int heldBits;
    /**
     * Presses since the last latch; this keeps a press shorter than one frame visible for one
     * frame.
     */
    private static int tappedBits;
    /**
     * downBits and pressedBits are the snapshot that latchKeys takes once per frame.
     */
    private static int downBits;
    private static int pressedBits;
    /**
     * Up to 16 bindings, checked before the default mapping; boundAction selects comparing against
     * the game action instead of the raw code.
     */
    private static int[] boundCodes = new int[16];
    private static int[] boundKeys = new int[16];
    private static boolean[] boundAction = new boolean[16];
    private static int boundCount;

    // Packs: stack of {name, byte[][] entries}; the top is the current pack.
    private static Vector packStack;
    /**
     * Cached strings of pack "/0", dropped by setEncoding and shutdown.
     */
    private static String[] texts;
    private static String textEncoding = "UTF-8";
    private static Player ownPlayer;

    /**
     * The back buffer, its Graphics and the Random are created once and shared by every later
     * instance.
     */
    MathUtil(Object owner, Object display) {
        if (owner != null) {
            midlet = (MIDlet) owner;
        }
        if (display != null) {
            shownOn = (Display) display;
        } else if (shownOn == null && midlet != null) {
            shownOn = Display.getDisplay(midlet);
        }
        setFullScreenMode(true);
        if (backBuffer == null) {
            backBuffer = Image.createImage(128, 160);
            graphics = backBuffer.getGraphics();
        }
        if (random == null) {
            random = new Random();
        }
    }

    // ---- lifecycle ----

    public void init() {
        if (shownOn != null) {
            shownOn.setCurrent(this);
        }
        // Bumping the generation makes any earlier loop thread stop at its next check; then the
        // flags are reset and a new thread starts.
        loopGeneration++;
        quitRequested = false;
        suspended = false;
        new Thread(this).start();
    }

    public void run() {
        launch();
    }

    public void launch() {
        int generation = loopGeneration;
        lastFrameStart = System.currentTimeMillis();
        while (generation == loopGeneration && !quitRequested) {
            long start = System.currentTimeMillis();
            if (!suspended) {
                long elapsed = start - lastFrameStart;
                lastFrameStart = start;
                // A backwards clock step gives frameDelta 0 instead of a negative value.
                frameDelta = elapsed < 0 ? 0 : (int) elapsed;
                // For example, 66 ms gives (66 << 10) / 1000 = 67.
                speedFactor = (frameDelta << 10) / 1000;
                // Keys are latched before gameLoop, so gameLoop sees one stable snapshot of
                // presses.
                latchKeys();
                try {
                    // Any Throwable from gameLoop is dropped; the frame is still counted and
                    // painted.
                    gameLoop();
                } catch (Throwable t) {
                }
                frameCounter++;
                repaint();
                // serviceRepaints returns only after the pending paint has run, so the back buffer
                // is copied before the next frame draws into it.
                serviceRepaints();
            }
            // For example, a frame that took 50 ms sleeps 16 ms and one that took 80 ms sleeps 1
            // ms; while suspended, the loop keeps waking at this rate.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 1 ? 1 : wait);
            } catch (InterruptedException e) {
            }
        }
        // Only the current loop stops music and destroys the MIDlet; a loop ended by a newer
        // generation does neither.
        if (quitRequested && generation == loopGeneration) {
            stopPlayback();
            if (midlet != null) {
                midlet.notifyDestroyed();
            }
        }
    }

    /** Pauses the frame loop. */
    protected void onPause() {
        suspended = true;
    }

    /** Resumes the frame loop; the first frame after a pause gets a small frameDelta. */
    protected void onResume() {
        // Resetting the frame start keeps the paused time out of the next frameDelta.
        lastFrameStart = System.currentTimeMillis();
        suspended = false;
    }

    protected void hideNotify() {
        onPause();
    }

    protected void showNotify() {
        onResume();
    }

    void gameLoop() {
    }

    protected void paint(Graphics g) {
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Requests the end of the game: the loop stops, music stops and the MIDlet is destroyed. */
    static void quit() {
        // The current loop sees this at its next check and then tears down.
        quitRequested = true;
    }

    /** Stops the loop and music and drops loaded data; never destroys the MIDlet. */
    static void shutdown() {
        // Bumping the generation stops the loop without setting quitRequested, so the MIDlet is
        // not destroyed.
        loopGeneration++;
        stopPlayback();
        packStack = null;
        texts = null;
        resetKeys();
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        // Index 0 and indices 32 or above are ignored, so a binding to such an index has no
        // effect.
        if (key > 0 && key < 32) {
            pressKey(1 << key, true);
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key > 0 && key < 32) {
            pressKey(1 << key, false);
        }
    }

    private int keyIndex(int code) {
        for (int i = 0; i < boundCount; i++) {
            // Bindings are tried in the order they were added, before any default.
            if (boundAction[i] ? gameActionOf(code) == boundCodes[i] : code == boundCodes[i]) {
                return boundKeys[i];
            }
        }
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            // Digit keys map to 6..15; for example, KEY_NUM3 gives 9.
            return 6 + code - KEY_NUM0;
        }
        if (code == KEY_STAR) {
            return 16;
        }
        if (code == KEY_POUND) {
            return 17;
        }
        // Raw codes -6, -21 and 21 map to 18, and -7, -22 and 22 map to 19.
        if (code == -6 || code == -21 || code == 21) {
            return 18;
        }
        if (code == -7 || code == -22 || code == 22) {
            return 19;
        }
        // Game actions are the last fallback, mapping UP..FIRE to 1..5.
        switch (gameActionOf(code)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return -1;
    }

    private int gameActionOf(int code) {
        try {
            // getGameAction throws IllegalArgumentException for an invalid code; 0 then matches no
            // case.
            return getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Synchronized with latchKeys, because key events arrive on another thread.
     */
    private static synchronized void pressKey(int bit, boolean down) {
        if (down) {
            heldBits |= bit;
            tappedBits |= bit;
        } else {
            // A release clears only the held bit, so a key tapped and released between latches
            // still reads as down and pressed for one frame.
            heldBits &= ~bit;
        }
    }

    private static synchronized void latchKeys() {
        downBits = heldBits | tappedBits;
        pressedBits = tappedBits;
        tappedBits = 0;
    }

    /** Maps raw key code (or game action if gameAction) to key index, ahead of the default map. */
    static synchronized void bindKey(boolean gameAction, int code, int key) {
        // Binding the same code and mode again only replaces its key; once 16 bindings exist, new
        // ones are ignored.
        for (int i = 0; i < boundCount; i++) {
            if (boundCodes[i] == code && boundAction[i] == gameAction) {
                boundKeys[i] = key;
                return;
            }
        }
        if (boundCount < boundCodes.length) {
            boundAction[boundCount] = gameAction;
            boundCodes[boundCount] = code;
            boundKeys[boundCount++] = key;
        }
    }

    static synchronized boolean isKeyDown(int key) {
        // The live heldBits is included, so a key pressed mid-frame already reads as down, while
        // isKeyPressed shows it only after the next latch.
        return key >= 0 && key < 32 && ((downBits | heldBits) & (1 << key)) != 0;
    }

    static synchronized boolean isKeyPressed(int key) {
        return key >= 0 && key < 32 && (pressedBits & (1 << key)) != 0;
    }

    static synchronized int getKeyCode() {
        // Returns the lowest pressed key index.
        for (int key = 0; key < 32; key++) {
            if ((pressedBits & (1 << key)) != 0) {
                return key;
            }
        }
        return -1;
    }

    static synchronized void resetKeys() {
        heldBits = 0;
        tappedBits = 0;
        downBits = 0;
        pressedBits = 0;
    }

    // ---- resource packs ----

    private static byte[][] loadPack(String name) {
        InputStream in = null;
        try {
            in = MathUtil.class.getResourceAsStream(name);
            if (in == null) {
                return new byte[0][];
            }
            DataInputStream data = new DataInputStream(in);
            int count = data.readInt();
            // A negative count is treated as zero.
            byte[][] entries = new byte[count < 0 ? 0 : count][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[data.readInt()];
                data.readFully(entries[i]);
            }
            return entries;
        } catch (Exception e) {
            return new byte[0][];
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Opens pack name and makes it current; re-opening the current pack nests. */
    static synchronized void openResource(String name) {
        if (packStack == null) {
            packStack = new Vector();
        }
        Object[] top = packStack.isEmpty() ? null : (Object[]) packStack.lastElement();
        // When the name equals the top pack, the same object is pushed again, so closeResource
        // pops one level without reloading.
        if (top != null && name.equals(top[0])) {
            packStack.addElement(top);
        } else {
            packStack.addElement(new Object[] { name, loadPack(name) });
        }
        // Beyond 16 levels the bottom entry is dropped, so the oldest pack is forgotten.
        if (packStack.size() > 16) {
            packStack.removeElementAt(0);
        }
    }

    static synchronized void closeResource() {
        if (packStack != null && !packStack.isEmpty()) {
            packStack.removeElementAt(packStack.size() - 1);
        }
    }

    /** Entry i of the current pack (a copy), or null when missing. */
    static synchronized byte[] readBytes(int i) {
        if (packStack == null || packStack.isEmpty()) {
            return null;
        }
        byte[][] entries = (byte[][]) ((Object[]) packStack.lastElement())[1];
        if (i < 0 || i >= entries.length) {
            return null;
        }
        // A copy is returned, so a caller's changes never alter the cached pack.
        byte[] copy = new byte[entries[i].length];
        System.arraycopy(entries[i], 0, copy, 0, copy.length);
        return copy;
    }

    /** Entry i as a typed array: tag 0 = byte[], tag 1 = short[] (big-endian). */
    static Object loadObject(int i) {
        byte[] raw = readBytes(i);
        if (raw == null || raw.length == 0) {
            return null;
        }
        if (raw[0] == 1) {
            // For example, raw {1, 0x01, 0x02} gives one short 258; an odd trailing byte is
            // dropped.
            short[] values = new short[(raw.length - 1) / 2];
            for (int k = 0; k < values.length; k++) {
                values[k] = (short) ((raw[1 + 2 * k] << 8) | (raw[2 + 2 * k] & 0xFF));
            }
            return values;
        }
        // Any tag other than 1 yields a byte[] without the tag.
        byte[] bytes = new byte[raw.length - 1];
        System.arraycopy(raw, 1, bytes, 0, bytes.length);
        return bytes;
    }

    // ---- text ----

    static void setEncoding(String encoding) {
        if (encoding != null && !encoding.equals(textEncoding)) {
            textEncoding = encoding;
            // Changing the encoding drops the cache, so the next textFor decodes again.
            texts = null;
        }
    }

    /** Text id from pack "/0"; "" when missing. Does not touch the current pack. */
    static String textFor(int id) {
        String[] table = texts;
        if (table == null) {
            // Loads the pack directly, so packStack is left alone.
            byte[][] entries = loadPack("/0");
            table = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                try {
                    table[i] = new String(entries[i], 0, entries[i].length, textEncoding);
                } catch (Exception e) {
                    // If decoding with textEncoding throws, the platform default encoding is used
                    // instead.
                    table[i] = new String(entries[i]);
                }
            }
            texts = table;
        }
        // An out-of-range id, or every id when the pack is missing, gives "".
        return id >= 0 && id < table.length ? table[id] : "";
    }

    // ---- record store ----

    /** Record 1 of the store, or null. */
    static byte[] readRecord(String store) throws Exception {
        // Checking the store list first avoids openRecordStore(store, false), which throws
        // RecordStoreNotFoundException for a missing store.
        String[] names = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; names != null && i < names.length; i++) {
            found |= store.equals(names[i]);
        }
        if (!found) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // The store is closed in finally even when getRecord throws.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Creates the store if needed and adds or sets record 1. */
    static void writeRecord(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // An empty store gets the data added; otherwise record 1 is overwritten.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    // ---- music ----

    /** Plays entry of pack (own reader, current pack untouched); failures are thrown to the caller. */
    static void playMusic(String pack, int loops, int entry) throws Exception {
        // The previous player is stopped even if the new one then fails.
        stopPlayback();
        byte[][] entries = loadPack(pack);
        byte[] data = entry >= 0 && entry < entries.length ? entries[entry] : null;
        Player p = GameScreen.createPlayer(data, SceneLogic.findIndex(data));
        if (p == null) {
            throw new Exception("no audio " + pack + "#" + entry);
        }
        ownPlayer = p;
        // With loops of 0 or less, the player's default of playing once stays in effect.
        if (loops > 0) {
            p.setLoopCount(loops);
        }
        p.start();
    }

    static boolean isPlaying() {
        Player p = ownPlayer;
        return p != null && p.getState() == Player.STARTED;
    }

    static void stopPlayback() {
        Player p = ownPlayer;
        // The field is cleared before stopping, so isPlaying reports false at once; errors from
        // stop and close are ignored.
        ownPlayer = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable t) {
            }
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    // ---- fixed point and numbers ----

    static int toFixed(int a) {
        // For example, 3 becomes 768.
        return a << 8;
    }

    static int fromFixed(int a) {
        // The arithmetic shift rounds toward minus infinity; for example, -300 gives -2.
        return a >> 8;
    }

    static int subtract(int a, int b) {
        return a - b;
    }

    /** Fixed-point a / b; a when b is 0. */
    static int divide(int a, int b) {
        // For example, 512 (2.0) divided by 1024 (4.0) gives (512 << 8) / 1024 = 128 (0.5).
        return b == 0 ? a : (int) (((long) a << 8) / b);
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int minOf(int a, int b) {
        return a < b ? a : b;
    }

    /** Uniform in [a, b); a when a >= b. */
    static int randomRange(int a, int b) {
        if (a >= b) {
            return a;
        }
        if (random == null) {
            random = new Random();
        }
        // Masking makes the value non-negative and the long range avoids overflow for wide spans;
        // for example, (-5, 5) gives -5..4.
        return a + (int) ((random.nextInt() & 0x7FFFFFFFL) % ((long) b - a));
    }

    static void seedRandom() {
        random = new Random(System.currentTimeMillis());
    }

    /** Strict overlap of boxes {left, top, right, bottom}. */
    static boolean intersects(int[] a, int[] b) {
        // Boxes that only share an edge, such as a right of 10 and a left of 10, do not count as
        // overlapping.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // ---- drawing ----

    static void setColor(int color) {
        // The mask drops the alpha byte.
        graphics.setColor(color & 0xFFFFFF);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void clip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

}
