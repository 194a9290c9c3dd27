/*
 * Keeps up to 200 world objects in a fixed slot table that every static method shares. newEntity
 * fills the first free slot from a record of kind, id and whole-pixel coordinates, and for Unit
 * instances it also appends the slot to the update list and the draw list. updateAll calls update
 * on listed entries whose 0x2000000 and 0x4000000 bits are clear. drawAll sorts the draw list by
 * layer, converts each valid entry's 8.8 fixed-point position to screen coordinates and calls
 * paint. Setting bit 0x4000000 makes isValid reject an entity without freeing its slot, and
 * clearEntities empties the table and both lists together.
 */
import javax.microedition.lcdui.Graphics;

// Base of every world object (camera, zones, player, creatures, objects): slot storage, update and draw lists.
class Entity {
    /**
     * Slot table: an index here is the slot stored in activeIndices and drawList, and a null entry
     * is a free slot.
     */
    static final Entity[] entities = new Entity[200];
    /**
     * Slots that updateAll visits, in insertion order; only the first activeCount entries are
     * meaningful.
     */
    static final int[] activeIndices = new int[200];
    static int activeCount;
    /**
     * Slots that drawAll visits; drawAll reorders them by layer on every draw.
     */
    static final short[] drawList = new short[200];
    static int drawCount;
    /**
     * Output of toScreen (screen x, screen y); it is shared, so read it before the next toScreen
     * call.
     */
    static final int[] tempPoint = new int[2];
    static final int[] tempBox = new int[4];
    /**
     * Entries 0..8 are filled by loadSpriteBank and entries 9..14 by loadItemBank (stored at 9 +
     * bank), so item banks 0..5 fit.
     */
    static final ImageBank[] spriteBanks = new ImageBank[15];
    /**
     * Shared renderer over bank 4, rebuilt by releaseEntities and advanced by updateCreatureAnim
     * for mirrored units.
     */
    static Renderer altRenderer;

    /**
     * World position in 8.8 fixed point, so 256 units make one pixel.
     */
    int x, y;
    int facing;
    int[] stats;
    int mode;
    int role;
    int serial;
    int[] bounds;
    Renderer animator;
    /**
     * Bit flags: 0x4000000 excludes the entity from update and draw, 0x2000000 excludes it only
     * from update, and events 22 and 23 set and clear 0x10000000; drawSprite copies the whole word
     * to the animator.
     */
    int attributes;
    int layer;
    boolean passive;
    boolean solid;
    boolean mirrored;
    int screenX, screenY;
    int animId, animSub;
    int drawX, drawY;
    int renderMode;
    int renderLayer;
    boolean dirty;

    private boolean moving;
    /**
     * Linear move state: startMove sets it and update steps it, with speeds in fixed-point units
     * per second.
     */
    private int goalX, goalY, speedX, speedY;

    // ---- statics ----

    static Entity findEntity(int id) {
        int i = indexOf(id);
        return i < 0 ? null : entities[i];
    }

