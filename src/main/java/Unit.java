/*
 * Runs the per-frame logic for five kinds of entity, chosen by role: the player (5), AI creatures
 * (6), rectangular trigger zones (4), a crosshair marker (0) and role-8 objects. init reads one
 * row of level values and returns a result. setup then builds the animator and bounds. Each frame,
 * update runs input, movement and AI, and paint draws the sprite and HUD. Player and creature
 * behaviour are mode state machines switched through setState and changeState, and creature combat
 * is split further into subState steps. Many static fields (equipped, slot ammo, carrying,
 * aggressive, adjacentIndex, killCount, retargetTimer, the crosshair spread) are shared by every
 * instance, so one unit's update can change how another behaves.
 */
import javax.microedition.lcdui.Graphics;

class Unit extends Entity {
    /**
     * When true, paint skips the four bars it otherwise draws for role-0 units.
     */
    static boolean hideHud = false;
    static boolean skipIntro = false;
    /**
     * Per-frame displacement that the movement code adds to x and y. setSpeed derives it from
     * facing and moveSpeed, knockBack and the mode-138 path set it directly, and resetMotion
     * zeroes it.
     */
    int offsetX;
    int offsetY;
    /**
     * Speed last passed to setSpeed. resetMotion halves it on every call, so stopping twice
     * quarters it, until returnToIdle restores walkSpeed.
     */
    int moveSpeed;
    /**
     * Mode held before the most recent setState or changeState. The mode-3 branch of changeState
     * compares it to tell a first hit apart from one that lands while the unit is already hurt.
     */
    private int previousState;
    int maxHealth;
    /**
     * Per-unit bit set, cleared by init. finishTransform sets bit 2 on creatures, and the dying
     * step sets 0x10 once the death animation ends.
     */
    byte flags;
    /**
     * False only for creatures set up while not solid. Event 10 then runs finishTransform, which
     * sets it back to true, so that setup work happens once.
     */
    private boolean ready = true;
    /**
     * Set by receiveHit for non-negative damage. The owner's next update consumes it, choosing the
     * hurt or death path, and then clears it.
     */
    boolean hit;
    /**
     * Mode value of the last hit taken. The player's attacks pass 1 for a normal hit and 2 for a
     * critical one. For creatures, modes 1 and 2 add a knockback on death, and mode 1 controls the
     * knockback on a hurt hit.
     */
    int attackMode;
    static boolean blockedThisFrame;
    /**
     * Step vector for each facing 0..7, starting at straight up and turning in 45-degree steps.
     * Diagonals use 181, so every vector has a length close to 256. setSpeed multiplies by a step
     * and divides by 256, and the slope code reads the y of the diagonal entries.
     */
    public static final int[][] directionVectors = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256},
            {-181, 181}, {-256, 0}, {-181, -181}};
    public static final int[] emptyPair;
    /**
     * Animator frame that isNewHitFrame has already tested for a hit. -1 means none, so resetting
     * it to -1 lets the next frame of a new attack count.
     */
    int lastFrame = -1;
    public static final byte[] lookupBytes;
    /**
     * Per-id table for action state arrays, indexed by the id in element 0. The columns read here
     * are: 0 picks the player's attack mode (1 gives mode 139, 0 gives mode 130), 2 is base
     * damage, 4 is the starting ammo for the player's first slot, 5 is the creature firing reach,
     * and 8 is the hit chance in percent.
     */
    private static int[][] unitStats;
    /**
     * Speeds handed to setSpeed: walkSpeed for walking mode 129 and for idle, runSpeed for sliding
     * mode 135.
     */
    static final int walkSpeed;
    static final int runSpeed;
    /**
     * Order in which held directions are tested during player input. The diagonals 1, 3, 5 and 7
     * are tested before 0, 2, 4 and 6, and the first held one wins.
     */
    private static int[] scanOrder;
    /**
     * Cleared on each frame in which player input is read. While it is false, the role-0 unit that
     * shares dummyTarget's serial stays hidden and the crosshair spread is not updated.
     */
    public static boolean screenChanged;
    public static boolean cameraLocked;
    /**
     * Three weapon slots shared with the player: slotOwned marks which are held, and slotAmmo
     * keeps each slot's count, copied back from equipped[2] after every shot. The weapon-cycle key
     * only considers slots that are owned and have ammo.
     */
    static boolean[] slotOwned;
    static int[] slotAmmo;
    /**
     * Hit percentage for the player's attacks on creatures. The attack step clamps it to 0..100
     * and compares a 0..100 roll against it.
     */
    public static int successPercent;
    /**
     * Action state array of the player's current weapon, as built by newStateArray: element 0 is
     * its unitStats id and element 2 its ammo. The attack paths read equipped[0] without a null
     * check, so they run only after an attack action was queued, and queuing one requires equipped
     * to be set.
     */
    public static int[] equipped;
    Unit target;
    Entity parent;
    /**
     * Unit struck by the player's swing when target is null. It is created once, by the first
     * role-5 init, and its serial decides which role-0 unit paint keeps hidden.
     */
    static Unit dummyTarget;
    /**
     * Last direction chosen by the input scan, or -1 when none was held. updateBounds builds the
     * player's box from it, and a carried turn with no room falls back to it.
     */
    static int lastDir;
    /**
     * Entity index of the type-2 zone that contains the player, found again at the end of each
     * player update, or -1. The action key and actions 19 and 20 act on that zone.
     */
    static int adjacentIndex;
    static Unit[] selected;
    static int spare;
    static boolean alarm;
    /**
     * Set once the player stands in a type-2 zone; paint then draws a blinking marker above the
     * player.
     */
    public static boolean enemyNearby;
    /**
     * Set when the player enters a solid type-2 zone whose stats[8] exceeds 2. While it is true,
     * the direction scan is skipped, paint draws the timing bar, and action 19 triggers the zone
     * only with the cursor inside the target window.
     */
    public static boolean aggressive;
    /**
     * Result of the pick-up search: a party slot 0..2, the entity index held in nearestTarget, or
     * -1 when nothing is within range. It is set just before applyPendingMove is called.
     */
    public static int nearestSlot;
    /**
     * Bits 1 and 2, set by applyFlags from the digits of stats[2]. Bit 1 adds attribute 0x40000000
     * in init, and bit 2 changes how a creature chases and gives up.
     */
    private int actionFlags;
    /**
     * The creature's own action state array from newStateArray(stats[1]), or null when stats[1] is
     * -1. The combat code reads its elements 3 and 4 and refills it through computeCombatStats.
     */
    int[] actionData = null;
    /**
     * Step within creature mode 2: 0 and 1 attack or strike, 2 retries tryAttack, 3 waits out a
     * cooldown, 4 fires along the facing, and 5 holds facing the target. changeState sets it to 0
     * on every mode change.
     */
    public int subState;
    /**
     * Loaded from frameDuration when a hurt or death animation starts. update decrements it down
     * to 0 for every role.
     */
    public int emoteTimer = 0;
    /**
     * Shared by all creatures. It is set to 100 whenever a creature gains the player or chases a
     * sighting. A creature drops its targetActor only when this is at or below 0 and the creature
     * has no nearTarget.
     */
    public static int retargetTimer;
    /**
     * The player as found by this creature's last successful engageCheck, cleared when the check
     * declines. Through previousSelected, tryChase of another creature of the same type steers
     * toward it.
     */
    private Unit pathTarget = null;
    public Unit targetActor = null;
    private Unit nearTarget = null;
    public Unit partner = null;
    /**
     * Last unit passed to receiveHit, stored before any availability check. knockBack pushes away
     * from it, and the creature hurt step turns to face it.
     */
    public static Unit lastAttacker;
    /**
     * GameScreen.frameCount, stamped when a timed creature step starts. Collision.isCooldownReady
     * compares it with 16 or 24 to end that step.
     */
    public int lastTick = 0;
    /**
     * Distinct mode values passed to changeState by any unit, kept in first-seen order.
     * recentCount is the fill level and entries are never removed, so at most 100 different values
     * fit.
     */
    private static int[] recentStates;
    private static int recentCount;
    static int boundX;
    static int boundY;
    static final int stepTicks;
    static final int longCooldown;
    static final int shortStep;
    static final int smallStep;
    static final int maxSpeed;
    /**
     * Crosshair spread. currentHeight steps toward targetHeight and bounceOffset grows while
     * attacking; paint offsets the role-0 bars by their sum.
     */
    static int targetHeight;
    static int currentHeight;
    static int bounceOffset;
    static short trackedA;
    static short trackedB;
    static short trackedC;
    static short trackedD;
    /**
     * World point of the mark drawn by the zone whose serial equals lastSerial; it is shown only
     * while hasMark is set.
     */
    static int markX;
    static int markY;
    static boolean hasMark;
    static short lastSerial;
    static int pendingA;
    /**
     * Entity index of the creature with serial 1001, recorded by init. The pick-up search falls
     * back to it when no party member is close.
     */
    static int nearestTarget;
    static short markOffset;
    /**
     * Timing-bar state. markPos is the start of the four-wide target window, cursorPos and
     * cursorStep move the cursor, and inTarget says whether the cursor is inside the window.
     * hudOffset widens the cursor's bars for a couple of paints after an action 19.
     */
    static short markPos;
    static short cursorPos;
    static short cursorStep;
    static boolean inTarget;
    static short hudOffset;
    /**
     * True while the player carries a party member. Steps double in setSpeed, the bounding box and
     * art come from the carry variants, and push mode 133 is not entered.
     */
    static boolean carrying;
    static int maxAlarm;
    public static int chargeMax;
    /**
     * Inputs to nearLastSeen and tryChase. lastSeen is a world point, visibleCount must be
     * positive for it to count, and the unit stored in previousSelected never reacts to it.
     */
    public static Unit previousSelected;
    public static int[] lastSeen;
    public static int visibleCount;
    /**
     * Counts down once per solid creature frame and wraps from -1 back to 40, so it cycles through
     * 41 values. Creatures engage only while it is below 30, which is 30 of every 41 frames.
     */
    private int actionTimer;
    /**
     * Deaths of creatures with serial below 1000. A type-14 zone waits until this equals the
     * zone's limit, then resets it to 0.
     */
    static short killCount;
    // Frames spent in a type-2 zone with stats[8] > 2; kept apart from the kill count above.
    static short alarmCounter;
    /**
     * Sum of MathUtil.frameDelta values kept by creature mode 7. Once it passes 3000, the creature
     * starts stepping along its offsets.
     */
    public short stuckTicks = 0;
    public static byte[] directionMap;
    public boolean marked;
    int health;
    boolean flipped;
    boolean highlighted;
    int savedState;
    boolean needsRetarget;
    boolean pathBlocked;
    boolean hasMoved;
    int waitTicks;
    static short pendingSlot = -1;
    static int messageTimer;
    static boolean alarmOn;
    static int previousUnit = -1;
    static int pauseState;
    static int stepCount;
    static boolean walking;
    static int groundType;

    static {
        int[][] fineDirections = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98}, {181, 181},
                {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98}, {-181, -181},
                {-98, -237}};
        emptyPair = new int[]{0, 0};
        lookupBytes = new byte[]{0, -45, 16, -43, 26, -29, 17, -12, -2, -6, -17, -12, -26, -29, -16, -43, 0, -75, 26,
                -60, 43, -53, 52, -35, 60, -10, 57, 21, 45, 32, 28, 39, 0, 60, -28, 39, -45, 32, -57, 21, -60, -10, -52,
                -35, -43, -53, -26, -60};
        // Row 0 belongs to the player's starting weapon: setup equips id 0 and loads slot 0 with
        // column 4 of this row.
        unitStats = new int[][]
                {
                        {1, 1, 10000, 10000, 0x2710, 0x3000, 0xC800, 0x12, 0x28},
                        {0, 10, 75, 0x6, 0x3E7, 0xD000, 256, 0x5, 100},
                        {0, 10, 200, 0x2, 0x3E7, 0xD000, 256, 0x5, 100},
                        {0x2, 0x1, 0x14, 0xF, 0x2710, 0xE000, 256, 0x19, 0x28}
                };
        walkSpeed = MathUtil.toFixed(4);
        runSpeed = MathUtil.toFixed(5);
        scanOrder = new int[]{1, 3, 5, 7, 0, 2, 4, 6};
        slotOwned = new boolean[3];
        slotAmmo = new int[3];
        lastDir = -1;
        adjacentIndex = -1;
        alarm = false;
        enemyNearby = false;
        aggressive = false;
        retargetTimer = 0;
        lastAttacker = null;
        recentStates = new int[100];
        stepTicks = MathUtil.toFixed(5);
        longCooldown = MathUtil.toFixed(50);
        shortStep = MathUtil.toFixed(10);
        smallStep = MathUtil.toFixed(2);
        maxSpeed = MathUtil.toFixed(6);
        trackedA = -1;
        trackedB = -1;
        trackedC = -1;
        trackedD = -1;
        markX = -1;
        markY = -1;
        hasMark = false;
        lastSerial = -2;
        nearestTarget = -1;
        markOffset = -1;
        carrying = false;
        maxAlarm = 2;
        chargeMax = 2;
        previousSelected = null;
        lastSeen = new int[2];
        killCount = 0;
        alarmCounter = 0;
        directionMap = new byte[]{7, 0, 1, 6, -1, 2, 5, 4, 3};
    }

    /**
     * Zeroes both offsets and halves moveSpeed on each call, so stopping twice quarters it.
     * returnToIdle is what restores walkSpeed.
     */
    public final void resetMotion() {
        this.offsetY = 0;
        this.offsetX = offsetY;
        this.moveSpeed >>= 1;
    }

    /**
     * Applies damage from attacker. Units that ActorLogic reports unavailable ignore it, though
     * lastAttacker is still recorded. The player ignores hits while DamageFlash.frames is positive
     * or the game is paused. An accepted hit sets that counter to 5 and adds amount to stats[13],
     * the damage total that lets weak hits trigger the hurt animation. Only players and creatures
     * lose health, clamped at 0, and only while alive. Example: health 30 and amount 50 give 0 and
     * set hit, which the next update turns into death.
     */
    final void receiveHit(Unit attacker, int amount, int mode) {
        lastAttacker = attacker;
        if (!ActorLogic.isUnitAvailable(this)) {
            return;
        }
        this.attackMode = mode;
        if (this.role == 5) {
            if (DamageFlash.frames > 0 || GameScreen.paused) {
                return;
            }
            DamageFlash.frames = 5;
            this.stats[13] += amount;
        }
        if ((this.role == 5 || this.role == 6) && this.health > 0) {
            this.health -= amount;
            if (this.health <= 0) {
                this.health = 0;
            }
            if (amount >= 0) {
                this.hit = true;
            }
        }
    }

    /**
     * Returns true at most once per animator frame, and only when the frame's hit box has non-zero
     * right and bottom coordinates. getBounds returns all zeros when there is no frame, so
     * frameless animations never hit. The attack steps call this each update so damage is applied
     * once per frame.
     */
    final boolean isNewHitFrame() {
        int[] box;
        if ((box = getBounds())[2] != 0 && box[3] != 0 && this.lastFrame != animator.getCurrentFrame()) {
            lastFrame = animator.getCurrentFrame();
            return true;
        }
        return false;
    }

    public static int getStat(int row, int column) {
        return unitStats[row][column];
    }

    /**
     * Looks up a column for the id kept in element 0 of an action state array; for example,
     * getStatById(actionData, 5) reads that weapon's reach.
     */
    public static int getStatById(int[] stats, int column) {
        int id = stats[0];
        return unitStats[id][column];
    }

    /**
     * Builds a six-slot action state array with the id in element 0 and lets
     * ActorLogic.computeCombatStats fill the rest. An id of -1 yields null, which callers treat as
     * no weapon.
     */
    public static int[] newStateArray(int id) {
        if (id == -1) {
            return null;
        }
        int[] result;
        (result = new int[6])[0] = id;
        ActorLogic.computeCombatStats(result);
        return result;
    }

    final void resetAll() {
        this.reset(true);
    }

    /**
     * Returns the player to a resting mode. stats[8] (idle frames) and stats[6] (frames spent
     * walking one way) are cleared first. Standing next to an object while not carrying gives push
     * mode 133; otherwise the player goes idle. With clearAction false, the queued action in
     * stats[4] is kept; the action key relies on this to keep action 19 alive across the reset.
     */
    final void reset(boolean clearAction) {
        this.stats[8] = 0;
        this.stats[6] = 0;
        this.resetMotion();
        if (ActorLogic.detectAdjacentObject(this) && !carrying) {
            this.setState(133);
        } else {
            this.returnToIdle();
        }
        if (clearAction) {
            this.stats[4] = 0;
        }
    }

    /**
     * Puts the unit in idle mode 128. stats[8] restarts only when coming from another mode, so
     * repeated calls while idle keep counting toward the 18-frame weapon check. Dead units keep
     * their current animation, while live ones play base animation 0 for their facing. Offsets are
     * cleared and moveSpeed returns to walkSpeed.
     */
    final void returnToIdle() {
        this.clearTarget();
        if (this.mode != 128) {
            this.stats[8] = 0;
        }
        this.mode = 128;
        if (this.health > 0) {
            this.playDirectionalAnim(0, -1, false);
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.moveSpeed = walkSpeed;
    }

    /**
     * Player mode switch. It records the old mode, stores the new one, then starts the animation
     * and state for modes 1, 130, 131, 133/134, 138 and 139. Any other mode value is stored with
     * no side effects. For the attack, hurt and push modes, the animation base depends on
     * equipped[0].
     */
    final void setState(int newMode) {
        this.previousState = this.mode;
        this.mode = newMode;
        switch (this.mode) {
            case 1: {
                // Death: facing is forced to 0 before the animation, so the same art plays
                // whichever way the player faced. Music stops, and screenChanged and cameraLocked
                // are cleared.
                this.resetMotion();
                this.facing = 0;
                int sub = 1;
                int anim = 49;
                this.playDirectionalAnim(anim, sub, false);
                SceneLogic.stopMusic();
                screenChanged = false;
                cameraLocked = false;
                return;
            }
            case 130: {
                // Clearing lastFrame lets the first frame of the swing register a hit. Weapon id 1
                // uses base 24 and every other id uses 29; equipped must be non-null here.
                this.lastFrame = -1;
                int anim;
                switch (equipped[0]) {
                    case 1:
                        anim = 24;
                        break;
                    default:
                        anim = 29;
                        break;
                }
                int sub = 1;
                this.playDirectionalAnim(anim, sub, false);
                return;
            }
            case 131: {
                // Hurt: the accumulated damage total restarts, and emoteTimer gets the full length
                // of the chosen animation.
                this.stats[13] = 0;
                int anim = 34;
                if (equipped != null) {
                    switch (equipped[0]) {
                        case 1:
                            anim = 39;
                            break;
                        case 2:
                            anim = 44;
                            break;
                        default:
                            break;
                    }
                }
                int sub = 1;
                this.playDirectionalAnim(anim, sub, false);
                this.emoteTimer = this.frameDuration(this.animator.getAnim());
                return;
            }
            case 133:
            case 134: {
                // Push stance: the player faces the push direction stored in stats[9],
                // MathUtil.lastTime is stamped, motion stops, and the half-direction art for the
                // weapon plays.
                this.facing = this.stats[9];
                MathUtil.lastTime = System.currentTimeMillis();
                this.offsetY = 0;
                this.offsetX = 0;
                int anim = 0xA;
                if (equipped != null) {
                    switch (equipped[0]) {
                        case 1:
                            anim = 0xC;
                            break;
                        case 2:
                            anim = 0x10;
                            break;
                        default:
                            break;
                    }
                }
                this.playHalfDirectionalAnim(anim, -1);
                this.stats[10] = 0;
                break;
            }
            case 138:
                // Faces the requested direction and clears stats[1], so free movement is off while
                // the mode-138 path drives the position. clearTarget keeps partner because the
                // mode is already 138.
                this.facing = this.stats[5];
                this.stats[1] = 0;
                this.playHalfDirectionalAnim(61, 1);
                this.clearTarget();
                return;
            case 139: {
                // Second attack kind, chosen when the weapon's unitStats column 0 is 1. Resetting
                // lastFrame lets its first frame register.
                this.lastFrame = -1;
                int sub = 1;
                int anim = 54;
                this.playDirectionalAnim(anim, sub, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Clears stats[10]. partner is dropped except during mode 138, whose path and layering read
     * partner.layer.
     */
    public final void clearTarget() {
        this.stats[10] = 0;
        if (this.mode != 138) {
            this.partner = null;
        }
    }

    /**
     * Adds health and clamps it to maxHealth; for example, health 90 with max 100 and heal 25
     * gives 100.
     */
    public final void heal(int amount) {
        this.health += amount;
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
    }

    /**
     * Completes creature setup: decodes the flag digits, builds actionData from the id in stats[1]
     * unless it is -1, sets flag bit 2, forgets the partner and enters mode 1 through changeState.
     * Other roles are only marked ready. applyFlags ORs bits, so running it again after init
     * changes nothing.
     */
    private void finishTransform() {
        if (this.role == 6) {
            applyFlags();
            if (this.stats[1] != -1) {
                this.actionData = newStateArray(this.stats[1]);
            }
            this.flags |= 2;
            this.partner = null;
            this.changeState(1);
        }
        this.ready = true;
    }

    /**
     * Per-frame creature AI. Stale targets are dropped first. Then contact with the player applies
     * damage: 99999 on overlap during mode 138, or 10 during mode 139 when the facing groups
     * match. A pending hit then overrides everything for this frame; otherwise solid creatures
     * dispatch on mode, and actionTimer ticks at the end.
     */
    private void updateTargetAndAi() {
        if (retargetTimer <= 0 && nearTarget == null) {
            targetActor = null;
        }
        if (targetActor != null && targetActor.health <= 0) {
            targetActor = null;
        }
        if (solid && GameScreen.player != null) {
            if (GameScreen.player.mode == 138 && MathUtil.intersects(GameScreen.player.bounds, this.bounds)) {
                this.receiveHit(GameScreen.player, 99999, 0);
            } else if (GameScreen.player.mode == 139 && MathUtil.intersects(GameScreen.player.getBounds(), this.bounds)
                    && ActorLogic.sameFacingGroup(this, GameScreen.player)) {
                this.receiveHit(GameScreen.player, 10, 0);
            }
        }
        switch (role) {
            case 6: {
                // If the creature is still alive, it enters hurt mode 3. If it is dead, attack
                // modes 1 and 2 add a knockback of 5120 before the death animation, then it enters
                // mode 4, and creatures with serial below 1000 add to killCount, which type-14
                // zones wait on. In both cases emoteTimer then gets the length of the new
                // animation.
                if (hit) {
                    if (this.health > 0) {
                        this.resetMotion();
                        this.changeState(3);
                    } else {
                        this.resetMotion();
                        switch (this.attackMode) {
                            case 0:
                                ActorLogic.moveCreature(20, 1, this);
                                break;
                            case 1:
                                this.knockBack(5120);
                                ActorLogic.moveCreature(20, 1, this);
                                break;
                            case 2:
                                this.knockBack(5120);
                                ActorLogic.moveCreature(20, 1, this);
                                break;
                            default:
                                ActorLogic.moveCreature(20, 1, this);
                                break;
                        }
                        this.changeState(4);
                        if (this.serial < 1000) {
                            killCount++;
                        }
                    }
                    this.emoteTimer = this.frameDuration(this.animator.getAnim());
                    this.hit = false;
                    return;
                }
                if (this.solid) {
                    switch (this.mode) {
                        // A visible player that can be attacked moves the creature to mode 6,
                        // which returns to mode 5 when its animation ends. The empty if keeps the
                        // call order: tryChase runs only when nearLastSeen is true, and only for
                        // its side effects.
                        case 1: {
                            if (this.engageCheck()) {
                                this.targetActor = this.nearTarget;
                                if (this.canAttack(this.targetActor, true)) {
                                    this.changeState(6);
                                }
                            }
                            if (this.nearLastSeen() && this.tryChase()) {
                            }
                            break;
                        }
                        case 2: {
                            switch (this.subState) {
                                case 0:
                                case 1: {
                                    if (this.engageCheck()) {
                                        this.targetActor = this.nearTarget;
                                        // Sub-state 1 means the target is within 3993 with a clear
                                        // path and gets a melee strike; otherwise sub-state 0
                                        // attacks through actionData.
                                        this.subState = this.hasCloseLineOfSight(3993) ? 1 : 0;
                                        if (this.subState == 0) {
                                            if (this.canAttack(this.targetActor, true)) {
                                                // engage runs only while actionTimer is below 30,
                                                // which is 30 of every 41 frames; on the other
                                                // frames moveCreature(0, 1, this) is called instead.
                                                if (this.actionTimer < 30) {
                                                    this.engage();
                                                } else {
                                                    ActorLogic.moveCreature(0, 1, this);
                                                }
                                            }
                                            break;
                                        }
                                        if (this.subState == 1) {
                                            // Melee: animation 30 starts facing the target unless
                                            // one of 30..34 is already playing. Each new frame of
                                            // it strikes for 20 if the frame box overlaps the
                                            // target and the facing groups match. When it ends,
                                            // the creature waits in sub-state 3.
                                            if (!this.isInAnim(30, 5)) {
                                                this.facing = (byte) GameScreen.directionBetween(this.targetActor.x,
                                                        this.targetActor.y, this.x, this.y);
                                                ActorLogic.moveCreature(30, 1, this);
                                                this.lastFrame = -1;
                                            } else if (this.isNewHitFrame()) {
                                                ActorLogic.selectTarget(this);
                                                if (MathUtil.intersects(this.getBounds(), this.targetActor.getAnimBounds())
                                                        && ActorLogic.sameFacingGroup(this, this.targetActor)) {
                                                    this.targetActor.receiveHit(this, 20, 0);
                                                }
                                            } else if (this.isAnimDone()) {
                                                this.enterSubState(3);
                                            }
                                        }
                                        break;
                                    }
                                    // Reached only when engageCheck failed. The creature faces an
                                    // active target and, without flag 2, falls back to mode 5.
                                    if (ActorLogic.isActiveUnit(this.targetActor)) {
                                        this.facing = (byte) GameScreen.directionOf(
                                                new int[]{this.targetActor.x, this.targetActor.y},
                                                new int[]{this.x, this.y});
                                    }
                                    if (!this.hasFlag(2)) {
                                        this.changeState(5);
                                    }
                                    break;
                                }
                                case 2:
                                    this.tryAttack();
                                    break;
                                // Holds still facing the target, then returns to sub-state 0 once
                                // 24 frames have passed since lastTick. Losing the player turns
                                // the creature toward its last target and switches it to mode 5.
                                case 3: {
                                    if (!this.engageCheck()) {
                                        if (this.targetActor != null) {
                                            this.facing = (byte) GameScreen.directionBetween(this.targetActor.x,
                                                    this.targetActor.y, this.x, this.y);
                                        }
                                        this.changeState(5);
                                        break;
                                    }
                                    this.targetActor = this.nearTarget;
                                    this.facing = (byte) GameScreen.directionBetween(this.targetActor.x, this.targetActor.y,
                                            this.x, this.y);
                                    ActorLogic.moveCreature(0, 1, this);
                                    if (Collision.isCooldownReady(this.lastTick, 24)) {
                                        this.enterSubState(0);
                                    }
                                    break;
                                }
                                // Fires along the current facing. After 16 frames since lastTick,
                                // with the animation done, a creature with actionData returns to
                                // mode 1. A finished actionData is refilled, and a shot happens
                                // only when useAmmo succeeds.
                                case 4: {
                                    if (this.engageCheck()) {
                                        this.targetActor = this.nearTarget;
                                        this.engage();
                                    }
                                    if (this.actionData != null && Collision.isCooldownReady(this.lastTick, 16)
                                            && this.isAnimDone()) {
                                        this.changeState(1);
                                        break;
                                    }
                                    if (ActorLogic.isFinished(this.actionData)) {
                                        ActorLogic.computeCombatStats(this.actionData);
                                    }
                                    if (!ActorLogic.useAmmo(this.actionData)) {
                                        break;
                                    }
                                    int id = this.actionData[0];
                                    // Reach is unitStats column 5 for the id plus
                                    // MathUtil.randomRange(-20480, 1), so the shot falls short by
                                    // a random amount of up to about 20480. The endpoint follows
                                    // the facing via applyTypeAdd and applyTypeSub, and
                                    // isPathClear traces it in coordinates converted by fromFixed.
                                    int reach = MathUtil.randomRange(-20480, 1) + unitStats[id][5];
                                    int newX = ActorLogic.applyTypeAdd(this.x, this.facing, reach);
                                    int newY = ActorLogic.applyTypeSub(this.y, this.facing, reach);
                                    GameScreen.isPathClear(
                                            (this.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.x)),
                                            (this.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.y)),
                                            (newX < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(newX)),
                                            (newY < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(newY)),
                                            17, Entity.tempPoint);
                                    ActorLogic.selectTarget(this);
                                    break;
                                }
                                // Keeps facing the player in place. Weapons whose actionData[3] is
                                // 1 keep retrying tryAttack, and losing the player gives mode 5.
                                case 5: {
                                    ActorLogic.moveCreature(0, 1, this);
                                    if (!this.engageCheck()) {
                                        this.changeState(5);
                                        break;
                                    }
                                    this.targetActor = this.nearTarget;
                                    this.facing = (byte) GameScreen.directionBetween(this.nearTarget.x, this.nearTarget.y,
                                            this.x, this.y);
                                    if (this.actionData[3] == 1) {
                                        this.tryAttack();
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        // Hurt: while the animation runs, stepFrame drifts the creature by its
                        // knockback. At the end, retargetTimer is set to 100 and the creature
                        // faces lastAttacker, or else its target, before entering mode 5.
                        case 3: {
                            if (this.isAnimDone()) {
                                this.resetMotion();
                                retargetTimer = 100;
                                if (lastAttacker != null) {
                                    this.facing = (byte) GameScreen.directionOf(
                                            new int[]{lastAttacker.x, lastAttacker.y}, new int[]{this.x, this.y});
                                } else if (ActorLogic.isActiveUnit(this.targetActor)) {
                                    this.facing = (byte) GameScreen.directionOf(
                                            new int[]{this.targetActor.x, this.targetActor.y},
                                            new int[]{this.x, this.y});
                                }
                                this.changeState(5);
                                ActorLogic.moveCreature(0, -1, this);
                                break;
                            }
                            this.stepFrame();
                            break;
                        }
                        // Dying: when the animation ends, flags gets 0x10 and flag 67108864 is
                        // set. A serial above 900 always sets it; other creatures set it only
                        // once, because stats[3] latches, and not while the player is in mode 138.
                        case 4: {
                            if (this.isAnimDone()) {
                                this.resetMotion();
                                this.flags |= 0x10;
                                if (this.serial > 900) {
                                    this.setFlag(67108864);
                                    break;
                                }
                                if (this.stats[3] == 0 && GameScreen.player.mode != 138) {
                                    this.stats[3] = 1;
                                    this.setFlag(67108864);
                                }
                                break;
                            }
                            this.stepFrame();
                            break;
                        }
                        case 5: {
                            // Same check as mode 1, but a visible player that can be attacked
                            // switches the creature straight to combat mode 2.
                            if (this.engageCheck()) {
                                this.targetActor = this.nearTarget;
                                if (this.canAttack(this.targetActor, true)) {
                                    this.changeState(2);
                                }
                            }
                            if (this.nearLastSeen() && this.tryChase()) {
                            }
                            break;
                        }
                        case 6:
                            if (this.isAnimDone()) {
                                this.changeState(5);
                            }
                            break;
                        // Adds frameDelta to stuckTicks; on the frame it first passes 3000,
                        // moveCreature(40, -1) is called. After that, each frame steps by the
                        // offsets if canMoveDirection allows, using the mirrored flag; a refused
                        // step resets the counter and calls updateMovement. Example: with
                        // frameDelta 50 it passes 3000 after 61 frames.
                        case 7: {
                            int nx = this.x + this.offsetX;
                            int ny = this.y + this.offsetY;
                            // Cell coordinates: fromFixed is applied to the magnitude with the
                            // sign restored, so negative values convert like positive ones, and
                            // the result is divided by 8.
                            int cellX = (this.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.x)) / 8;
                            int cellY = (this.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.y)) / 8;
                            if (this.stuckTicks > 3000) {
                                int mirror;
                                if (!this.mirrored) {
                                    mirror = 0;
                                } else {
                                    mirror = 1;
                                }
                                if (ActorLogic.canMoveDirection(cellX, cellY, nx, ny, mirror, this)) {
                                    this.setPosition(nx, ny);
                                    break;
                                }
                                this.stuckTicks = 0;
                                ActorLogic.updateMovement(this);
                                break;
                            }
                            this.stuckTicks += MathUtil.frameDelta;
                            if (this.stuckTicks > 3000) {
                                ActorLogic.moveCreature(40, -1, this);
                            }
                            break;
                        }
                        // Steps along the offsets while canMoveDirection allows and the player is
                        // not within 12288; otherwise the creature switches to combat mode 2.
                        case 8: {
                            int nx = this.x + this.offsetX;
                            int ny = this.y + this.offsetY;
                            if (ActorLogic.canMoveDirection((this.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.x)) / 8,
                                    (this.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.y)) / 8, nx, ny, 1, this)
                                    && !Collision.isWithinDistance(this.x, this.y, GameScreen.player.x, GameScreen.player.y, 12288)) {
                                this.setPosition(nx, ny);
                                ActorLogic.updateMovement(this);
                                break;
                            }
                            this.changeState(2);
                            break;
                        }
                        default:
                            break;
                    }
                    if (--this.actionTimer < 0) {
                        this.actionTimer = 40;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the decimal digits of stats[2] from the lowest up: each 1 sets flag 1, each 2 sets
     * flag 2, and other digits are ignored. Example: 21 sets both flags and 30 sets none; zero or
     * negative values set nothing.
     */
    private void applyFlags() {
        for (int value = this.stats[2]; value > 0; value /= 10) {
            if (value % 10 == 1) {
                this.addFlag(1);
            } else if (value % 10 == 2) {
                this.addFlag(2);
            }
        }
    }

    private boolean hasFlag(int flag) {
        if ((this.actionFlags & flag) == 0) {
            return false;
        }
        return true;
    }

    private void addFlag(int flag) {
        this.actionFlags = this.actionFlags | flag;
    }

    /**
     * Looks only at the player, and returns false when there is no player or the player is in
     * death mode 1. Within 204800, the detection range is stats[4] << 12, doubled when the
     * creature is wounded: stats[4] = 10 gives 40960, or 81920 when hurt. A player that
     * isInRangeOf this creature is ignored while retargetTimer is 0, and pathTarget is cleared.
     * Otherwise the player becomes nearTarget and pathTarget, and retargetTimer restarts at 100.
     * nearTarget is cleared first, so a failed check leaves it null.
     */
    private boolean engageCheck() {
        this.nearTarget = null;
        int limit = 204800;
        Unit candidate;
        if ((candidate = GameScreen.player) == null) {
            return false;
        }
        if (candidate.role == 5 && candidate.mode == 1) {
            return false;
        }
        int distance;
        if ((distance = Collision.approxDistance(candidate.x - this.x, candidate.y - this.y)) < limit) {
            int found;
            if (candidate == null) {
                found = 0;
            } else {
                int[] pos = {candidate.x, candidate.y};
                int range = this.stats[4] << 12;
                // Wounded units notice from twice as far
                if (this.health < this.maxHealth) {
                    range <<= 1;
                }
                if (!Collision.isWithinDistance(this.x, this.y, pos[0], pos[1], range)) {
                    found = 0;
                } else if (ActorLogic.isInRangeOf(candidate, this) && retargetTimer == 0) {
                    this.pathTarget = null;
                    found = 0;
                } else {
                    this.pathTarget = candidate;
                    retargetTimer = 100;
                    found = 1;
                }
            }
            if (found != 0) {
                this.nearTarget = candidate;
            }
        }
        if (this.nearTarget != null) {
            return true;
        }
        return false;
    }

    /**
     * Never true for null or for a unit of matching type. Creatures must be active. A close, clear
     * line always allows the attack; otherwise it is refused when actionData[4] is 1 or the target
     * is beyond the reach in unitStats column 5. Other roles may attack any unit of non-matching
     * type.
     */
    private boolean canAttack(Unit other, boolean allowSelector) {
        boolean result;
        if (result = other != null && !ActorLogic.matchesType(other.role, role)) {
            switch (this.role) {
                case 6:
                    if (!Entity.isActive(this, 0, 0)) {
                        return false;
                    }
                    if (hasCloseLineOfSight(3993)) {
                        result = true;
                        break;
                    }
                    if (this.actionData != null && (this.actionData[4] == 1
                            || Collision.approxDistance(this.x - other.x, this.y - other.y) > getStatById(this.actionData, 5))) {
                        result = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Creature mode switch. The new mode is first logged in recentStates if it has not been seen.
     * The per-mode side effects run while mode still holds the old value; then mode is stored and
     * subState goes back to 0. Mode 2 faces an active target and stamps lastTick.
     */
    public final void changeState(int newMode) {
        this.previousState = this.mode;

        int i;
        for (i = 0; i < recentCount && recentStates[i] != newMode; i++) {
        }
        if (i == recentCount) {
            recentStates[recentCount++] = newMode;
        }

        switch (newMode) {
            case 1: {
                if (this.role == 6) {
                    ActorLogic.moveCreature(0, -1, this);
                }
                break;
            }

            case 2: {
                this.lastTick = GameScreen.frameCount;
                if (!ActorLogic.isActiveUnit(this.targetActor)) {
                    this.subState = 4;
                    if (this.role == 6) {
                        ActorLogic.moveCreature(15, -1, this);
                    }
                    break;
                }

                this.facing = (byte) GameScreen.directionBetween(this.targetActor.x, this.targetActor.y, this.x, this.y);

                if (this.role == 6) {
                    this.subState = 0;
                    this.lastTick = GameScreen.frameCount;
                }
                this.lastFrame = -1;
                break;
            }

            // Hurt: for attack mode 1, a fresh hit knocks the creature back by 1792. A repeat hit
            // while already in mode 3 knocks back again only if one of animations 25..29 is
            // playing. Other hits play track 8 instead.
            case 3: {
                if (this.attackMode == 1) {
                    if (this.previousState != 3) {
                        this.knockBack(1792);
                        ActorLogic.moveCreature(25, 1, this);
                        break;
                    }
                    if (this.isInAnim(25, 5)) {
                        this.knockBack(1792);
                        ActorLogic.moveCreature(25, 1, this);
                    }
                    break;
                }
                SceneLogic.playTrack(8, 1);
                ActorLogic.moveCreature(25, 1, this);
                break;
            }

            case 5:
                ActorLogic.moveCreature(0, -1, this);
                break;
            case 6:
                ActorLogic.moveCreature(0, 1, this);
                break;
            default:
                break;
        }

        this.mode = newMode;
        this.subState = 0;
    }

    /**
     * True when the active target is within 3993, on the same or a higher layer, and
     * GameScreen.isPathClear finds the straight line between them clear.
     */
    private boolean hasCloseLineOfSight(int range) {
        if (!ActorLogic.isActiveUnit(this.targetActor)) {
            return false;
        }
        Entity target = this.targetActor;
        int limit = 3993;
        if (target == null) {
            return false;
        }
        int tx = target.x;
        int ty = target.y;
        if (Collision.approxDistance(this.x - tx, this.y - ty) <= limit && this.layer <= target.layer) {
            return GameScreen.isPathClear((this.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.x)),
                    (this.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.y)),
                    (target.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(target.x)),
                    (target.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(target.y)), 17, null);
        }
        return false;
    }

    /**
     * Reads one level row into this unit according to role. It returns 1, or for role 8 the bit 1
     * << values[12] (values[12] = 3 gives 8). Coordinates in the row are whole values converted
     * with toFixed, keeping the sign. maxHealth is taken from health at the end, so every unit
     * starts at full health.
     */
    final int init(int[] values, int index) {
        int result = 1;
        this.flags = 0;
        switch (this.role) {
            case 0:
                layer = 1;
                renderMode = 1;
                renderLayer = 0;
                break;
            // Zone: values[4] stat entries are copied starting at values[5]; with a count of 0,
            // stats must already exist. mode comes from stats[4], and bit 0 of it makes the zone
            // solid. The box starts at (values[2], values[3]) and has size (stats[2], stats[3]);
            // for example, values[2] = 16 and stats[2] = 32 give left toFixed(16) and right
            // toFixed(48).
            case 4: {
                if (bounds == null) {
                    this.bounds = new int[4];
                }
                int count;
                if ((count = values[4]) > 0) {
                    this.stats = new int[17];
                    for (int i = 0; i < count; i++) {
                        this.stats[i] = values[i + 5];
                    }
                }
                layer = 0;
                this.mode = this.stats[4];
                this.solid = (this.mode & 1) != 0;
                this.bounds[0] = (values[2] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(values[2]));
                this.bounds[1] = (values[3] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(values[3]));
                this.bounds[2] = (values[2] + this.stats[2] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(values[2] + this.stats[2]));
                this.bounds[3] = (values[3] + this.stats[3] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(values[3] + this.stats[3]));
                this.stats[12] = -20;
                break;
            }
            case 5:
                if (bounds == null) {
                    this.bounds = new int[4];
                }
                this.renderMode = 0;
                this.renderLayer = 2;
                this.layer = 10 + values[7];
                this.passive = false;
                this.animId = values[6];
                this.animSub = -1;
                this.stats = new int[16];
                this.health = values[8];
                if (this == GameScreen.player) {
                    this.health *= 100;
                    this.health /= 100;
                }
                this.solid = true;
                this.stats[2] = 0;
                this.stats[5] = 0;
                this.stats[13] = 0;
                // Every role-5 init replaces GameScreen.player, while dummyTarget is created only
                // once.
                GameScreen.player = this;
                if (dummyTarget == null) {
                    dummyTarget = (Unit) Entity.newEntity(new int[]{0, -2, 0, 0, 0});
                }
                this.attributes |= 0x80000000;
                break;
            // Creature: facing is values[14] % 8, the creature is passive when values[8] <= 0 and
            // solid when values[10] is 1. stats[1] holds the action id, stats[2] the flag digits
            // and stats[4] the detection range used by engageCheck. Serials above 1000 get range
            // -1 and count toward GameScreen.escapes, and serial 1001 is remembered in
            // nearestTarget.
            case 6:
                if (bounds == null) {
                    this.bounds = new int[4];
                }
                this.flipped = values[6] == 1;
                this.facing = values[14] % 8;
                this.renderMode = 4;
                this.renderLayer = 2;
                this.layer = 10 + values[9];
                this.passive = values[8] <= 0;
                this.animId = values[7];
                this.animSub = -1;
                this.attributes = values[5];
                this.stats = new int[6];
                this.health = values[11];
                this.solid = values[10] == 1;
                this.stats[1] = values[12];
                this.stats[2] = values[13];
                this.stats[3] = 0;
                this.stats[4] = values[15];
                if (this.role == 6) {
                    applyFlags();
                    if (hasFlag(1)) {
                        this.attributes |= 0x40000000;
                    }
                }
                if (this.serial > 1000) {
                    if (this.serial == 1001) {
                        Unit.nearestTarget = index;
                    }
                    this.stats[4] = -1;
                    GameScreen.escapes++;
                }
                break;
            // stats[0] becomes the attributes, stats[1] the facing, and stats[2] the sprite frame
            // that paint draws. values[14] > 0 sets flag 67108864 from the start.
            case 8:
                if (bounds == null) {
                    this.bounds = new int[4];
                }
                this.renderMode = values[13];
                this.layer = 10 + values[11];
                this.passive = values[10] <= 0;
                this.animId = values[8];
                this.animSub = -1;
                this.health = 1000;
                this.solid = values[6] == 1;
                this.stats = new int[4];
                this.stats[0] = values[5];
                this.stats[1] = values[9];
                this.stats[2] = values[12];
                this.facing = this.stats[1];
                result = 1 << this.stats[2];
                this.attributes = this.stats[0];
                if (values[14] > 0) {
                    this.setFlag(67108864);
                }
                break;
            default:
                resetEntity();
                break;
        }

        this.maxHealth = this.health;
        return result;
    }

    /**
     * Second setup step, run after init. Roles 5, 6 and 8 take drawX and drawY from the size of
     * the first frame of animId, create the Renderer once, copy attributes into its flags and
     * start the looping animation.
     */
    final void setup() {
        switch (this.role) {
            case 0:
                updateBounds();
                return;
            case 4:
                this.drawX = this.stats[2];
                this.drawY = this.stats[3];
                this.updateBounds();
                break;
            case 5:
                this.drawX = getMap().getModuleWidth(getMap().frameOf(this.animId, 0));
                this.drawY = getMap().getModuleHeight(getMap().frameOf(this.animId, 0));
                if (this.animator == null) {
                    this.animator = new Renderer(getMap(), this.screenX, this.screenY);
                }
                this.animator.flags = this.attributes;
                this.playAnim(this.animId, this.animSub, true);
                // Player: slots are reset. With no saved equipment (savedEquipped == -1), slot 0
                // is granted with unitStats[0][4] ammo and id 0 is equipped. Shared HUD and action
                // state in GameScreen restarts, and the player faces direction 2, the +x vector,
                // after the start animation is set.
                ActorLogic.resetSlots();
                if (GameScreen.savedEquipped == -1) {
                    slotAmmo[0] = unitStats[0][4];
                    slotOwned[0] = true;
                    equipped = newStateArray(0);
                }
                GameScreen.stepCounter = 0;
                GameScreen.flagSet = false;
                cameraLocked = false;
                GameScreen.actionType = 0;
                GameScreen.pendingTarget = null;
                screenChanged = false;
                if (this.solid) {
                    ActorLogic.registerPlayer(this);
                }
                facing = 2;
                return;
            case 6:
                this.drawX = getMap().getModuleWidth(getMap().frameOf(animId, 0));
                this.drawY = getMap().getModuleHeight(getMap().frameOf(animId, 0));
                if (this.animator == null) {
                    this.animator = new Renderer(getMap(), this.screenX, this.screenY);
                }
                this.animator.flags = this.attributes;
                this.playAnim(this.animId, this.animSub, true);
                this.updateBounds(); // hit box at the start position (only moves refresh it later)
                // A non-solid creature waits for event 10 before finishTransform runs, and ready
                // stays false until then.
                if (!this.solid) {
                    this.ready = false;
                    return;
                }
                this.finishTransform();
                return;
            case 8:
                this.drawX = getMap().getModuleWidth(getMap().frameOf(this.animId, 0));
                this.drawY = getMap().getModuleHeight(getMap().frameOf(this.animId, 0));
                if (this.animator == null) {
                    this.animator = new Renderer(Entity.spriteBanks[this.renderMode], this.screenX, this.screenY);
                }
                this.animator.flags = this.attributes;
                this.playAnim(this.animId, this.animSub, true);
                this.updateBounds();
                return;
            default:
                break;
        }
    }

    final void update() {
        switch (this.role) {
            case 4: {
                // Type-2 zones do nothing here; the player's zone scan uses them. Other zones
                // centre a stats[2] by stats[3] box on entity stats[12] when it exists; for
                // example, stats[2] = 20 puts the box from followed.x - toFixed(10) to followed.x
                // + toFixed(10).
                if (this.stats[1] != 2) {
                    int trackX = 0;
                    int trackY = 0;
                    Entity followed;
                    if ((followed = (Unit) Entity.findEntity(this.stats[12])) != null) {
                        this.bounds[0] = followed.x
                                - (this.stats[2] >> 1 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(this.stats[2] >> 1));
                        this.bounds[1] = followed.y
                                - (this.stats[3] >> 1 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(this.stats[3] >> 1));
                        this.bounds[2] = followed.x
                                + (this.stats[2] >> 1 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(this.stats[2] >> 1));
                        this.bounds[3] = followed.y
                                + (this.stats[3] >> 1 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(this.stats[3] >> 1));
                        this.setPosition(followed.x - (this.stats[2] >> 1 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(this.stats[2] >> 1)),
                                followed.y - (this.stats[3] >> 1 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(this.stats[3] >> 1)));
                    }
                    // A type-14 zone stays inactive until killCount reaches stats[11] (default
                    // 3). It then becomes type 1 and the counter resets.
                    if (this.stats[1] == 14) {
                        int limit = 3;
                        if (this.stats[11] > 0) {
                            limit = this.stats[11];
                        }
                        if (killCount != limit) {
                            break;
                        }
                        this.stats[1] = 1;
                        killCount = 0;
                    }
                    // The tracked point is entity stats[5] when that is positive, otherwise the
                    // player. A missing entity leaves the point at (0, 0).
                    if (this.stats[5] > 0) {
                        Entity targetEnt;
                        if ((targetEnt = (Unit) Entity.findEntity(this.stats[5])) != null) {
                            trackX = targetEnt.x;
                            trackY = targetEnt.y;
                        }
                    } else {
                        trackX = GameScreen.player.x;
                        trackY = GameScreen.player.y;
                    }
                    // Outside the box, mode bit 4 is cleared, and the shared trackedD resets when
                    // this zone is the one in lastSerial. Inside, enterTrigger fires unless
                    // screenType is 1 or the tracked player is dead.
                    if (trackX < this.bounds[0]) {
                        this.mode &= ~4;
                        if (lastSerial == this.serial) {
                            trackedD = -1;
                        }
                        break;
                    }
                    if (trackX > this.bounds[2]) {
                        this.mode &= ~4;
                        if (lastSerial == this.serial) {
                            trackedD = -1;
                        }
                        break;
                    }
                    if (trackY < this.bounds[1]) {
                        this.mode &= ~4;
                        if (lastSerial == this.serial) {
                            trackedD = -1;
                        }
                        break;
                    }
                    if (trackY > this.bounds[3]) {
                        this.mode &= ~4;
                        if (lastSerial == this.serial) {
                            trackedD = -1;
                        }
                        break;
                    }
                    if (GameScreen.screenType != 1 && (this.stats[5] > 0 || GameScreen.player.health > 0)) {
                        ActorLogic.enterTrigger(this);
                    }
                }
                break;
            }

            case 5: {
                // While paused, the player only runs ActorLogic.handlePaused, and only when
                // attribute 536870912 is set.
                if (GameScreen.paused) {
                    if (hasAttribute(536870912)) {
                        ActorLogic.handlePaused(this);
                    }
                    break;
                }
                // Layer returns to 10 each frame. During mode 138 it sits one above partner, so
                // the player draws over it.
                if (this.layer != 10) {
                    this.layer = 10;
                }
                if (this.mode == 138 && this.partner != null) {
                    this.layer = this.partner.layer + 1;
                }
                // Per-frame resets. stats[1] = 1 allows free movement below, stats[4] will hold
                // the action queued by this frame's input (0 none, 2 move, 3 attack, 19 and 20
                // zone actions), and stats[2] is 1 only in modes 133 and 135.
                this.stats[1] = 1;
                this.stats[4] = 0;
                if (this.mode != 133 && this.mode != 135) {
                    this.stats[2] = 0;
                } else {
                    this.stats[2] = 1;
                }
                inputDone:
                {
                    // Input is read unless the player is dead (mode 1) or screenType is 15; in
                    // those cases the keys are cleared instead.
                    if (this.mode != 1 && GameScreen.screenType != 15) {
                        screenChanged = false;
                        // Action key: next to a zone, it queues action 19 and resets without
                        // dropping that action. A stale index that no longer points to a zone is
                        // cleared. Away from zones, a held weapon queues attack action 3.
                        if (Collision.isActionKeyDown(4)) {
                            if (adjacentIndex != -1) {
                                Entity zone = (Unit) Entity.entities[adjacentIndex];
                                boolean detect = false;
                                if (zone != null) {
                                    if (zone.role == 4) {
                                        this.stats[4] = 19;
                                        detect = true;
                                    } else {
                                        adjacentIndex = -1;
                                    }
                                    if (detect) {
                                        this.reset(false);
                                        MathUtil.resetKeys();
                                    }
                                }
                            } else if (equipped != null) {
                                this.stats[4] = 3;
                            }
                            ActorLogic.updateTarget(this);
                        } else if (Collision.isActionPressed(8)) {
                            if (GameScreen.screenType == 0) {
                                int slot = -1;
                                // Cycles weapons upward. Slots are scanned 2, 1, 0 and the lowest
                                // usable one wins, except that the scan stops at the current slot
                                // once a higher usable one was found. With all three usable,
                                // current slot 0 gives 1, 1 gives 2, and 2 wraps to 0; with no
                                // usable slot, -1 is passed.
                                for (int i = 2; i > -1; i--) {
                                    if (slotOwned[i] && slotAmmo[i] > 0) {
                                        if (i == GameScreen.lastSlot && slot != -1) {
                                            break;
                                        }
                                        slot = i;
                                    }
                                }
                                ActorLogic.selectActiveSlot(slot);
                            }
                            ActorLogic.applyFlags();
                            ActorLogic.updateTarget(this);
                        } else if (Collision.isActionPressed(9)) {
                            this.stats[4] = 23;
                            ActorLogic.chooseTarget(this);
                            ActorLogic.updateTarget(this);
                        } else if (Collision.isActionPressed(7)) {
                            // Carry key, ignored in mode 138. While carrying, and not in walking
                            // mode 129, it drops the carried member; otherwise it searches for one
                            // to pick up.
                            if (this.mode != 138) {
                                if (carrying) {
                                    if (this.mode != 129) {
                                        int slot;
                                        // Dropping: the member becomes active, rejoins the draw
                                        // list, takes the player's facing with the mirror bit for
                                        // facings 5..7, plays animation 89 plus the half-turn
                                        // offset, and is placed at the player's position. The
                                        // player then tries to step out of the dropped box and, on
                                        // failure, is moved by 2560 on both axes. Subtracting the
                                        // facing offset from animId recovers the base for
                                        // replaying the player's own art.
                                        if ((slot = GameScreen.partyIds[GameScreen.activeMember]) != -1) {
                                            carrying = false;
                                            Entity.entities[slot].passive = false;
                                            Entity.drawList[Entity.drawCount++] = (short) slot;
                                            GameScreen.activeMember = -1;
                                            int anim;
                                            if (this.facing < 5) {
                                                anim = 89 + this.facing;
                                                Entity.entities[slot].attributes &= ~1;
                                            } else {
                                                anim = 89 + (8 - this.facing);
                                                Entity.entities[slot].attributes |= 1;
                                            }
                                            Entity.entities[slot].facing = this.facing;
                                            Entity.entities[slot].playAnim(anim, -1, true);
                                            Entity.entities[slot].layer = 10;
                                            Entity.entities[slot].setPosition(this.x, this.y);
                                            int[] box = new int[4];
                                            ActorLogic.fillBoundingBox(this.facing, box, this.x, this.y, true);
                                            if (!ActorLogic.tryStepToward(GameScreen.player, box, Entity.entities[slot].facing)) {
                                                GameScreen.player.setPosition(this.x + 2560, this.y + 2560);
                                            }
                                            if (this.facing < 5) {
                                                this.animId -= this.facing;
                                            } else {
                                                this.animId -= 8 - this.facing;
                                            }
                                            this.playDirectionalAnim(this.animId, this.animSub, true);
                                            this.updateBounds();
                                            ActorLogic.fillBoundingBox(Entity.entities[slot].facing, Entity.entities[slot].bounds,
                                                    Entity.entities[slot].x, Entity.entities[slot].y, true);
                                        }
                                        ActorLogic.updateTarget(this);
                                    }
                                } else {
                                    // Pick-up search: the squared distance, with each axis shifted
                                    // right by 8, must be below 626, which is a radius of 25 in
                                    // those units. The nearest active member wins, and a later
                                    // slot wins a tie. The serial-1001 creature is the fallback,
                                    // but only when it is mirrored.
                                    nearestSlot = -1;
                                    int bestDist = 0;
                                    for (int i = 0; i < 3; i++) {
                                        int idx;
                                        if ((idx = GameScreen.partyIds[i]) != -1 && !Entity.entities[idx].passive) {
                                            int dx = this.x - Entity.entities[idx].x >> 8;
                                            int dy = this.y - Entity.entities[idx].y >> 8;
                                            int dist;
                                            if ((dist = dx * dx + dy * dy) < 626
                                                    && (bestDist <= 0 || Math.max(bestDist, dist) == bestDist)) {
                                                nearestSlot = i;
                                                bestDist = dist;
                                            }
                                        }
                                    }
                                    if (nearestSlot == -1 && nearestTarget != -1
                                            && Entity.entities[nearestTarget].mirrored) {
                                        int dx = this.x - Entity.entities[nearestTarget].x >> 8;
                                        int dy = this.y - Entity.entities[nearestTarget].y >> 8;
                                        int dist;
                                        if ((dist = dx * dx + dy * dy) < 626) {
                                            nearestSlot = nearestTarget;
                                        }
                                    }
                                    ActorLogic.applyPendingMove(this);
                                    ActorLogic.updateTarget(this);
                                }
                            }
                        } else {
                            // The direction scan runs only when not aggressive. best stays -1 when
                            // no direction is held, which then clears both stats[5] and lastDir.
                            if (!aggressive) {
                                byte best = -1;
                                byte index = 0;
                                while (index < scanOrder.length) {
                                    if (!Collision.isDirectionHeld(scanOrder[index])) {
                                        index++;
                                        continue;
                                    }

                                    best = (byte) scanOrder[index];
                                    // On a slope only the two slope directions are allowed
                                    if (this.stats[12] != 0) {
                                        if (best >= 1 && best <= 3) {
                                            best = 2;
                                        } else if (best >= 5 && best <= 7) {
                                            best = 6;
                                        } else {
                                            best = -1;
                                        }
                                    }

                                    if (carrying) {
                                        // Directions are folded so that 1 and 7 count as 0 and 3
                                        // and 5 count as 4, then cand is raised by 8 when it is
                                        // below the current facing. A turn by 0 or 4 just sets
                                        // facing; for example, facing 2 with best 6 gives a
                                        // difference of 4. Facing 0 with best 2 gives 2, a quarter
                                        // turn, which needs the room check.
                                        int cand = best;
                                        int curNorm = this.facing;
                                        if (curNorm == 1 || curNorm == 7) {
                                            curNorm = 0;
                                        } else if (curNorm == 3 || curNorm == 5) {
                                            curNorm = 4;
                                        }
                                        if (cand == 1 || cand == 7) {
                                            cand = 0;
                                        } else if (cand == 3 || cand == 5) {
                                            cand = 4;
                                        }
                                        if (cand < curNorm) {
                                            cand += 8;
                                        }
                                        // Turning sideways while carrying needs room for the rotated box
                                        if (cand - curNorm != 4 && cand != curNorm) {
                                            int[] box = new int[4];
                                            ActorLogic.fillBoundingBox(best, box, this.x, this.y, carrying);
                                            boolean noRoom;
                                            // For a turn to a vertical or diagonal direction, the
                                            // box's top and bottom cell rows are scanned across
                                            // its width. If both are clear, there is room. If one
                                            // is blocked, the row just beyond the clear edge is
                                            // tried, and if it is clear the player shifts 8 that
                                            // way. If both are blocked, there is no room.
                                            // Horizontal targets test the left and right columns
                                            // the same way.
                                            if (best != 2 && best != 6) {
                                                int x0 = (box[0] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[0])) / 8;
                                                int x1 = (box[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[2])) / 8 + 1;
                                                int y0 = (box[1] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[1])) / 8;
                                                int y1 = (box[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[3])) / 8;
                                                int firstEdge;
                                                for (firstEdge = x0; firstEdge < x1 && SceneLogic.isCellClear(GameScreen.cellMap, firstEdge, y0); firstEdge++) {
                                                }
                                                int secondEdge;
                                                for (secondEdge = x0; secondEdge < x1 && SceneLogic.isCellClear(GameScreen.cellMap, secondEdge, y1); secondEdge++) {
                                                }
                                                if (firstEdge == x1) {
                                                    if (secondEdge == x1) {
                                                        noRoom = false;
                                                    } else {
                                                        y0 -= 1;
                                                        int cell;
                                                        for (cell = x0; cell < x1 && SceneLogic.isCellClear(GameScreen.cellMap, cell, y0); cell++) {
                                                        }
                                                        if (cell == x1) {
                                                            box[1] -= 8;
                                                            this.setPosition(this.x, this.y - MathUtil.toFixed(8));
                                                            noRoom = false;
                                                        } else {
                                                            noRoom = true;
                                                        }
                                                    }
                                                } else if (secondEdge == x1) {
                                                    y1 += 1;
                                                    int cell;
                                                    for (cell = x0; cell < x1 && SceneLogic.isCellClear(GameScreen.cellMap, cell, y1); cell++) {
                                                    }
                                                    if (cell == x1) {
                                                        box[3] += 8;
                                                        this.setPosition(this.x, this.y + MathUtil.toFixed(8));
                                                        noRoom = false;
                                                    } else {
                                                        noRoom = true;
                                                    }
                                                } else {
                                                    noRoom = true;
                                                }
                                            } else {
                                                int x0 = (box[0] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[0])) / 8;
                                                int x1 = (box[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[2])) / 8;
                                                int y0 = (box[1] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[1])) / 8;
                                                int y1 = (box[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[3])) / 8 + 1;
                                                int firstEdge;
                                                for (firstEdge = y0; firstEdge < y1 && SceneLogic.isCellClear(GameScreen.cellMap, x0, firstEdge); firstEdge++) {
                                                }
                                                int secondEdge;
                                                for (secondEdge = y0; secondEdge < y1 && SceneLogic.isCellClear(GameScreen.cellMap, x1, secondEdge); secondEdge++) {
                                                }
                                                if (firstEdge == y1) {
                                                    if (secondEdge == y1) {
                                                        noRoom = false;
                                                    } else {
                                                        x0 -= 1;
                                                        int cell;
                                                        for (cell = y0; cell < y1 && SceneLogic.isCellClear(GameScreen.cellMap, x0, cell); cell++) {
                                                        }
                                                        if (cell == y1) {
                                                            box[0] -= 8;
                                                            this.setPosition(this.x - MathUtil.toFixed(8), this.y);
                                                            noRoom = false;
                                                        } else {
                                                            noRoom = true;
                                                        }
                                                    }
                                                } else if (secondEdge == y1) {
                                                    x1 += 1;
                                                    int cell;
                                                    for (cell = y0; cell < y1 && SceneLogic.isCellClear(GameScreen.cellMap, x1, cell); cell++) {
                                                    }
                                                    if (cell == y1) {
                                                        box[2] += 8;
                                                        this.setPosition(this.x + MathUtil.toFixed(8), this.y);
                                                        noRoom = false;
                                                    } else {
                                                        noRoom = true;
                                                    }
                                                } else {
                                                    noRoom = true;
                                                }
                                            }
                                            // Without room, the direction falls back to lastDir;
                                            // with room, the rotated box becomes the bounds.
                                            // facing is not changed here, so the settle step sets
                                            // it from stats[5].
                                            if (noRoom) {
                                                best = (byte) lastDir;
                                            } else {
                                                System.arraycopy(box, 0, this.bounds, 0, 4);
                                            }
                                        } else {
                                            this.facing = best;
                                        }
                                    }
                                    break;
                                }
                                // stats[5] keeps the wanted direction, and action 2 queues a move;
                                // the settle step below turns it into mode 129 or 135.
                                this.stats[5] = best;
                                if (best >= 0) {
                                    this.stats[4] = 2;
                                }
                                lastDir = best;
                            }
                            ActorLogic.updateTarget(this);
                        }

                        // A pending hit, or health at 0, takes over this frame. Death enters mode
                        // 1. Otherwise the hurt mode starts unless the player is already hurt, the
                        // hit was a mode-1 hit with under 200 damage taken, or stats[7] is
                        // non-zero. Breaking out of inputDone also skips the mode step and the
                        // settle step for this frame.
                        if (this.health <= 0) {
                            this.hit = true;
                        }
                        boolean proceed;
                        if (this.hit) {
                            State.current = 10;
                            this.hit = false;
                            if (this.health <= 0) {
                                GameScreen.pendingIndex = -1;
                                this.setState(1);
                            } else if (this.mode != 131 && (this.attackMode != 1 || this.stats[13] >= 200)
                                    && this.stats[7] == 0) {
                                this.setState(131);
                            }
                            proceed = false;
                        } else {
                            proceed = true;
                        }
                        if (!proceed) {
                            break inputDone;
                        }
                        // After 18 frames counted in stats[8], the weapon gets accumulateWait. A
                        // weapon that is neither finished nor able to act then tries
                        // tryReload(equipped, 5), and on success the count is flagged for redraw.
                        if (equipped != null && this.stats[8] >= 18) {
                            ActorLogic.accumulateWait(equipped);
                            this.stats[8] = 0;
                        }
                        if (equipped != null && !ActorLogic.isFinished(equipped) && !ActorLogic.canAct(equipped)
                                && ActorLogic.tryReload(equipped, 5)) {
                            GameScreen.countRefresh = true;
                        }
                    } else {
                        MathUtil.resetKeys();
                    }

                    // settle decides whether the queued action is applied after the mode step.
                    // Modes 1, 138 and 139 turn it off, and modes 135/136 turn it off when they
                    // fall back to walking.
                    int settle = 1;
                    switch (this.mode) {
                        case 1:
                            // Death: once the animation and any playing track end, selection and
                            // keys are cleared, and question 47 is shown when GameScreen.endState
                            // is 0.
                            if (this.animator.isDone() && !SceneLogic.isPlaying()) {
                                selected = null;
                                MathUtil.resetKeys();
                                if (GameScreen.endState == 0) {
                                    Collision.showQuestion(47, 1, false);
                                }
                            }
                            settle = 0;
                            break;
                        case 128:
                            // Counts idle frames toward the 18-frame weapon check.
                            this.stats[8]++;
                            break;
                        case 129: {
                            // Walking continues only while a move is queued each frame; stats[6]
                            // counts frames since the facing last changed. blockedThisFrame still
                            // holds the previous frame's result here, because movement runs later
                            // in update. So after more than one walking frame, a blocked step
                            // beside an object starts a push.
                            this.stats[6]++;
                            if (this.stats[4] != 2) {
                                this.reset(true);
                                break;
                            }
                            this.stats[4] = 0;
                            this.setSpeed(walkSpeed);
                            if (this.stats[5] != this.facing) {
                                this.facing = this.stats[5];
                                this.stats[6] = 0;
                            }
                            int anim = -1;
                            int dirCode = 5;
                            this.playDirectionalAnim(dirCode, anim, false);
                            if (blockedThisFrame && this.stats[6] > 1 && ActorLogic.detectAdjacentObject(this) && !carrying) {
                                this.setState(133);
                            }
                            break;
                        }
                        // While the swing plays, the queued action is cleared. At its end, reset
                        // runs and the action becomes 3 if attack was queued this frame, so
                        // holding attack repeats; otherwise it becomes 24.
                        case 130: {
                            if (this.isAnimDone()) {
                                int pending = this.stats[4];
                                this.reset(true);
                                this.stats[4] = pending == 3 ? 3 : 24;
                                break;
                            }
                            this.stats[4] = 0;
                            Unit other = this.target;
                            if (other == null) {
                                other = dummyTarget;
                            }
                            int id = equipped[0];
                            // Damage is (column 2 * 10 + upgrade) / 10. Example: 75 with upgrade 5
                            // gives (750 + 5) / 10 = 75, and 20 with upgrade 15 gives 21.
                            int dmg = (unitStats[id][2] * 10 + GameScreen.upgrades[equipped[0]]) / 10;
                            int critical = 0;
                            // One shot is fired per new frame that has a box and ammo to spend,
                            // and the slot's ammo is synced from equipped[2].
                            if (this.isNewHitFrame() && ActorLogic.useAmmo(equipped)) {
                                GameScreen.countRefresh = true;
                                if (!SceneLogic.isPlaying()) {
                                    SceneLogic.playTrack(18, 1);
                                }
                                slotAmmo[equipped[0]] = equipped[2];
                                if (other.role == 6) {
                                    ActorLogic.selectTarget(this);
                                    int prev = successPercent;
                                    // Success rises by 20% when stats[2] is 1 and is clamped to
                                    // 0..100. The facing test below then removes 5, 10 or 20%.
                                    // Example: dmg 75 at 80% scales to 6000; from behind 5700
                                    // gives 57, from the side 5400 gives 54, and from the front
                                    // 4800 gives 48.
                                    successPercent = prev * (this.stats[2] == 1 ? 120 : 100) / 100;
                                    if ((successPercent = successPercent * 100 / 100) < 0) {
                                        successPercent = 0;
                                    } else if (successPercent > 100) {
                                        successPercent = 100;
                                    }
                                    int scaled = dmg * successPercent;
                                    int reduced;
                                    // Damage falls off less from behind than from the front
                                    if (Math.abs(this.facing - other.facing) > 1 && Math.abs(this.facing - other.facing) != 7) {
                                        if (Math.abs((other.facing + 4) % 8 - this.facing) > 1
                                                && Math.abs((other.facing + 4) % 8 - this.facing) != 7) {
                                            reduced = scaled - scaled * 10 / 100;
                                        } else {
                                            reduced = scaled - scaled * 20 / 100;
                                        }
                                    } else {
                                        reduced = scaled - scaled * 5 / 100;
                                    }
                                    if ((dmg = reduced / 100) < 0) {
                                        dmg = 0;
                                    }
                                    // A roll of 0..100 at or above 100 - (20 + upgrade) / 10 is a
                                    // critical for 99999 with attack mode 2; with upgrade 0 the
                                    // roll must be 98 or more. Otherwise a roll above the success
                                    // percent, or zero damage, misses.
                                    int roll = MathUtil.randomRange(0, 100);
                                    if (roll >= 100 - (20 + GameScreen.upgrades[equipped[0]]) / 10) {
                                        dmg = 99999;
                                        successPercent = 100;
                                        critical = 1;
                                    } else if (roll > successPercent || dmg == 0) {
                                        dmg = 0;
                                    }
                                } else if (other.role == 0) {
                                    dmg = 0;
                                    if (equipped[0] != 0) {
                                        this.performAttack(other, -1);
                                    }
                                }
                                // Creatures already in dying mode 4 take no more hits.
                                if (dmg > 0 && (other.role != 6 || other.mode != 4)) {
                                    other.receiveHit(this, dmg, critical != 0 ? 2 : 1);
                                }
                            }
                            break;
                        }
                        case 131:
                            // Hurt: stats[11] is set to 5 when it is zero while the animation
                            // plays, and is cleared with a reset when the animation ends. The
                            // queued action is 24 meanwhile.
                            this.stats[4] = 24;
                            if (this.stats[11] == 0) {
                                this.stats[11] = 5;
                            }
                            if (this.animator.isDone()) {
                                this.stats[11] = 0;
                                this.reset(true);
                            }
                            break;
                        case 133:
                        case 134: {
                            this.stats[8]++;
                            // Push stance: a move first tries tryJumpOver, which leads to mode
                            // 138. Otherwise, a move across the push axis keeps action 2, which
                            // the settle step turns into mode 135. A move in any other direction
                            // than the push leaves through walking mode 129, and pushing straight
                            // into the object stands still.
                            if (this.stats[4] == 2) {
                                this.facing = this.stats[5];
                                if (ActorLogic.tryJumpOver(this)) {
                                    this.setState(138);
                                } else {
                                    int pushDir = this.stats[9];
                                    int moveDir = this.stats[5];
                                    int sideways = 0;
                                    switch (pushDir) {
                                        case 0:
                                        case 4:
                                            sideways = moveDir != 2 && moveDir != 6 ? 0 : 1;
                                            break;
                                        case 2:
                                        case 6:
                                            sideways = moveDir != 0 && moveDir != 4 ? 0 : 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (sideways != 0) {
                                        this.stats[4] = 2;
                                    } else if (this.stats[9] != this.stats[5]) {
                                        this.setState(129);
                                    } else {
                                        this.stats[4] = 0;
                                    }
                                }
                            }
                            settle = 1;
                            break;
                        }
                        case 135:
                        case 136: {
                            this.stats[6]++;
                            int keep;
                            // Slide mode: a queued move may jump. Otherwise the slide goes on only
                            // while the current tile matches mask 64; if it does not, the player
                            // drops to walking mode 129 with no queued action. With no move input,
                            // the player resets.
                            if (this.stats[4] == 2) {
                                this.facing = this.stats[5];
                                if (ActorLogic.tryJumpOver(this)) {
                                    this.setState(138);
                                    keep = 1;
                                } else {
                                    int tileX = (this.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.x)) / 8;
                                    int tileY = (this.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.y)) / 8;
                                    this.mode = -1;
                                    if (GameScreen.tileTypeInMask(tileX, tileY, 64)) {
                                        this.mode = 135;
                                    }
                                    if (this.mode == -1) {
                                        this.stats[4] = 0;
                                        this.mode = 129;
                                        this.clearTarget();
                                        keep = 0;
                                    } else {
                                        this.playHalfDirectionalAnim(5, -1);
                                        this.setSpeed(runSpeed);
                                        keep = 1;
                                    }
                                }
                            } else {
                                this.reset(true);
                                keep = 1;
                            }
                            settle = keep;
                            break;
                        }
                        case 138: {
                            this.stats[4] = 0;
                            // At the destination in stats[14]/[15], the end of any of animations
                            // 61..63 starts 65 and lifts the layer above partner. The end of
                            // 65..67 re-enables free movement, goes idle, and resolves overlaps
                            // and pending moves. Until the destination is reached, each axis steps
                            // by its offset, or snaps to the target when a step would reach or
                            // pass it: x 1000 with offset 300 snaps to a target of 1500, but moves
                            // to 1300 for a target of 2000.
                            if (this.x == this.stats[14] && this.y == this.stats[15]) {
                                if (this.isInAnim(61, 3) && this.isAnimDone()) {
                                    this.playHalfDirectionalAnim(65, 1);
                                    this.layer = this.partner.layer + 1;
                                } else if (this.isInAnim(65, 3) && this.isAnimDone()) {
                                    this.stats[1] = 1;
                                    this.returnToIdle();
                                    ActorLogic.findOverlappingMember(this);
                                    ActorLogic.applyPendingMove(this);
                                }
                            } else {
                                if (this.offsetX != 0 && Math.abs(this.offsetX) < Math.abs(this.x + this.offsetX - this.stats[14])) {
                                    this.setX(this.x + this.offsetX);
                                } else {
                                    this.setX(this.stats[14]);
                                }
                                if (this.offsetY != 0 && Math.abs(this.offsetY) < Math.abs(this.y + this.offsetY - this.stats[15])) {
                                    this.setY(this.y + this.offsetY);
                                } else {
                                    this.setY(this.stats[15]);
                                }
                            }
                            settle = 0;
                            break;
                        }
                        case 139:
                            // Second attack kind: action 24 stays queued until the animation ends
                            // and reset runs.
                            if (this.animator.isDone()) {
                                this.reset(true);
                            } else {
                                this.stats[4] = 24;
                            }
                            settle = 0;
                            break;
                        default:
                            break;
                    }

                    // Applies the queued action when settle is on and either the animation has
                    // finished or the mode is not 130, 132 or 138. So swings and the mode-138 path
                    // must end before a new action starts.
                    if (settle != 0 && (this.animator.isDone()
                            || (this.mode != 132 && this.mode != 138 && this.mode != 130))) {
                        // Move: from push or slide modes the player goes into sliding mode 135;
                        // from anything else, into walking mode 129 with the target cleared.
                        // stats[6] keeps counting while the facing is unchanged.
                        if (this.stats[4] == 2) {
                            if (this.facing == this.stats[5]) {
                                this.stats[6]++;
                            }
                            if (this.mode != 133 && this.mode != 134 && this.mode != 135 && this.mode != 136) {
                                this.facing = this.stats[5];
                                this.mode = 129;
                                this.target = null;
                                this.playDirectional(5, -1);
                            } else {
                                this.facing = this.stats[5];
                                this.mode = 135;
                                this.playHalfDirectionalAnim(5, -1);
                            }
                        } else if (this.stats[4] == 3) {
                            // Attack: the player faces the target, if there is one. A weapon whose
                            // column 0 is 1 starts mode 139 unless the player is carrying or the
                            // weapon is finished. A weapon with column 0 of 0 works while carrying
                            // only if it is id 1; otherwise it switches to slot 1 if owned, else
                            // slot 0. A finished weapon switches to slot 1 if owned, a done one
                            // waits, and one that can act swings with mode 130.
                            this.stats[8] = 0;
                            if (this.target != null) {
                                this.facing = this.getDirectionTo(this.target.x, this.target.y, true);
                            }
                            if (getStat(equipped[0], 0) == 1 && !carrying) {
                                if (!ActorLogic.isFinished(equipped) && this.mode != 139) {
                                    this.setState(139);
                                }
                            } else if (getStat(equipped[0], 0) == 0) {
                                if (carrying) {
                                    if (equipped[0] == 1) {
                                        if (!ActorLogic.isFinished(equipped)) {
                                            if (ActorLogic.isDone(equipped)) {
                                                ActorLogic.accumulateWait(equipped);
                                            } else if (this.mode != 130 && ActorLogic.canAct(equipped)) {
                                                this.setState(130);
                                            }
                                        }
                                    } else if (slotOwned[1]) {
                                        ActorLogic.selectActiveSlot(1);
                                    } else {
                                        ActorLogic.selectActiveSlot(0);
                                    }
                                } else if (ActorLogic.isFinished(equipped)) {
                                    if (slotOwned[1]) {
                                        ActorLogic.selectActiveSlot(1);
                                    }
                                } else if (ActorLogic.isDone(equipped)) {
                                    ActorLogic.accumulateWait(equipped);
                                } else if (this.mode != 130 && ActorLogic.canAct(equipped)) {
                                    this.setState(130);
                                }
                            }
                        } else if (this.stats[4] == 19) {
                            // Zone action: hudOffset pulses the cursor bars. With the timing bar
                            // active and the cursor outside the window, the attempt plays
                            // directional base 24; otherwise the adjacent zone triggers.
                            hudOffset = 2;
                            if (aggressive && !inTarget) {
                                this.playDirectional(24, 1);
                            } else {
                                ActorLogic.enterTrigger((Unit) Entity.entities[adjacentIndex]);
                            }
                        } else if (this.stats[4] == 20) {
                            ((Unit) Entity.entities[adjacentIndex]).hit = true;
                        }
                        this.stats[4] = 0;
                    }
                }

                // Crosshair spread update, run only while screenChanged is set and the player has
                // a target. bounceOffset rises by smallStep per frame in mode 130 and falls by
                // half that otherwise, clamped to 0..maxSpeed. currentHeight moves toward
                // targetHeight by shortStep and snaps when it would pass it.
                if (screenChanged && (GameScreen.player != null && GameScreen.player.target != null)) {
                    if (GameScreen.player.mode == 130) {
                        bounceOffset += smallStep;
                    } else {
                        bounceOffset -= smallStep >> 1;
                    }
                    int clamped;
                    if (bounceOffset > maxSpeed) {
                        clamped = maxSpeed;
                        bounceOffset = clamped;
                    } else if (bounceOffset < 0) {
                        clamped = 0;
                        bounceOffset = clamped;
                    } else {
                        clamped = bounceOffset;
                    }
                    bounceOffset = clamped;
                    if (currentHeight != targetHeight) {
                        int step = targetHeight - currentHeight < 0 ? -1 : 1;
                        currentHeight += step * shortStep;
                        if (step > 0 && currentHeight >= targetHeight || step < 0 && currentHeight <= targetHeight) {
                            currentHeight = targetHeight;
                        }
                    }
                }

                // Movement applies outside mode 138, and only when there is an offset; a zero
                // offset clears blockedThisFrame.
                boolean freeMove = this.stats[1] == 1;
                if (this.mode != 138) {
                    if (this.offsetX == 0 && this.offsetY == 0) {
                        blockedThisFrame = false;
                    } else {
                        int[] box = this.bounds;
                        if (freeMove) {
                            int startX = this.offsetX;
                            int startY = this.offsetY;
                            // Follow the slope the unit is standing on
                            if (this.stats[12] == 1) {
                                // On slope 1 or 2, a horizontal step gets the y of the matching
                                // diagonal vector scaled by moveSpeed, so the unit rises or
                                // descends with the slope.
                                if (this.offsetX > 0) {
                                    this.offsetY = directionVectors[1][1] * this.moveSpeed / 256;
                                } else if (this.offsetX < 0) {
                                    this.offsetY = directionVectors[5][1] * this.moveSpeed / 256;
                                }
                            } else if (this.stats[12] == 2) {
                                if (this.offsetX > 0) {
                                    this.offsetY = directionVectors[3][1] * this.moveSpeed / 256;
                                } else if (this.offsetX < 0) {
                                    this.offsetY = directionVectors[7][1] * this.moveSpeed / 256;
                                }
                            }
                            boolean blocked = true;
                            int attempt = 0;
                            // Try the full step, then half of it, then each axis on its own
                            while (blocked && attempt < 4) {
                                if (attempt == 1) {
                                    this.offsetX = startX >> 1;
                                    this.offsetY = startY >> 1;
                                } else if (attempt == 2) {
                                    this.offsetX = 0;
                                    this.offsetY = startY;
                                } else if (attempt == 3) {
                                    this.offsetX = startX;
                                    this.offsetY = 0;
                                }
                                // Attempts that reduce to no movement are skipped. Example: startX
                                // 512 and startY 0 try (512, 0) and (256, 0), skip (0, 0), then
                                // try (512, 0).
                                if (this.offsetX == 0 && this.offsetY == 0) {
                                    attempt++;
                                    continue;
                                }
                                Entity.tempBox[0] = box[0] + this.offsetX;
                                Entity.tempBox[1] = box[1] + this.offsetY;
                                Entity.tempBox[2] = box[2] + this.offsetX;
                                Entity.tempBox[3] = box[3] + this.offsetY;
                                int[] next = Entity.tempBox;
                                boolean hitWall;
                                check:
                                {
                                    // The trial box must stay inside the map: left and top above
                                    // 0, and right below mapWidth << 3 and bottom below mapHeight
                                    // << 3 after fromFixed. Any non-clear cell the box covers
                                    // blocks the step.
                                    if (next[0] <= 0) {
                                        hitWall = true;
                                    } else if (next[1] <= 0) {
                                        hitWall = true;
                                    } else if ((next[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(next[2])) >= GameScreen.mapWidth << 3) {
                                        hitWall = true;
                                    } else if ((next[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(next[3])) < GameScreen.mapHeight << 3) {
                                        int oldLeft = (box[0] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[0])) / 8;
                                        int oldTop = (box[1] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[1])) / 8;
                                        int oldRight = (box[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[2])) / 8;
                                        int oldBottom = (box[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[3])) / 8;
                                        int newLeft = (next[0] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(next[0])) / 8;
                                        int newTop = (next[1] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(next[1])) / 8;
                                        int newRight = (next[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(next[2])) / 8;
                                        int newBottom = (next[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(next[3])) / 8;
                                        for (int row = newTop; row <= newBottom; row++) {
                                            for (int col = newLeft; col <= newRight; col++) {
                                                if (!SceneLogic.isCellClear(GameScreen.cellMap, col, row)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                            }
                                        }
                                        // Slope rules along the leading edge. Leaving a slope tile
                                        // onto a different slope tile, or onto tile 31, blocks. So
                                        // does going from tile 22 onto a slope when moving
                                        // sideways, or from tiles 21 and 19 onto a slope when
                                        // moving vertically. A horizontal step sets stats[12] from
                                        // the last tile checked on the leading column.
                                        byte newTile = -1;
                                        if (this.offsetX > 0) {
                                            for (int i = 0; i < newBottom - newTop + 1; i++) {
                                                byte oldTile = Collision.tileCode(oldRight, i + oldTop);
                                                newTile = Collision.tileCode(newRight, i + newTop);
                                                if (ActorLogic.isSlopeTile(oldTile) && oldTile != newTile
                                                        && (ActorLogic.isSlopeTile(newTile) || newTile == 31)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                                if (oldTile == 22 && ActorLogic.isSlopeTile(newTile)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                            }
                                            this.stats[12] = ActorLogic.toGroupIndex(newTile);
                                        } else if (this.offsetX < 0) {
                                            for (int i = 0; i < newBottom - newTop + 1; i++) {
                                                byte oldTile = Collision.tileCode(oldLeft, i + oldTop);
                                                newTile = Collision.tileCode(newLeft, i + newTop);
                                                if (ActorLogic.isSlopeTile(oldTile) && oldTile != newTile
                                                        && (ActorLogic.isSlopeTile(newTile) || newTile == 31)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                                if (oldTile == 22 && ActorLogic.isSlopeTile(newTile)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                            }
                                            this.stats[12] = ActorLogic.toGroupIndex(newTile);
                                        }
                                        if (this.offsetY > 0) {
                                            for (int i = 0; i < newRight - newLeft + 1; i++) {
                                                byte oldTile = Collision.tileCode(i + oldLeft, oldBottom);
                                                byte nextTile = Collision.tileCode(i + newLeft, newBottom);
                                                if (ActorLogic.isSlopeTile(oldTile) && oldTile != nextTile
                                                        && (ActorLogic.isSlopeTile(nextTile) || nextTile == 31)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                                if ((oldTile == 21 || oldTile == 19) && ActorLogic.isSlopeTile(nextTile)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                            }
                                        } else if (this.offsetY < 0) {
                                            for (int i = 0; i < newRight - newLeft + 1; i++) {
                                                byte oldTile = Collision.tileCode(i + oldLeft, oldTop);
                                                byte nextTile = Collision.tileCode(i + newLeft, newTop);
                                                if (ActorLogic.isSlopeTile(oldTile) && oldTile != nextTile
                                                        && (ActorLogic.isSlopeTile(nextTile) || nextTile == 31)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                                if ((oldTile == 21 || oldTile == 19) && ActorLogic.isSlopeTile(nextTile)) {
                                                    hitWall = true;
                                                    break check;
                                                }
                                            }
                                        }
                                        hitWall = false;
                                    } else {
                                        hitWall = true;
                                    }
                                }
                                blocked = hitWall;
                                attempt++;
                            }
                            if (attempt == 3 && blocked) {
                                this.offsetX = 0;
                                this.offsetY = 0;
                            }
                            // blockedThisFrame is true when the unit was blocked, not when it moved.
                            // The push check in mode 129 depends on this meaning.
                            blockedThisFrame = blocked;
                            // When every attempt was blocked, scanLineTiles is given the original
                            // step for each axis, and the offsets are cleared around those calls.
                            if (blocked) {
                                ActorLogic.scanLineTiles(box, false, startX);
                                this.offsetY = 0;
                                ActorLogic.scanLineTiles(box, true, startY);
                                this.offsetX = 0;
                                if (this.offsetX != 0 && this.offsetY != 0) {
                                    this.offsetX = 0;
                                    this.offsetY = 0;
                                }
                            }
                            // Stop when the step would run into a free carried object
                            boolean collides = false;
                            int nearest = Integer.MAX_VALUE;
                            // Swept test against each active party member. For each axis, the
                            // entry and exit times of the moving box are narrowed from
                            // toFixed16(0) to toFixed16(1), with a 256 pad in the direction of
                            // motion. An axis with no motion needs the boxes to already overlap on
                            // it. The first member hit at a non-negative time stops the player
                            // through resetMotion.
                            for (int slot = 0; slot < 3; slot++) {
                                Entity other;
                                if (GameScreen.partyIds[slot] == -1
                                        || (other = Entity.entities[GameScreen.partyIds[slot]]).passive) {
                                    continue;
                                }
                                int[] otherBox = other.bounds;
                                int[] ownBox = this.bounds;
                                int[] velocity = GameScreen.makeVector(this.offsetX, this.offsetY);
                                long enter = Collision.toFixed16(0);
                                long exit = Collision.toFixed16(1);
                                int time;
                                sweep:
                                {
                                    if (velocity[0] == 0) {
                                        if (otherBox[0] >= ownBox[2] || otherBox[2] <= ownBox[0]) {
                                            time = -1;
                                            break sweep;
                                        }
                                    } else {
                                        long t0 = ((long) (otherBox[0] - (velocity[0] > 0 ? 256 : -256) - ownBox[2]) << 16)
                                                / velocity[0];
                                        long t1 = ((long) (otherBox[2] - (velocity[0] > 0 ? 256 : -256) - ownBox[0]) << 16)
                                                / velocity[0];
                                        if (t0 > t1) {
                                            long swap = t0;
                                            t0 = t1;
                                            t1 = swap;
                                        }
                                        if (t0 > enter) {
                                            enter = t0;
                                        }
                                        if (t1 < exit) {
                                            exit = t1;
                                        }
                                        if (enter > exit) {
                                            time = -1;
                                            break sweep;
                                        }
                                    }
                                    if (velocity[1] == 0) {
                                        if (otherBox[1] >= ownBox[3] || otherBox[3] <= ownBox[1]) {
                                            time = -1;
                                        } else {
                                            time = (int) (enter >> 8);
                                        }
                                    } else {
                                        long t0 = ((long) (otherBox[1] - (velocity[1] > 0 ? 256 : -256) - ownBox[3]) << 16)
                                                / velocity[1];
                                        long t1 = ((long) (otherBox[3] - (velocity[1] > 0 ? 256 : -256) - ownBox[1]) << 16)
                                                / velocity[1];
                                        if (t0 > t1) {
                                            long swap = t0;
                                            t0 = t1;
                                            t1 = swap;
                                        }
                                        if (t0 > enter) {
                                            enter = t0;
                                        }
                                        if (t1 < exit) {
                                            exit = t1;
                                        }
                                        if (enter > exit) {
                                            time = -1;
                                        } else {
                                            time = (int) (enter >> 8);
                                        }
                                    }
                                }
                                if (time < 0 || time >= nearest) {
                                    continue;
                                }
                                collides = true;
                                break;
                            }
                            if (collides && (this != GameScreen.player || this.mode != 138)) {
                                this.resetMotion();
                            }
                            // The player may not leave the camera view
                            if (this.role == 5) {
                                // The player's position must stay strictly between camera.x and
                                // camera.x + toFixed(128), and between camera.y and camera.y +
                                // toFixed(160). An axis that would leave that range loses its
                                // offset.
                                if (this.x + this.offsetX <= GameScreen.camera.x
                                        || this.x + this.offsetX >= GameScreen.camera.x + MathUtil.toFixed(128)) {
                                    this.offsetX = 0;
                                }
                                if (!(this.y + this.offsetY > GameScreen.camera.y
                                        && this.y + this.offsetY < GameScreen.camera.y + MathUtil.toFixed(160))) {
                                    this.offsetY = 0;
                                }
                            }
                        }
                        this.setX(this.x + this.offsetX);
                        this.setY(this.y + this.offsetY);
                    }
                }

                // Finds the first active type-2 zone that contains the player and records it in
                // adjacentIndex, which stays -1 otherwise.
                adjacentIndex = -1;
                for (int i = 0; i < Entity.activeCount; i++) {
                    Entity zone;
                    if (!Entity.isValid(Entity.entities[Entity.activeIndices[i]])
                            || (zone = (Unit) Entity.entities[Entity.activeIndices[i]]).role != 4 || zone.stats[1] != 2
                            || !Collision.inBounds(this.x, this.y, zone.bounds)) {
                        continue;
                    }
                    adjacentIndex = Entity.activeIndices[i];
                    if (zone.stats[1] == 2) {
                        enemyNearby = true;
                    }
                    // Inside a zone whose stats[8] is above 2, a solid zone switches on the timing
                    // bar, with markPos set to 2 plus twice frameCount % 7, which is 2..14. Every
                    // 60th frame spent there raises alarm and triggers the zone.
                    if (zone.stats[8] > 2) {
                        if (!aggressive && zone.solid) {
                            aggressive = true;
                            markPos = (short) (2 + (GameScreen.frameCount % 7 << 1));
                            cursorPos = -1;
                        }
                        if (++alarmCounter % 60 == 0) {
                            alarm = true;
                            ActorLogic.enterTrigger((Unit) Entity.entities[adjacentIndex]);
                        }
                    } else {
                        alarmCounter = 0;
                    }
                    break;
                }
                // stats[7] counts down to 0 each frame, and the hurt check waits until it reaches
                // 0.
                this.stats[7] = this.stats[7] > 0 ? this.stats[7] - 1 : 0;
                // Slow regeneration
                if (this.health < this.maxHealth && this.health > 0 && this.mode != 131 && GameScreen.frameCount % 8 == 1) {
                    this.health++;
                    if (this.health > this.maxHealth) {
                        this.health = this.maxHealth;
                    }
                }
                break;
            }

            case 6:
                if (GameScreen.paused) {
                    if (hasAttribute(536870912)) {
                        ActorLogic.handlePaused(this);
                    }
                    break;
                }
                // Passive creatures skip AI entirely, including contact damage and pending hits;
                // event 20 makes them active.
                if (!this.passive) {
                    this.updateTargetAndAi();
                }
                break;

            case 8: {
                // Role-8 objects: in modes 0 and 1, a hit restores full health and calls
                // setFlags(1); otherwise setFlags(0) runs once the animation ends. Mode 2 calls
                // setFlags(3) at the end of its animation.
                switch (this.mode) {
                    case 0:
                    case 1:
                        if (this.hit) {
                            this.health = this.maxHealth;
                            ActorLogic.setFlags(1, this);
                            this.hit = false;
                            break;
                        }
                        if (this.isAnimDone()) {
                            ActorLogic.setFlags(0, this);
                        }
                        break;
                    case 2:
                        if (this.isAnimDone()) {
                            ActorLogic.setFlags(3, this);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }
        if (this.emoteTimer > 0) {
            this.emoteTimer--;
        }
    }

    final void paint() {
        switch (this.role) {
            case 0: {
                // The role-0 unit that shares dummyTarget's serial stays hidden until
                // screenChanged is set. Each bar is offset from the centre by fromFixed of
                // currentHeight + bounceOffset; an offset of 3 puts the top bar from screenY - 9
                // to screenY - 3.
                if (!screenChanged && dummyTarget != null && serial == dummyTarget.serial) {
                    return;
                }
                if (!Unit.hideHud) {
                    Graphics graphics = MathUtil.graphics;
                    graphics.setColor(65280);
                    MathUtil.fillRect(graphics, this.screenX, this.screenY - (currentHeight + bounceOffset < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(currentHeight + bounceOffset)) - 6, 2, 6);
                    MathUtil.fillRect(graphics, this.screenX, this.screenY + (currentHeight + bounceOffset < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(currentHeight + bounceOffset)), 2, 6);
                    MathUtil.fillRect(graphics, this.screenX - (currentHeight + bounceOffset < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(currentHeight + bounceOffset)) - 6, this.screenY, 6, 2);
                    MathUtil.fillRect(graphics, this.screenX + (currentHeight + bounceOffset < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(currentHeight + bounceOffset)), this.screenY, 6, 2);
                }
                return;
            }
            case 4: {
                // The zone matching lastSerial draws its mark at markX/markY when hasMark is set,
                // alternating frames 0 and 1 with blinkOn and setting hudFlags bit 2. Other zones
                // draw the pending marker when pendingIndex is above 0, except type-14 zones.
                if (serial == lastSerial) {
                    if (hasMark) {
                        GameScreen.hudFlags |= 2;
                        Entity.toScreen(markX, markY);
                        Entity.spriteBanks[1].drawAnimationFrame(MathUtil.graphics, 10, GameScreen.blinkOn ? 0 : 1,
                                Entity.tempPoint[0], Entity.tempPoint[1], 0);
                        GameScreen.imageBanks[4].drawFrame(MathUtil.graphics, 6, Entity.tempPoint[0], Entity.tempPoint[1], 0);
                        return;
                    }
                    break;
                }
                if (GameScreen.pendingIndex > 0 && this.stats[1] != 14) {
                    GameScreen.hudFlags |= 4;
                    Entity.toScreen(GameScreen.markerX, GameScreen.markerY);
                    Entity.spriteBanks[1].drawAnimationFrame(MathUtil.graphics, 10, GameScreen.blinkOn ? 0 : 1,
                            Entity.tempPoint[0], Entity.tempPoint[1], 0);
                }
                break;
            }
            case 5:
                animator.flags = attributes;
                animator.draw(screenX, screenY);
                if (GameScreen.screenType == 0) {
                    if (enemyNearby) {
                        int markerY;
                        // The marker sits 35 above the player; it moves to 23 when that would be
                        // above 17, and to 134 when it would be below 140.
                        if ((markerY = screenY - 35) < 17) {
                            markerY = 23;
                        } else if (markerY > 140) {
                            markerY = 134;
                        }
                        Entity.spriteBanks[1].drawAnimationFrame(MathUtil.graphics, 12, GameScreen.blinkOn ? 0 : 1, screenX, markerY, 0);
                        if (aggressive) {
                            // Timing bar: the cursor sweeps back and forth over the target zone
                            Graphics graphics = MathUtil.graphics;
                            int barY = markerY + 9;
                            int barX = screenX - 14;
                            // The cursor moves 2 per paint and reverses above 27 or below 1, so it
                            // runs from -1 to 29. Because it starts at -1, it only takes odd
                            // values; with markPos 8, only 9 and 11 fall in the window
                            // markPos..markPos + 4.
                            if (cursorPos > 27) {
                                cursorStep = -2;
                            } else if (cursorPos < 1) {
                                cursorStep = 2;
                            }
                            cursorPos += cursorStep;
                            graphics.setColor(16711680);
                            MathUtil.fillRect(graphics, barX, barY, 29, 3);
                            graphics.setColor(0);
                            MathUtil.drawRect(graphics, barX - 1, barY - 1, 30, 4);
                            if (GameScreen.blinkOn) {
                                graphics.setColor(16510981);
                                MathUtil.fillRect(graphics, barX + markPos, barY, 4, 3);
                            }
                            if (cursorPos >= markPos && cursorPos <= markPos + 4) {
                                inTarget = true;
                            } else {
                                inTarget = false;
                            }
                            int cursorX = barX + cursorPos;
                            // The cursor's four bars spread by hudOffset, which drops by one per
                            // paint after an action 19 sets it to 2. The colour changes while the
                            // cursor is inside the window.
                            short spread = hudOffset;
                            int color = inTarget ? 255 : 65280;
                            int cursorY = barY + 1;
                            graphics.setColor(color);
                            MathUtil.fillRect(graphics, cursorX, cursorY - 6 - spread, 2, 6);
                            MathUtil.fillRect(graphics, cursorX, cursorY + spread + 2, 2, 6);
                            MathUtil.fillRect(graphics, cursorX - 6 - spread, cursorY, 6, 2);
                            MathUtil.fillRect(graphics, cursorX + spread + 2, cursorY, 6, 2);
                            if (hudOffset > 0) {
                                hudOffset--;
                            }
                        }
                    }
                    // hudFlags bit 8 marks a pending marker that lies outside viewBounds.
                    if (!Collision.inBounds(GameScreen.markerX, GameScreen.markerY, GameScreen.viewBounds)
                            && GameScreen.pendingIndex > 0) {
                        GameScreen.hudFlags |= 8;
                    }
                    if (GameScreen.effectRenderer != null && GameScreen.actionType != 0) {
                        // Effect overlay: type 1 follows the player and ends after 40 paints.
                        // Types 2 and 3 draw at the stored Positions, and type 3 draws a second
                        // copy when party slot 1 is active.
                        switch (GameScreen.actionType) {
                            case 1:
                                GameScreen.effectRenderer.draw(screenX, screenY);
                                if (++GameScreen.stepCounter == 40) {
                                    GameScreen.actionType = 0;
                                    GameScreen.stepCounter = 0;
                                }
                                GameScreen.effectRenderer.advance();
                                break;
                            case 2:
                                Entity.toScreen(Positions.firstX, Positions.firstY);
                                GameScreen.effectRenderer.draw(Entity.tempPoint[0], Entity.tempPoint[1]);
                                GameScreen.effectRenderer.advance();
                                break;
                            case 3:
                                Entity.toScreen(Positions.secondX, Positions.secondY);
                                GameScreen.effectRenderer.draw(Entity.tempPoint[0], Entity.tempPoint[1]);
                                GameScreen.effectRenderer.advance();
                                if (!Entity.entities[GameScreen.partyIds[1]].passive) {
                                    Entity.toScreen(Positions.thirdX, Positions.thirdY);
                                    GameScreen.effectRenderer.draw(Entity.tempPoint[0], Entity.tempPoint[1]);
                                    GameScreen.effectRenderer.advance();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (role == 5) {
                    Entity.updatePlayerAnim(this);
                } else {
                    animator.advance();
                }
                MathUtil.setClip(0, 17, 128, 123);
                return;
            case 6:
                animator.flags = attributes;
                // Mirrored creatures draw through the shared Entity.altRenderer instead of their
                // own animator.
                if (mirrored) {
                    Entity.altRenderer.draw(screenX, screenY);
                } else {
                    animator.draw(screenX, screenY);
                }
                Entity.updateCreatureAnim(this);
                MathUtil.setClip(0, 17, 128, 123);
                return;
            case 8:
                // Draws frame stats[2] from the role's sprite.
                drawSprite(MathUtil.graphics, stats[2], screenX, screenY);
                return;
            default:
                break;
        }
    }

    /**
     * Player bounds come from fillBoundingBox for lastDir and the carry state. Creatures use a box
     * toFixed(8) to either side of x and toFixed(16) above y, with y as the bottom edge. Other
     * roles use Entity's version.
     */
    final void updateBounds() {
        switch (this.role) {
            case 5:
                ActorLogic.fillBoundingBox(lastDir, bounds, x, y, carrying);
                return;
            case 6:
                this.bounds[0] = MathUtil.toFixed(-8) + this.x;
                this.bounds[1] = MathUtil.toFixed(-16) + this.y;
                this.bounds[2] = MathUtil.toFixed(8) + this.x;
                this.bounds[3] = this.y;
                return;
            default:
                super.updateBounds();
                return;
        }
    }

    /**
     * Zones hand every event to ActorLogic. For other units: 10 sets solidity and completes a
     * waiting creature setup; 20 and 21 clear and set passive; 22 and 23 set and clear flag
     * 268435456, and 23 also resets the player; 24 resets the entity; 25 sets the layer and 26 the
     * facing from value.
     */
    final void handleEvent(int eventType, int value, int extra) {
        if (this.role == 4) {
            ActorLogic.handleEvent(eventType, this);
            return;
        }
        switch (eventType) {
            case 10: {
                solid = value == 1;
                if (this.role == 6
                        && !this.ready) {
                    this.finishTransform();
                }
                return;
            }
            case 20:
                passive = false;
                return;
            case 21:
                passive = true;
                return;
            case 22:
                this.setFlag(268435456);
                return;
            case 23:
                this.clearFlag(268435456);
                if (this.role == 5) {
                    reset(true);
                    return;
                }
                break;
            case 24:
                resetEntity();
                return;
            case 25:
                this.layer = value;
                break;
            case 26:
                this.facing = value;
                return;
            default:
                break;
        }
    }

    /**
     * Sets moveSpeed and derives the offsets for the current facing. step = min(frameDelta, 100) *
     * speed * 15 / 1000, doubled when carrying, then multiplied by the direction vector and
     * divided by 256. Example: frameDelta 40 and speed 1000 give step 600; facing 2 gives offsetX
     * 600, and facing 1 gives 424 in magnitude on each axis.
     */
    final void setSpeed(int speed) {
        this.moveSpeed = speed;
        int scale;
        if (MathUtil.frameDelta >= 100) {
            scale = 100;
        } else {
            scale = MathUtil.frameDelta;
        }

        int step;
        step = scale * this.moveSpeed * 15 / 1000;
        if (carrying) {
            step <<= 1;
        }
        this.offsetX = directionVectors[this.facing][0] * step / 256;
        this.offsetY = directionVectors[this.facing][1] * step / 256;
    }

    /**
     * Half-direction art uses facing / 2 for 0..4, and mirrors 5..7 onto 3..1. Example: facing 6
     * gives baseAnim + 1 with the mirror bit set.
     */
    public final void playHalfDirectionalAnim(int baseAnim, int sub) {
        int base = baseAnim;
        if (this.role == 5) {
            // The player's base is remapped by ActorLogic.mirrorDirection, which also depends on
            // carrying.
            base = ActorLogic.mirrorDirection(baseAnim, carrying);
        }
        int anim;

        if (this.facing < 5) {
            anim = base + (this.facing >> 1);
        } else {
            // Shift binds more loosely than minus, so this is (8 - facing) >> 1: facings 5, 6 and
            // 7 give 1, 1 and 0.
            anim = base + (8 - this.facing >> 1);
        }
        if (this.facing < 5) {
            // Bit 0 of attributes is the horizontal mirror flag; -2 clears only that bit.
            this.attributes &= -2;
        } else {
            this.attributes |= 1;
        }
        this.setAnimation(anim, sub);
    }

    /**
     * Full-direction art uses baseAnim + facing for 0..4, and baseAnim + (8 - facing) mirrored for 5..7.
     */
    final void playDirectionalAnim(int baseAnim, int sub, boolean loop) {
        // Example: facing 3 plays base + 3 unmirrored, and facing 7 plays base + 1 mirrored.
        int base = baseAnim;
        if (this.role == 5) {
            base = ActorLogic.mirrorDirection(base, carrying);
        }
        int anim;
        if (this.facing < 5) {
            anim = base + this.facing;
            this.attributes &= -2;
        } else {
            anim = base + (8 - this.facing);
            this.attributes |= 1;
        }
        // Flags are synced before playAnim, so the first frame already draws mirrored.
        this.animator.flags = this.attributes;

        this.playAnim(anim, sub, loop);
    }

    final void playDirectional(int value, int sub) {
        playDirectionalAnim(value, sub, false);
    }

    /**
     * Players and creatures match any of count consecutive ids starting at anim, which covers the
     * directional variants; for example, isInAnim(25, 5) accepts 25..29. Other roles need an exact
     * match.
     */
    final boolean isInAnim(int anim, int count) {
        if (this.role == 5 || this.role == 6) {
            boolean atOrAfter = this.animator.getAnim() >= anim;
            if (atOrAfter && this.animator.getAnim() < anim + count) {
                return true;
            }
            return false;
        }
        if (this.animator.getAnim() == anim) {
            return true;
        }
        return false;
    }

    /**
     * Returns GameScreen.directionOf with the target point first and this unit's position second,
     * the order used wherever this class faces a point.
     */
    public final int getDirectionTo(int tx, int ty, boolean flag) {
        return GameScreen.directionOf(new int[]
                {
                        tx,
                        ty
                }, new int[]
                {
                        x,
                        y
                });
    }

    /**
     * Sums getFrameTime over every frame of anim in the sprite bank selected by renderMode; the
     * result is 0 when the animation has no frames.
     */
    final int frameDuration(int anim) {
        ImageBank bank = Entity.spriteBanks[this.renderMode];
        int total = 0;
        int frames = bank.getFrameCount(anim);
        for (int i = 0; i < frames; i++) {
            total += bank.getFrameTime(anim, i);
        }
        return total;
    }

    /**
     * hitMode 0 (from behind) doubles the damage. A moving target halves the hit chance. A blocked
     * line stores the hit point in fixed point and deals nothing.
     */
    private void performAttack(Unit other, int hitMode) {
        int[] action;
        // The player attacks with equipped and other units with actionData; without one, nothing
        // happens. selectTarget still runs for id 0, but only other ids trace and roll.
        if ((action = this.role == 5 ? equipped : this.actionData) == null) {
            return;
        }
        int id = action[0];
        int damage = unitStats[id][2];
        int hitChance = unitStats[id][8];
        switch (hitMode) {
            case 0:
                damage = damage * 200 / 100;
                break;
            default:
                break;
        }
        ActorLogic.selectTarget(this);
        if (id != 0) {
            // Traces from this unit to the target in fromFixed coordinates, aiming at other.y - 5.
            // A false result ends the attack after the point Collision.traceLine left in
            // Entity.tempPoint is converted back with toFixed.
            if (!Collision.traceLine(
                    (this.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.x)),
                    (this.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(this.y)),
                    (other.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(other.x)),
                    ((other.y - 5) < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs((other.y - 5))),
                    Entity.tempPoint)) {
                Entity.tempPoint[0] = (Entity.tempPoint[0] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(Entity.tempPoint[0]));
                Entity.tempPoint[1] = (Entity.tempPoint[1] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(Entity.tempPoint[1]));
                return;
            }
            Unit victim = other;
            // An allied player riding something passes the hit on to the mount
            if (other != null && other.role == 5 && ActorLogic.isInRangeOf(other, this) && other.partner != null) {
                victim = other.partner;
            }
            // A moving victim halves the chance, so a column-8 value of 100 becomes 50. A roll
            // below the chance lands the damage with attack mode 1.
            if (victim != null && (victim.offsetX != 0 || victim.offsetY != 0)) {
                hitChance = hitChance * 50 / 100;
            }
            if (victim != null) {
                hitChance = hitChance * 100 / 100;
            }
            if (MathUtil.randomRange(0, 100) < hitChance) {
                victim.receiveHit(this, damage, 1);
            }
        }
    }

    /**
     * True when something was seen within 45056 of this creature: lastSeen must be set,
     * visibleCount positive, and this unit must not be the one stored in previousSelected.
     */
    private boolean nearLastSeen() {
        if (previousSelected != null && previousSelected == this || lastSeen == null) {
            return false;
        }
        int[] offset;
        int dist = Collision.approxDistance((offset = GameScreen.subtractVectors(lastSeen, new int[]{this.x, this.y}))[0], offset[1]);
        if (visibleCount > 0 && dist < 45056) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the creature keeps its active target. Otherwise flag-2 creatures only
     * stop. Other creatures stop, face lastSeen and enter mode 6, then face the pathTarget of a
     * same-type previousSelected if it has one, and restart retargetTimer at 100.
     */
    private boolean tryChase() {
        if (this.hasFlag(2)) {
            if (ActorLogic.isActiveUnit(this.targetActor)) {
                return false;
            }
            this.resetMotion();
        } else {
            if (this.mode == 5 && ActorLogic.isActiveUnit(this.targetActor)) {
                return false;
            }
            this.resetMotion();
            this.facing = (byte) GameScreen.directionOf(lastSeen, new int[]{this.x, this.y});
            this.changeState(6);
            if (previousSelected != null && ActorLogic.matchesType(previousSelected.role, this.role)
                    && previousSelected.pathTarget != null) {
                this.facing = (byte) GameScreen.directionBetween(previousSelected.pathTarget.x, previousSelected.pathTarget.y, this.x, this.y);
            }
            retargetTimer = 100;
        }
        return true;
    }

    /**
     * Faces an active target, then either falls back to mode 5 when actionData[4] is 1, or returns
     * to sub-state 0 once ActorLogic.tryReload(actionData, role) succeeds; actionData must be set.
     */
    private void tryAttack() {
        if (ActorLogic.isActiveUnit(this.targetActor)) {
            this.facing = (byte) GameScreen.directionBetween(this.targetActor.x, this.targetActor.y, this.x, this.y);
        }
        if (actionData[4] == 1) {
            this.changeState(5);
            return;
        }
        if (ActorLogic.tryReload(actionData, role)) {
            this.enterSubState(0);
        }
    }

    /**
     * Starts an attack on targetActor, which must be set: sub-state 0, with fresh lastFrame and
     * lastTick. With actionData, element 3 equal to 1 hands over to sub-state 2; otherwise ammo is
     * spent and performAttack runs at once. When the animation ends, 16 frames since lastTick lead
     * to sub-state 3; otherwise another round starts if the target is close, the weapon was
     * refilled, or it is not done.
     */
    private void engage() {
        this.subState = 0;
        this.lastFrame = -1;
        this.facing = (byte) GameScreen.directionBetween(this.targetActor.x, this.targetActor.y, this.x, this.y);
        this.lastTick = GameScreen.frameCount;
        if (this.actionData != null) {
            ActorLogic.moveCreature(15, 1, this);
            this.lastFrame = this.animator.getCurrentFrame();
            Unit target = this.targetActor;
            if (this.actionData[3] == 1) {
                this.subState = 2;
                ActorLogic.moveCreature(0, 1, this);
                this.lastTick = GameScreen.frameCount;
            } else {
                ActorLogic.useAmmo(this.actionData);
                int hitMode = -1;
                // Striking from behind doubles the damage
                if (this.facing == target.facing || this.facing == (target.facing + 7) % 8
                        || this.facing == (target.facing + 1) % 8) {
                    // Example: with the target facing 2, attacker facings 1, 2 and 3 qualify; for
                    // target facing 0 the % 8 wraps, so 7, 0 and 1 qualify.
                    hitMode = 0;
                }
                this.performAttack(target, hitMode);
            }
            if (this.isAnimDone()) {
                if (Collision.isCooldownReady(this.lastTick, 16)) {
                    this.enterSubState(3);
                    return;
                }
                boolean again;
                if (this.hasCloseLineOfSight(3993)) {
                    again = true;
                } else if (ActorLogic.isFinished(this.actionData)) {
                    ActorLogic.computeCombatStats(this.actionData);
                    again = true;
                } else {
                    again = !ActorLogic.isDone(this.actionData);
                }
                if (again) {
                    if (Collision.isCooldownReady(this.lastTick, 16)) {
                        this.enterSubState(3);
                        return;
                    }
                    this.lastFrame = -1;
                    ActorLogic.moveCreature(15, 1, this);
                }
            }
        }
    }

    /**
     * Sub-states 3 and 4 stamp lastTick for their cooldowns, and 4 also drops the target.
     */
    private void enterSubState(int newSubState) {
        this.subState = newSubState;
        switch (this.subState) {
            case 3:
                ActorLogic.moveCreature(0, 1, this);
                this.lastTick = GameScreen.frameCount;
                return;
            case 4:
                ActorLogic.moveCreature(15, -1, this);
                this.targetActor = null;
                this.lastTick = GameScreen.frameCount;
                break;
            default:
                break;
        }
    }

    /**
     * Offsets point along the normalised direction between the unit and lastAttacker, scaled by
     * strength / 256. lastAttacker must not be null.
     */
    private void knockBack(int strength) {
        int[] away;
        Collision.normalizeVector(away = GameScreen.subtractVectors(new int[]{this.x, this.y}, new int[]{lastAttacker.x, lastAttacker.y}));
        // Scales the normalised direction by strength, shifting right by 8.
        away[0] = strength * away[0] >> 8;
        away[1] = strength * away[1] >> 8;
        this.offsetX = away[0];
        this.offsetY = away[1];
        // Clearing stats[5] lets the next stepFrame move by the full push once; stepFrame then
        // counts stats[5] up and stops motion on later calls.
        this.stats[5] = 0;
    }

    /**
     * Stops motion when both offsets are under 4 or stats[5] is at least 1. It then moves by the
     * offsets only if the cell under the destination point is clear, halves the offsets and counts
     * stats[5] up, so a knockback moves once and then stops.
     */
    public final void stepFrame() {
        if (Math.abs(this.offsetX) < 4 && Math.abs(this.offsetY) < 4 || this.stats[5] >= 1) {
            this.resetMotion();
        }

        if (SceneLogic.isCellClear(GameScreen.cellMap,
                (x + offsetX < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(x + offsetX)) / 8,
                (y + this.offsetY < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(y + this.offsetY)) / 8)) {
            setX(x + offsetX);
            setY(y + offsetY);
        }
        this.offsetX /= 2;
        this.offsetY /= 2;
        this.stats[5]++;
    }

    /**
     * True once the current animation has run out (or nothing plays).
     */
    boolean isAnimDone() {
        return animator == null || animator.isDone();
    }

    /**
     * Box {l, t, r, b} of the current animation frame in world coordinates; all 0 when there is
     * no frame.
     */
    int[] getBounds() {
        int[] box = new int[4];
        ImageBank bank;
        if (animator == null || (bank = animator.bank) == null) {
            return box;
        }
        int frame = bank.frameOf(animator.getAnim(), animator.getCurrentFrame());
        int w = bank.getModuleWidth(frame);
        int h = bank.getModuleHeight(frame);
        if (w <= 0 || h <= 0) {
            return box;
        }
        // Mirrored frames flip around x: moduleX 3 with width 10 gives left -13, so the box spans
        // -13..-3 before toFixed.
        int left = (attributes & 1) != 0 ? -bank.getModuleX(frame) - w : bank.getModuleX(frame);
        int top = bank.getModuleY(frame);
        box[0] = x + (left < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(left));
        box[1] = y + (top < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(top));
        box[2] = box[0] + MathUtil.toFixed(w);
        box[3] = box[1] + MathUtil.toFixed(h);
        return box;
    }

    int[] getAnimBounds() {
        // Returns the stored bounds array itself, not a copy.
        return bounds;
    }

    void attachTo(Entity newParent) {
        parent = newParent;
    }

    void setAnimation(int anim) {
        // Loops the animation with sub -1.
        playAnim(anim, -1, true);
    }
}