    /**
     * Scans every slot, so a miss costs 200 checks; when two entities share a serial, the lowest
     * slot wins.
     */
    static int indexOf(int id) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && entities[i].serial == id) {
                return i;
            }
        }
        return -1;
    }

    static Entity newEntity(int[] rec) {
        // First-fit search; when all 200 slots are used it returns null and leaves both lists
        // untouched.
        int slot = 0;
        while (slot < entities.length && entities[slot] != null) {
            slot++;
        }
        if (slot == entities.length) {
            return null;
        }
        int kind = rec[0];
        // Record kinds 0, 4, 5, 6 and 8 become Unit, and every other kind becomes a plain Entity.
        Entity e = (kind == 0 || kind == 4 || kind == 5 || kind == 6 || kind == 8) ? new Unit() : new Entity();
        e.role = kind;
        e.serial = rec[1];
        // Shifts the magnitude to 8.8 fixed point and then reapplies the sign; for example -3
        // becomes -(3 << 8) = -768.
        e.x = (rec[2] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(rec[2]));
        e.y = (rec[3] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(rec[3]));
        entities[slot] = e;
        // the update and draw lists hold units only (their users cast to Unit); the camera
        // is advanced by SceneLogic.update
        if (e instanceof Unit) {
            // Each slot is listed at most once, because only clearEntities frees slots and it also
            // zeroes both counts, so neither list grows past 200.
            activeIndices[activeCount++] = slot;
            drawList[drawCount++] = (short) slot;
        }
        // init runs after the entity is already in the table and the lists, so findEntity can
        // reach it from inside init.
        e.init(rec, slot);
        return e;
    }

    static int distance(int x1, int y1, int x2, int y2) {
        return Collision.approxDistance(x1 - x2, y1 - y2);
    }

    static boolean isValid(Entity e) {
        // Valid means non-null with bit 0x4000000 clear.
        return e != null && (e.attributes & 0x4000000) == 0;
    }

    static boolean isTargetable(Entity e) {
        return isValid(e) && e instanceof Unit;
    }

    static boolean isActive(Entity e, int marginX, int marginY) {
        // The screen position is the world pixel minus Renderer.offsetXOf/offsetYOf(1), plus a
        // 17-pixel vertical shift; the result is true when it lies strictly inside the 128x160
        // screen widened by the margins on each side.
        int sx = (e.x >> 8) - Renderer.offsetXOf(1);
        int sy = (e.y >> 8) - Renderer.offsetYOf(1) + 17;
        return sx > -marginX && sx < 128 + marginX && sy > -marginY && sy < 160 + marginY;
    }

    static void toScreen(int wx, int wy) {
        tempPoint[0] = (wx >> 8) - Renderer.offsetXOf(1);
        tempPoint[1] = (wy >> 8) - Renderer.offsetYOf(1) + 17;
    }

    static void loadSpriteBank(int bank) {
        spriteBanks[bank] = Collision.loadBank(bank, 44);
    }

    static void loadItemBank(int bank) {
        spriteBanks[9 + bank] = Collision.loadBank(bank, 44);
    }

    static void resetEntities() {
        // Also drops every loaded bank, so banks must be loaded again before drawing.
        clearEntities();
        for (int i = 0; i < spriteBanks.length; i++) {
            spriteBanks[i] = null;
        }
    }

    static void clearEntities() {
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }
        activeCount = 0;
        drawCount = 0;
    }

    static void releaseEntities() {
        for (int i = 0; i < activeCount; i++) {
            Entity e = entities[activeIndices[i]];
            if (e != null) {
                e.setup();
            }
        }
        // altRenderer is built on whatever spriteBanks[4] holds at this moment.
        altRenderer = new Renderer(spriteBanks[4], 0, 0);
    }

    static void updateAll() {
        for (int i = 0; i < activeCount; i++) {
            Entity e = entities[activeIndices[i]];
            // Mask 0x6000000 skips an entity when either of the bits 0x4000000 or 0x2000000 is
            // set.
            if (e != null && (e.attributes & 0x6000000) == 0) {
                e.update();
            }
        }
    }

    static void drawAll() {
        // Layer 1 of the renderer is drawn before any entity, so entities appear above it.
        Renderer.drawLayer(MathUtil.graphics, 1, 0, 17);
        // insertion sort by layer, stable, in place (the list keeps its identity)
        for (int i = 1; i < drawCount; i++) {
            short slot = drawList[i];
            int slotLayer = layerOf(slot);
            int j = i - 1;
            // The strict > keeps equal layers in their existing order; for example, layers [2, 1,
            // 2] become [1, 2, 2] with the two 2s still in their original order.
            while (j >= 0 && layerOf(drawList[j]) > slotLayer) {
                drawList[j + 1] = drawList[j];
                j--;
            }
            drawList[j + 1] = slot;
        }
        for (int i = 0; i < drawCount; i++) {
            Entity e = entities[drawList[i]];
            // Invalidated entities stay in the list and are only skipped here.
            if (!isValid(e)) {
                continue;
            }
            // screenX/screenY are stored before paint so that paint can draw at them.
            toScreen(e.x, e.y);
            e.screenX = tempPoint[0];
            e.screenY = tempPoint[1];
            e.paint();
        }
    }

    private static int layerOf(int slot) {
        Entity e = entities[slot];
        // A freed (null) slot sorts as layer 0.
        return e == null ? 0 : e.layer;
    }

    static void updatePlayerAnim(Unit u) {
        if (u.animator != null) {
            u.animator.advance();
        }
    }

    static void updateCreatureAnim(Unit u) {
        // Mirrored units advance the single shared altRenderer, so each call for any mirrored unit
        // steps that same animation.
        Renderer renderer = u.mirrored ? altRenderer : u.animator;
        if (renderer != null) {
            renderer.advance();
        }
    }

    // ---- hooks (Unit overrides them) ----

    int init(int[] rec, int slot) {
        return 1;
    }

    void setup() {
        updateBounds();
    }

    void update() {
        if (!moving) {
            return;
        }
        // The axes step independently, so one axis can arrive first; moving stays true until both
        // axes equal their goals.
        x = stepToward(x, goalX, speedX);
        y = stepToward(y, goalY, speedY);
        moving = x != goalX || y != goalY;
        updateBounds();
    }

    private static int stepToward(int current, int goal, int speed) {
        // Step = speed * ms / 1000 in long arithmetic; for example speed 2560 (10 px/s) over 66 ms
        // gives 168. When speed * frameDelta is below 1000 the step is 0.
        int step = (int) ((long) speed * MathUtil.frameDelta / 1000);
        if (current < goal) {
            // Clamps to the goal so a step never overshoots it.
            return current + step > goal ? goal : current + step;
        }
        return current - step < goal ? goal : current - step;
    }

    void paint() {
    }

    void updateBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        bounds[0] = x;
        bounds[1] = y;
        // drawX and drawY act as the box size in whole pixels, giving {left, top, right, bottom}
        // in fixed point, the layout that MathUtil.intersects reads.
        bounds[2] = x + MathUtil.toFixed(drawX);
        bounds[3] = y + MathUtil.toFixed(drawY);
    }

    void handleEvent(int ev, int value, int extra) {
        switch (ev) {
            case 22:
                setFlag(0x10000000);
                break;
            case 23:
                clearFlag(0x10000000);
                break;
            case 24:
                // Event 24 only sets the 0x4000000 bit; the slot stays occupied.
                resetEntity();
                break;
            case 25:
                layer = value;
                break;
            case 26:
                facing = value;
                break;
            default:
                break;
        }
    }

    // ---- instance methods ----

    void playAnim(int anim, int sub, boolean force) {
        animId = anim;
        animSub = sub;
        // animId and animSub are recorded even when there is no animator.
        if (animator != null) {
            animator.setAnimation(anim, sub, force);
        }
    }

    void setAnimation(int anim, int sub) {
        playAnim(anim, sub, false);
    }

    void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
        // An explicit position cancels any move in progress.
        moving = false;
        updateBounds();
    }

    void setX(int nx) {
        x = nx;
        updateBounds();
    }

    void setY(int ny) {
        y = ny;
        updateBounds();
    }

    void getBounds(int[] out) {
        if (bounds != null) {
            // out is left unchanged until updateBounds has run at least once.
            System.arraycopy(bounds, 0, out, 0, 4);
        }
    }

    void setFlag(int flag) {
        attributes |= flag;
    }

    void clearFlag(int flag) {
        attributes &= ~flag;
    }

    boolean hasAttribute(int flag) {
        return (attributes & flag) != 0;
    }

    ImageBank getMap() {
        // renderMode is used directly as an index into spriteBanks.
        return spriteBanks[renderMode];
    }

    void resetEntity() {
        setFlag(0x4000000);
    }

    void drawSprite(Graphics g, int unused, int sx, int sy) {
        if (animator != null) {
            // Pushes the current attributes into the animator before drawing, then advances it, so
            // every draw also steps the animation.
            animator.flags = attributes;
            animator.draw(sx, sy);
            animator.advance();
        }
    }

    void attachTo(Entity parent) {
    }

    void startMove(int gx, int gy, int vx, int vy) {
        goalX = gx;
        goalY = gy;
        speedX = vx;
        speedY = vy;
        moving = true;
    }
}
