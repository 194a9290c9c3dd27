/**
 * Drives units in play: weapon state, target choice and aim, movement and collision probes,
 * trigger handling with save snapshots, and switching between party members. A weapon state is an
 * int array of slot id, loaded count, remaining count, an empty flag for each count and a wait
 * counter. The state methods update that array, while the slotOwned and slotAmmo tables hold each
 * slot's store, which enterTrigger saves and restoreSlots reloads. chooseTarget feeds
 * updateTargetUnit, which places dummyTarget and sets screenChanged. Shared statics such as
 * scratchBox, hitPoint, selected and nearestSlot carry results between calls, so their writers
 * must run before their readers.
 */
public final class ActorLogic extends Unit {
    /**
     * Position in selected of the target chooseTarget returns after a rebuild. The stats[4] == 23
     * path moves it on by one, wrapping from 4 to 0, so repeated calls step through the
     * candidates.
     */
    private static int selectedIndex;
    /**
     * Shared box of left, top, right, bottom in fixed point. findUnitAt overwrites it with the
     * cell it probes, and role-6 targets fill it through getBounds. updateTargetUnit reads its
     * height for the aim offset, so any call that writes it in between changes that offset.
     */
    static int[] scratchBox = new int[4];
    /**
     * Filled by Collision.traceLine in chooseTarget and updateTargetUnit with the point, in
     * pixels, where a blocked line stops. updateTargetUnit moves dummyTarget there when the trace
     * fails.
     */
    static int[] hitPoint = new int[2];
    // Added to every box fillBoundingBox makes (fixed point): the plain box is 6 by 6 pixels
    // around the feet.
    static final int[] boxPadding = {-MathUtil.toFixed(2), -MathUtil.toFixed(4), MathUtil.toFixed(2), 0};
    /**
     * Party id recorded by mergeNextMember. The merge branch of applyPendingMove uses it to find
     * activeMember and then resets it to -1.
     */
    static short mergedMemberId = -1;
    /**
     * Priority of previousSelected as set by selectTarget: 0 for role 5, 1 for role 6 and 2
     * otherwise. A lower number holds its place against higher ones.
     */
    static int focusPriority;
    static int aimOffsetX;
    static int aimOffsetY;
    /**
     * aimStartA and aimStartB are copied into aimFrameA and aimFrameB by updateTargetUnit each
     * time a different target is chosen.
     */
    static int aimFrameA;
    static int aimFrameB;
    static int aimStartA;
    static int aimStartB;
    // Zone 15 is the shop: meeting it opens screen 22 instead of running the zone.
    static short blockedTriggerId = 15;
    /**
     * Serial of the last blocked trigger that requested its screen. enterTrigger compares against
     * it, so standing in that zone requests the screen once.
     */
    static short lastBlockedTriggerId = -1;
    /**
     * Serial of the last trigger entered. When a different trigger is reached,
     * GameScreen.checkpoint is reset to -1.
     */
    static short lastTriggerId = -1;
    /**
     * While true, triggers whose stats[1] is 2 take no snapshot in enterTrigger.
     */
    static boolean saveSuppressed;
    /**
     * Set to 0 by handleEvent when event 11 reaches a unit whose stats[1] is 14.
     */
    static int eventState;

    /**
     * Only tile types 19 and 21 give a non-zero group in toGroupIndex, so only they count as
     * slopes.
     */
    static boolean isSlopeTile(byte tile) {
        return toGroupIndex(tile) != 0;
    }

    /**
     * This does not clear the highlight of any previous player. setSelectedUnit is the method that
     * moves the highlight.
     */
    static void registerPlayer(Unit unit) {
        GameScreen.player = unit;
        unit.highlighted = true;
        SceneLogic.focusUnit = unit;
    }

    /**
     * A unit the script drives while play is paused keeps walking the way it faces.
     */
    static void handlePaused(Unit unit) {
        // updateSpeed recomputes offsetX and offsetY from the facing and the frame time first, so
        // the step uses this frame's speed.
        updateSpeed(unit);
        unit.setPosition(unit.x + unit.offsetX, unit.y + unit.offsetY);
    }

    /**
     * lookupBytes holds two bytes per slot, x first: slot 3 reads index 6 when upper is false and
     * index 7 when it is true.
     */
    private static int lookupOffset(int direction, int slot, boolean upper) {
        int offset = 0;
        int base = slot << 1;
        if (upper) {
            offset += 1;
        }
        return lookupBytes[offset + base];
    }

    /**
     * Fills a weapon state from its id in state[0]: state[1] from stat 3, state[2] from stat 4,
     * then the two empty flags, and it clears the wait counter. Example for slot 1 with stat 3 of
     * 12 and slotAmmo of 7: state[1] = min(7, 12) = 7, state[2] = 7, and both flags are 0.
     */
    public static void computeCombatStats(int[] state) {
        final int id = state[0];
        state[1] = getStat(id, 3);
        state[2] = getStat(id, 4);
        if (id < 3) {
            // Slots 0 to 2 take their values from slotAmmo, so stored slot state replaces the
            // stat defaults.
            state[1] = Math.min(slotAmmo[id], state[1]);
            state[2] = slotAmmo[id];
        }
        // state[3] marks state[1] as empty and state[4] marks state[2] as empty. The other state
        // methods test these flags, not the counts.
        state[3] = (byte)(state[1] <= 0 ? 1 : 0);
        state[4] = (byte)(state[2] <= 0 ? 1 : 0);
        state[5] = 0;
    }

    /**
     * Spends one use, lowering both counts by the same amount so state[2] keeps counting what is
     * loaded. Example: stat 6 converting to 3, with state[1] of 2 and state[2] of 20, gives a
     * delta of 2. That leaves 0 and 18 and sets state[3]. Only a null state returns false.
     */
    public static boolean useAmmo(int[] state) {
        if (state == null) {
            return false;
        }
        final int id = state[0];
        final int speed = MathUtil.fromFixed(getStat(id, 6));
        // Clamping to state[1] lets value 2 drop by no more than value 1 holds.
        final int delta = Math.min(speed, state[1]);

        state[1] -= delta;
        state[2] -= delta;

        // A count that reaches or passes 0 is clamped to 0 and its empty flag is set. tryReload
        // clears state[3], and addAmmo clears both flags.
        if (state[1] <= 0) {
            state[3] = 1;
            state[1] = 0;
        }
        if (state[2] <= 0) {
            state[4] = 1;
            state[2] = 0;
        }
        return true;
    }

    /**
     * Returns false at once, and does nothing, while state[2] is marked empty. Otherwise state[5]
     * counts up to the wait from stat 7, and the call that finds it already at the wait refills.
     * With a wait of 3, the first three calls raise state[5] to 3 and the fourth refills and
     * returns true.
     */
    public static boolean tryReload(int[] state, int kind) {
        if (state[4] == 1) {
            return false;
        }
        final int id = state[0];
        int wait = getStat(id, 7);
        if (kind == 5) {
            // For kind 5 the wait grows by a tenth of the active slot's upgrade level, using
            // integer division: a wait of 12 with level 5 gives 125/10 = 12.
            wait = (wait * 10 + GameScreen.upgrades[equipped[0]]) / 10;
        }
        if (state[5] < wait) {
            state[5]++;
            return false;
        }
        // The refill takes state[1] from state[2] but does not subtract from state[2], because
        // useAmmo lowers state[2] together with state[1]. Stat 3 of 12 with state[2] of 30 loads
        // 12; with state[2] of 5 it loads 5.
        if (state[2] < getStat(id, 3)) {
            state[1] = state[2];
        } else {
            state[1] = getStat(id, 3);
        }
        state[3] = 0;
        state[5] = 0;
        return true;
    }

    public static boolean isFinished(int[] state) {
        return state == null || state[4] == 1;
    }

    /**
     * Advances the wait counter only when canAct allows it, state[1] is below its stat 3 capacity
     * and state[2] is not marked empty. A full or exhausted weapon therefore starts no wait.
     */
    public static void accumulateWait(int[] state) {
        if (!canAct(state)) {
            return;
        }
        final int id = state[0];
        final int limit = getStat(id, 3);
        final int value = state[1];
        if (value < limit && !isFinished(state)) {
            state[5]++;
        }
    }

    /**
     * True when state[1] is full or already holds everything left in state[2], since no reload
     * could add more. Otherwise it is true only when state[1] is not marked empty and no wait is
     * in progress.
     */
    public static boolean canAct(int[] state) {
        // getStatById is called on the state array, while other methods use getStat with the id.
        if (state[1] == getStatById(state, 3) || state[1] == state[2]) {
            return true;
        }
        return state[3] == 0 && state[5] == 0;
    }

    /**
     * Leaves every slot unowned and empty. equipped is not touched here.
     */
    static void resetSlots() {
        for (int i = 0; i < 3; i++) {
            slotOwned[i] = false;
            slotAmmo[i] = 0;
        }
        skipIntro = false;
    }

    /**
     * Drops every unit reference the player and targeting code keeps, including the candidate
     * array. chooseTarget allocates a new one on its next rebuild.
     */
    public static void clearSelection() {
        GameScreen.player = null;
        SceneLogic.focusUnit = null;
        lastAttacker = null;
        dummyTarget = null;
        selected = null;
    }

    /**
     * Moves an x value by amount along a facing. Facing 2 adds the full amount and 6 subtracts it;
     * diagonals 1 and 3 add 7/10 of it and 5 and 7 subtract 7/10, close to the square root of one
     * half, so diagonal reach matches straight reach. Facings 0, 4 and any other value leave x
     * unchanged. Amount 100 with facing 3 adds 70.
     */
    static int applyTypeAdd(int value, int type, int amount) {
        if (type == 1 || type == 3) {
            return value + amount * 7 / 10;
        }
        if (type == 2) {
            return value + amount;
        }
        if (type == 7 || type == 5) {
            return value - amount * 7 / 10;
        }
        if (type == 6) {
            return value - amount;
        }
        return value;
    }

    /**
     * The y counterpart of applyTypeAdd. Facing 0 subtracts the full amount and 4 adds it; 1 and 7
     * subtract 7/10 and 3 and 5 add 7/10. Facings 2, 6 and other values leave y unchanged. Facing
     * 1 with amount 100 therefore moves up 70 here and right 70 in applyTypeAdd.
     */
    static int applyTypeSub(int value, int type, int amount) {
        if (type == 7 || type == 1) {
            return value - amount * 7 / 10;
        }
        if (type == 0) {
            return value - amount;
        }
        if (type == 3 || type == 5) {
            return value + amount * 7 / 10;
        }
        if (type == 4) {
            return value + amount;
        }
        return value;
    }

    /**
     * Masking with 0x1F leaves 0 to 31, so the result is true exactly when bit 4 of value is
     * clear. 0x13 gives 19 and false; 0x2A gives 10 and true.
     */
    public static boolean isInRange(int value) {
        final int low = (value & 0x1F);
        return low >= 0 && low <= 15;
    }

    /**
     * Turns tile (x, y) into its 8-pixel cell box in fixed point and stores it in the shared
     * scratchBox. It returns the first active role-8 entity, in activeIndices order, whose bounds
     * touch that box, or null. Tile (3, 2) covers pixels 24 to 32 across and 16 to 24 down.
     */
    private static Unit findUnitAt(int x, int y) {
        // Sign and magnitude are converted separately, so negative coordinates map the same way as
        // positive ones; the same pattern recurs throughout the file.
        scratchBox[0] = (x << 3 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x << 3));
        scratchBox[1] = (y << 3 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y << 3));
        scratchBox[2] = (x + 1 << 3 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x + 1 << 3));
        scratchBox[3] = (y + 1 << 3 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y + 1 << 3));
        for (int i = 0; i < activeCount; i++) {
            final Entity entity = entities[activeIndices[i]];
            if (entity.role == 8 && MathUtil.intersects(scratchBox, entity.bounds)) {
                return (Unit) entity;
            }
        }
        return null;
    }

    /**
     * A new target wins when nothing is held or when its priority number is not greater than the
     * held one, so ties replace the previous choice. The method also records the frame count and
     * the target's position in lastSeen, which it allocates on first use.
     */
    public static void selectTarget(Unit target) {
        int priority = target.role == 5 ? 0 : target.role == 6 ? 1 : 2;
        if (previousSelected != null && focusPriority < priority) {
            return;
        }
        previousSelected = target;
        focusPriority = priority;
        visibleCount = GameScreen.frameCount;
        if (lastSeen == null) {
            lastSeen = new int[2];
        }
        lastSeen[0] = previousSelected.x;
        lastSeen[1] = previousSelected.y;
    }

    /**
     * True when state[1] is marked empty while state[2] still holds some, that is, when a reload
     * can refill.
     */
    public static boolean isDone(int[] state) {
        return state[3] == 1 && state[4] == 0;
    }

    /**
     * Tries to place self just outside a fixed-point box. The box edges become tile indices
     * widened by one tile on each side, and four probe cells around the box are tested with
     * canPlaceAt in order; the first free one decides the position. When none is free it returns
     * false and leaves self where it was.
     */
    static boolean tryStepToward(Unit self, int[] box, int direction) {
        boolean found = false;
        int x1 = (box[0] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[0])) / 8 - 1;
        int y1 = (box[1] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[1])) / 8 - 1;
        int x2 = (box[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[2])) / 8 + 1;
        int y2 = (box[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[3])) / 8 + 1;
        int newX = 0;
        int newY = 0;
        int midY = y1 + y2 >> 1;
        int midX = x1 + x2 >> 1;
        int firstX = 0;
        int secondX = 0;
        int thirdX = 0;
        int fourthX = 0;
        int firstY = 0;
        int secondY = 0;
        int thirdY = 0;
        int fourthY = 0;
        boolean horizontal = true;
        // Facings 2 and 6 probe above, then below, then right, then left. Facings 0, 1, 3, 4, 5
        // and 7 probe right, left, above and below in that order. Any other value leaves every
        // probe at cell (0, 0).
        switch (direction) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
                firstX = x2;
                firstY = midY;
                secondX = x1;
                secondY = midY;
                thirdX = midX;
                thirdY = y1;
                fourthX = midX;
                fourthY = y2;
                break;
            case 2:
            case 6:
                firstX = midX;
                firstY = y1;
                secondX = midX;
                secondY = y2;
                thirdX = x2;
                thirdY = midY;
                fourthX = x1;
                fourthY = midY;
                horizontal = false;
                break;
        }
        // A probe on a side of the box places self BOX_THICKNESS beyond that box edge on one axis.
        // On the other axis it uses the probe cell's centre, cell * 8 + 4 pixels, so probe cell 5
        // gives 44 pixels.
        if (canPlaceAt(GameScreen.cellMap, firstX, firstY)) {
            if (horizontal) {
                newX = box[2] + LimitConstants.BOX_THICKNESS;
                newY = ((firstY << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((firstY << 3) + 4));
            } else {
                newX = ((firstX << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((firstX << 3) + 4));
                newY = box[1] - LimitConstants.BOX_THICKNESS;
            }
            found = true;
        } else if (canPlaceAt(GameScreen.cellMap, secondX, secondY)) {
            if (horizontal) {
                newX = box[0] - LimitConstants.BOX_THICKNESS;
                newY = ((secondY << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((secondY << 3) + 4));
            } else {
                newX = ((secondX << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((secondX << 3) + 4));
                newY = box[3] + LimitConstants.BOX_THICKNESS;
            }
            found = true;
        } else if (canPlaceAt(GameScreen.cellMap, thirdX, thirdY)) {
            if (horizontal) {
                newX = ((thirdX << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((thirdX << 3) + 4));
                newY = box[1] - LimitConstants.BOX_THICKNESS;
            } else {
                newX = box[2] + LimitConstants.BOX_THICKNESS;
                newY = ((thirdY << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((thirdY << 3) + 4));
            }
            found = true;
        } else if (canPlaceAt(GameScreen.cellMap, fourthX, fourthY)) {
            if (horizontal) {
                newX = ((fourthX << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((fourthX << 3) + 4));
                newY = box[3] + LimitConstants.BOX_THICKNESS;
            } else {
                newX = box[0] - LimitConstants.BOX_THICKNESS;
                newY = ((fourthY << 3) + 4 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs((fourthY << 3) + 4));
            }
            found = true;
        }
        if (found) {
            self.setPosition(newX, newY);
            return true;
        }
        return false;
    }

    /**
     * Splits facings into two groups: 0 and 4 on one side and 1, 2, 3, 5, 6, 7 on the other. True
     * only when both facings fall in the same group; a facing outside 0 to 7 gives false.
     */
    static boolean sameFacingGroup(Entity a, Entity b) {
        switch (a.facing) {
            case 0:
            case 4:
                switch (b.facing) {
                    case 0:
                    case 4:
                        return true;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                switch (b.facing) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * Scans party slots 2 then 1, never slot 0, skipping empty slots (-1) and the active member.
     * The first match is made passive and remembered in mergedMemberId. self is flagged mirrored,
     * which doubles its speed in updateSpeed and sends moveCreature to altRenderer. With no match
     * nothing changes.
     */
    static void mergeNextMember(Unit self) {
        for (int i = 2; i > 0; i--) {
            if (GameScreen.partyIds[i] == -1 || i == GameScreen.activeMember) {
                continue;
            }
            self.mirrored = true;
            entities[GameScreen.partyIds[i]].passive = true;
            mergedMemberId = (short) GameScreen.partyIds[i];
            return;
        }
    }

    /**
     * Writes a fixed-point box for a unit at (x, y). With wide set, facings 2 and 6 get a box
     * BOX_LENGTH across and BOX_THICKNESS high; other facings get the transposed box shortened by
     * TALL_BOX_TRIM, each with its own shift constants. Without wide it writes a square of
     * BOX_MARGIN around the point.
     */
    static void fillBoundingBox(int direction, int[] box, int x, int y, boolean wide) {
        if (wide) {
            if (direction == 2 || direction == 6) {
                box[0] = x + boxPadding[0] - LimitConstants.WIDE_BOX_SHIFT_X;
                box[1] = y + boxPadding[1] - LimitConstants.WIDE_BOX_SHIFT_Y;
                box[2] = x + LimitConstants.BOX_LENGTH + boxPadding[2] - LimitConstants.WIDE_BOX_SHIFT_X;
                box[3] = y + LimitConstants.BOX_THICKNESS + boxPadding[3] - LimitConstants.WIDE_BOX_SHIFT_Y;
            } else {
                box[0] = x + boxPadding[0] - LimitConstants.TALL_BOX_SHIFT_X;
                box[1] = y + boxPadding[1] - LimitConstants.TALL_BOX_SHIFT_Y;
                box[2] = x + LimitConstants.BOX_THICKNESS + boxPadding[2] - LimitConstants.TALL_BOX_SHIFT_X;
                box[3] = y + LimitConstants.BOX_LENGTH + boxPadding[3] - LimitConstants.TALL_BOX_TRIM - LimitConstants.TALL_BOX_SHIFT_Y;
            }
            return;
        }
        box[0] = x + boxPadding[0] - LimitConstants.BOX_MARGIN;
        box[1] = y + boxPadding[1] - LimitConstants.BOX_MARGIN;
        box[2] = x + LimitConstants.BOX_MARGIN + boxPadding[2];
        box[3] = y + LimitConstants.BOX_MARGIN + boxPadding[3];
    }

    /**
     * Maps frame bases between the plain and flipped sets. With flip, 24 and 29 both give 68, 34
     * and 39 both give 74, and unlisted frames give 79. Without flip, only 19, 68, 74, 79 and 84
     * are mapped back and others pass through, so 68 returns to 24 and 74 to 34.
     */
    static int mirrorDirection(int frame, boolean flip) {
        if (flip) {
            switch (frame) {
                case 0:
                    frame = 79;
                    break;
                case 5:
                    frame = 84;
                    break;
                case 24:
                case 29:
                    frame = 68;
                    break;
                case 34:
                    frame = 74;
                    break;
                case 39:
                    frame = 74;
                    break;
                case 49:
                    frame = 19;
                    break;
                default:
                    frame = 79;
                    break;
            }
        } else {
            switch (frame) {
                case 19:
                    frame = 49;
                    break;
                case 68:
                    frame = 24;
                    break;
                case 74:
                    frame = 34;
                    break;
                case 79:
                    frame = 0;
                    break;
                case 84:
                    frame = 5;
                    break;
            }
        }
        return frame;
    }

    /**
     * -1 means no slot and keeps the current state. Any other slot replaces equipped with the
     * array Unit.newStateArray builds for it, and the old array is no longer referenced.
     */
    static void selectActiveSlot(int slot) {
        if (slot == -1) {
            return;
        }
        equipped = Unit.newStateArray(slot);
    }

    /**
     * Looks at the two other slots, starting after the current one and wrapping from 2 to 0. It is
     * true when one of them is owned and its stat 0 is 0 or 1. With current slot 2 it checks 0
     * then 1; slot id 8 or no equipped state gives false.
     */
    static boolean anyActionReady() {
        if (equipped == null) {
            return false;
        }
        final int current = equipped[0];
        if (current == 8) {
            return false;
        }
        int slot = current + 1 >= 3 ? 0 : current + 1;
        while (slot != current) {
            if (slotOwned[slot]) {
                final int type = Unit.getStat(slot, 0);
                if (type == 0 || type == 1) {
                    return true;
                }
            }
            if (++slot >= 3) {
                slot = 0;
            }
        }
        return false;
    }

    static boolean isActiveUnit(Unit unit) {
        return unit != null && isUnitAvailable(unit);
    }

    /**
     * A unit with health 0 gives false at once. For role 5, the start value from emoteTimer only
     * counts when neither mode nor stats[7] forces it; roles 6 and 8 and every role other than 5
     * overwrite it.
     */
    static boolean isUnitAvailable(Unit unit) {
        if (unit.health == 0) {
            return false;
        }
        boolean available = unit.emoteTimer > 0;
        switch (unit.role) {
            case 5:
                switch (unit.mode) {
                    case 1:
                    case 131:
                    case 138:
                        available = true;
                        break;
                }
                if (unit.stats[7] > 0) {
                    available = true;
                }
                break;
            case 6:
            case 8:
                available = false;
                break;
            default:
                available = true;
                break;
        }
        // The result is inverted: true means the unit is not available, that is kinds 6 and 8 or
        // an alerted kind 5 that is not in state 1, 131 or 138 and has no stats[7].
        return !available;
    }

    /**
     * Runs only while carrying. If the equipped slot is not 1, it switches to slot 1 when owned
     * and to slot 0 otherwise. equipped must be set whenever carrying is true, since equipped[0]
     * is read with no null check.
     */
    static void applyFlags() {
        if (!carrying || equipped[0] == 1) {
            return;
        }
        if (slotOwned[1]) {
            selectActiveSlot(1);
            return;
        }
        selectActiveSlot(0);
    }

    static boolean matchesType(int type, int other) {
        boolean same = other == type;
        if (!same && other == 6) {
            same = false;
        }
        return same;
    }

    /**
     * Adds ammo to a slot's store, capped at stat 4, and returns what was actually added: current
     * 45, max 50 and amount 10 give 5. If the store already exceeds the cap, the result is
     * negative and the store drops to the cap.
     */
    static int addAmmo(int amount, int slot) {
        final int current = slotAmmo[slot];
        final int max = getStat(slot, 4);
        final int maxOne = getStat(slot, 3);
        if (current + amount > max) {
            amount = max - current;
        }
        slotAmmo[slot] += amount;
        int[] weapon = null;
        // When the slot is the equipped one, its state array gets the same amount on both counts,
        // capped at stat 4 and stat 3, so the store and the state stay in step.
        if (equipped != null && slot == equipped[0]) {
            weapon = equipped;
        }
        if (weapon != null) {
            weapon[2] += amount;
            weapon[1] += amount;
            if (weapon[2] > max) {
                weapon[2] = max;
            }
            if (weapon[1] > maxOne) {
                weapon[1] = maxOne;
            }
            // Adding ammo clears both depletion flags on the equipped state.
            weapon[3] = 0;
            weapon[4] = 0;
        }
        return amount;
    }

    /**
     * A tile is placeable when SceneLogic reports the cell clear and its 8-pixel fixed-point box
     * touches no wide box of a non-passive party member. Empty party slots (-1) are skipped, and
     * the first overlap ends the loop.
     */
    static boolean canPlaceAt(byte[] cells, int x, int y) {
        if (!SceneLogic.isCellClear(cells, x, y)) {
            return false;
        }
        final int px = (x << 3 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(x << 3));
        final int py = (y << 3 < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(y << 3));
        final int[] box = {px, py, px + SizeConstants.CELL_SIZE, py + SizeConstants.CELL_SIZE};
        final int[] memberBox = new int[4];
        boolean free = true;
        for (int i = 0; i < 3; i++) {
            if (GameScreen.partyIds[i] == -1) {
                continue;
            }
            final Entity entity = entities[GameScreen.partyIds[i]];
            if (entity.passive) {
                continue;
            }
            fillBoundingBox(entity.facing, memberBox, entity.x, entity.y, true);
            if (MathUtil.intersects(memberBox, box)) {
                free = false;
                break;
            }
        }
        return free;
    }

    /**
     * Moves the highlight from the previous player to unit, then makes unit the player and the
     * focus. Calling it with the current player does nothing.
     */
    static void setSelectedUnit(Unit unit) {
        if (GameScreen.player == unit) {
            return;
        }
        if (GameScreen.player != null) {
            GameScreen.player.highlighted = false;
        }
        unit.highlighted = true;
        GameScreen.player = unit;
        SceneLogic.focusUnit = unit;
    }

    /**
     * Converts the box edges to tile indices. When vertical is set, a negative offset extends the
     * box one row up and a positive one one row down; otherwise the box extends one column left or
     * right. It then counts open tiles outward from both ends of the new edge. Offset 0 counts
     * nothing, and the method returns 0.
     */
    static int scanLineTiles(int[] box, boolean vertical, int offset) {
        int x1 = (box[0] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[0])) / 8;
        int y1 = (box[1] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[1])) / 8;
        int x2 = (box[2] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[2])) / 8;
        int y2 = (box[3] < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(box[3])) / 8;
        int sx = x1;
        int sy = y1;
        int ex = x2;
        int ey = y2;
        // 268435455 is what countOpenTiles returns when its final test fails, and the tie tests
        // below exclude both it and 0.
        int leftCount = 268435455;
        int rightCount = 268435455;
        int upCount = 268435455;
        int downCount = 268435455;
        if (vertical) {
            if (offset < 0) {
                sy--;
                leftCount = countOpenTiles(sx, sy, -1, 0);
                rightCount = countOpenTiles(ex, sy, 1, 0);
            } else if (offset > 0) {
                ey++;
                leftCount = countOpenTiles(sx, ey, -1, 0);
                rightCount = countOpenTiles(ex, ey, 1, 0);
            }
            if (leftCount >= rightCount && leftCount <= rightCount && leftCount != 268435455 && leftCount != 0) {
                MathUtil.randomRange(0, 100);
            }
        } else {
            if (offset < 0) {
                sx--;
                upCount = countOpenTiles(sx, sy, 0, -1);
                downCount = countOpenTiles(sx, ey, 0, 1);
            } else if (offset > 0) {
                ex++;
                upCount = countOpenTiles(ex, sy, 0, -1);
                downCount = countOpenTiles(ex, ey, 0, 1);
            }
            if (upCount >= downCount && upCount <= downCount && upCount != 268435455 && upCount != 0) {
                MathUtil.randomRange(0, 100);
            }
        }
        return 0;
    }

    /**
     * Walks from (x, y) by (dx, dy) while the position stays inside the map and steps is at most
     * 5. It then repeats that test on where it stopped to choose between steps and 268435455.
     */
    private static int countOpenTiles(int x, int y, int dx, int dy) {
        int steps = 0;
        while (x >= 0 && x < GameScreen.mapWidth && y >= 0 && y < GameScreen.mapHeight && steps <= 5) {
            steps++;
            x += dx;
            y += dy;
        }
        if (x >= 0 && x < GameScreen.mapWidth && y >= 0 && y < GameScreen.mapHeight && steps <= 5) {
            return steps;
        }
        return 268435455;
    }

    /**
     * Maps tile type 19 to group 1 and 21 to group 2; every other value, negatives included, maps
     * to 0.
     */
    static int toGroupIndex(int type) {
        if (type == 19) {
            return 1;
        }
        if (type == 21) {
            return 2;
        }
        return 0;
    }

    /**
     * savedSlotMask carries slot ownership in bits 0 to 2, packed as enterTrigger does it: a mask
     * of 5 owns slots 0 and 2. With a mask of 0, the ownership and ammo tables keep their current
     * values. If nothing is equipped afterwards, slot 0 is granted with 10000 ammo and equipped.
     */
    static void restoreSlots() {
        if (GameScreen.savedSlotMask > 0) {
            for (int i = 0; i < 3; i++) {
                slotOwned[i] = (GameScreen.savedSlotMask >> i & 1) == 1;
                slotAmmo[i] = GameScreen.savedAmmo[i];
            }
        }
        if (equipped == null) {
            slotOwned[0] = true;
            slotAmmo[0] = 10000;
            selectActiveSlot(0);
        }
    }

    /**
     * Returns the unit to aim at and sets Unit.successPercent. Mode 138, a missing equipped state
     * or stat 0 of 1 return null without touching successPercent.
     */
    static Unit chooseTarget(Unit self) {
        if (self.mode == 138) {
            return null;
        }
        if (equipped == null || getStatById(equipped, 0) == 1) {
            return null;
        }
        // The current target is kept only while it is alive, has a role, has a clear line of fire
        // (traceLine also fills hitPoint), is within range stat 5, is not behind self, and
        // stats[4] is not 23. Any failure rebuilds the list. A kept target may sit exactly at the
        // range, while a new candidate must be nearer.
        Unit target = self.target;
        if (target == null
            || target.health <= 0
            || target.role == -1
            || !Collision.traceLine(
                (self.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.x)),
                (self.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.y)),
                (target.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(target.x)),
                (target.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(target.y)),
                hitPoint
            )
            || Entity.distance(target.x, target.y, self.x, self.y) > getStatById(equipped, 5)
            || !isNotBehind(self.getDirectionTo(target.x, target.y, true), self.facing)
            || self.stats[4] == 23 && target != null) {
            // Rebuild: up to five candidates are collected from active, targetable, non-passive
            // units with flag bit 2 and health above 0. Each must also have a screen position
            // inside -15 to 143 across and -15 to 175 down, a clear line and a direction not
            // behind self.
            if (selected == null) {
                selected = new Unit[5];
            }
            selectedIndex = 0;
            for (int i = 0; i < 5; i++) {
                selected[i] = null;
            }

            final int maxRange = getStatById(equipped, 5);
            for (int i = 0; i < activeCount; i++) {
                if (!Entity.isTargetable(entities[activeIndices[i]])) {
                    continue;
                }
                final Unit candidate = (Unit) entities[activeIndices[i]];
                if (candidate.passive) {
                    continue;
                }
                if ((candidate.flags & 2) == 0) {
                    continue;
                }
                if (candidate.health <= 0) {
                    continue;
                }
                if (candidate.screenX <= -15 || candidate.screenX >= 143 || candidate.screenY <= -15 || candidate.screenY >= 175) {
                    continue;
                }
                if (candidate == self) {
                    continue;
                }
                if (!Collision.traceLine(
                    (self.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.x)),
                    (self.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.y)),
                    (candidate.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(candidate.x)),
                    (candidate.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(candidate.y)),
                    null
                )) {
                    continue;
                }

                final int direction = self.getDirectionTo(candidate.x, candidate.y, true);
                final int dist = Entity.distance(candidate.x, candidate.y, self.x, self.y);
                if (!isNotBehind(direction, self.facing) || dist >= maxRange) {
                    continue;
                }

                // Keep the list ordered: targets in the facing direction first, then by distance.
                for (int j = 0; j < 5; j++) {
                    if (selected[j] == null) {
                        selected[j] = candidate;
                        break;
                    }

                    final int candDir = self.getDirectionTo(candidate.x, candidate.y, true);
                    final int candDist = Entity.distance(candidate.x, candidate.y, self.x, self.y);
                    final int slotDir = self.getDirectionTo(selected[j].x, selected[j].y, true);
                    final int slotDist = Entity.distance(selected[j].x, selected[j].y, self.x, self.y);

                    // A candidate goes before slot j when it lies in the facing direction and that
                    // slot does not. It also goes there when both agree about the facing and the
                    // candidate is nearer. Inserting shifts later entries right and the fifth
                    // falls off; a candidate that sorts after five filled slots is dropped.
                    if (slotDir != self.facing && candDir == self.facing
                        || (slotDir != self.facing && candDir != self.facing
                            || slotDir == self.facing && candDir == self.facing)
                        && candDist < slotDist) {
                        if (j < 4) {
                            System.arraycopy(selected, j, selected, j + 1, 5 - j - 1);
                        }
                        selected[j] = candidate;
                        break;
                    }
                }
            }

            // If the previous target survived the rebuild, selectedIndex points at it and it is
            // kept. Otherwise the candidate at index 0 is taken, which is null when none
            // qualified.
            boolean none = true;
            if (target != null) {
                for (int i = 0; i < 5; i++) {
                    if (target == selected[i]) {
                        selectedIndex = i;
                        none = false;
                        break;
                    }
                }
            }

            if (none) {
                selectedIndex = 0;
                target = selected[selectedIndex];
            }
            // When stats[4] is 23, step one past the current target so each call cycles to the
            // next candidate; the loop ends because target is non-null, so at least one slot is
            // filled.
            if (self.stats[4] == 23 && target != null) {
                if (++selectedIndex >= 5) {
                    selectedIndex = 0;
                }
                while (selected[selectedIndex] == null) {
                    if (++selectedIndex >= 5) {
                        selectedIndex = 0;
                    }
                }
                target = selected[selectedIndex];
            }
        }
        if (target != null) {
            final int distance = Entity.distance(target.x, target.y, self.x, self.y);

            // Hit chance falls off with distance, plus a small random jitter.
            Unit.successPercent = MathUtil.toFixed(100);
            final int range = getStatById(equipped, 5);
            Unit.successPercent = (range - distance) * Unit.successPercent / range + MathUtil.toFixed(35);
            Unit.successPercent += (MathUtil.randomRange(-3, 3 + 1) < 0 ? -1 : 1)
                * MathUtil.toFixed(Math.abs(MathUtil.randomRange(-3, 3 + 1)));
            if (target.offsetX != 0 || target.offsetY != 0) {
                Unit.successPercent = (Unit.successPercent << 2) / 5 + MathUtil.toFixed(10);
                Unit.successPercent += (MathUtil.randomRange(-3, 3 + 1) < 0 ? -1 : 1)
                    * MathUtil.toFixed(Math.abs(MathUtil.randomRange(-3, 3 + 1)));
            }
            if (self.mode == 131) {
                Unit.successPercent = (Unit.successPercent << 2) / 5 + MathUtil.toFixed(10);
                Unit.successPercent += (MathUtil.randomRange(-3, 3 + 1) < 0 ? -1 : 1)
                    * MathUtil.toFixed(Math.abs(MathUtil.randomRange(-3, 3 + 1)));
            } else if (self.mode == 130) {
                Unit.successPercent = (Unit.successPercent << 2) / 5 + MathUtil.toFixed(10);
                Unit.successPercent += (MathUtil.randomRange(-3, 3 + 1) < 0 ? -1 : 1)
                    * MathUtil.toFixed(Math.abs(MathUtil.randomRange(-3, 3 + 1)));
            }
            // Converted to whole percent and clamped to 0 to 100. A target at distance 0 starts at
            // 135 and is capped at 100.
            Unit.successPercent = (Unit.successPercent < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(Unit.successPercent));
            if (Unit.successPercent < 0) {
                Unit.successPercent = 0;
            } else if (Unit.successPercent > 100) {
                Unit.successPercent = 100;
            }
        } else {
            Unit.successPercent = 0;
        }
        return target;
    }

    /**
     * Refreshes the bounds of self and of each non-passive party member. It then stores in
     * nearestSlot the first slot, 0 to 2, whose bounds touch self, or -1; applyPendingMove reads
     * it.
     */
    public static void findOverlappingMember(Unit self) {
        nearestSlot = -1;
        self.updateBounds();
        for (int i = 0; i < 3; i++) {
            final int index;
            if ((index = GameScreen.partyIds[i]) != -1 && !entities[index].passive) {
                entities[index].updateBounds();
                if (MathUtil.intersects(entities[index].bounds, self.bounds)) {
                    nearestSlot = i;
                    return;
                }
            }
        }
    }

    /**
     * Frame time is capped at 100, so a long frame cannot make a huge stride. frameDelta 40 with
     * moveSpeed 512 gives 40 * 512 * 15 / 1000 = 307, or 614 when mirrored. Each offset is the
     * facing's directionVectors entry times speed, divided by 256.
     */
    static void updateSpeed(Unit self) {
        int speed = MathUtil.frameDelta >= 100
            ? 100 * self.moveSpeed * 15 / 1000
            : MathUtil.frameDelta * self.moveSpeed * 15 / 1000;
        if (self.mirrored) {
            speed <<= 1;
        }
        self.offsetX = directionVectors[self.facing][0] * speed / 256;
        self.offsetY = directionVectors[self.facing][1] * speed / 256;
    }

    /**
     * While the current area's flag is set, units with serial 1010 or more chase the player at
     * speed 768 with state 8 and frame 10; GameScreen.player must be set for that branch. Other
     * units wander at 512 with state 7 and frame 0. updateSpeed runs last so the offsets use the
     * new facing and speed.
     */
    static void updateMovement(Unit self) {
        if (self.serial >= 1010 && GameScreen.areaFlags[GameScreen.areaIndex] != 0) {
            self.moveSpeed = 768;
            self.facing = directionMap[
                Collision.directionIndex(GameScreen.player.x - self.x, self.y - GameScreen.player.y) - 7
            ];
            self.changeState(8);
            moveCreature(10, -1, self);
        } else {
            self.moveSpeed = 512;
            // For a non-negative sum the modulo gives 0 to 6, so wandering never picks facing 7.
            self.facing = (GameScreen.frameCount + self.serial) % 7;
            self.changeState(7);
            moveCreature(0, -1, self);
        }
        updateSpeed(self);
    }

    /**
     * Decides whether a step from tile (x, y) toward the next fixed-point position is allowed. For
     * facings with an upward part (0, 1, 7) or a downward part (3, 4, 5), it returns true at once
     * while the gap from the next y to the current row's top or bottom edge exceeds limit pixels.
     * Otherwise the row two tiles ahead, and three when mirrored, must be clear across columns x-1
     * to x+1. Facings 0 and 4 stop there.
     */
    static boolean canMoveDirection(
        int x,
        int y,
        int nextX,
        int nextY,
        int limit,
        Unit self
    ) {
        int step = 0;
        if (self.facing == 0 || self.facing == 1 || self.facing == 7) {
            if (
                (nextY < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(nextY))
                    -
                    (y << 3)
                    > limit
            ) {
                return true;
            }
            step = self.mirrored ? -4 : -3;
        } else if (self.facing == 3 || self.facing == 4 || self.facing == 5) {
            if ((y + 1 << 3) - (nextY < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(nextY))
                > limit) {
                return true;
            }
            step = self.mirrored ? 4 : 3;
        }
        if (step != 0) {
            final int dir = step > 0 ? 1 : -1;
            for (int k = dir << 1; k != step; k += dir) {
                for (int m = -1; m < 2; m++) {
                    if (!SceneLogic.isCellClear(GameScreen.cellMap, x + m, y + k)) {
                        return false;
                    }
                }
            }
            if (self.facing == 0 || self.facing == 4) {
                return true;
            }
        }
        // The horizontal part works the same way. Facings 2, 1 and 7 test the right edge and
        // column x+2 (x+3 too when mirrored); facings 6, 3 and 5 test the left edge and column x-2
        // (and x-3). Each check spans rows y-1 to y+1. Facings 2 and 6 skip the vertical part
        // because step is still 0 there.
        if (self.facing == 2 || self.facing == 1 || self.facing == 7) {
            if ((x + 1 << 3) - (nextX < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(nextX))
                > limit) {
                return true;
            }
            step = self.mirrored ? 4 : 3;
        } else if (self.facing == 6 || self.facing == 3 || self.facing == 5) {
            if (
                (nextX < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(nextX))
                    -
                    (x << 3)
                    > limit
            ) {
                return true;
            }
            step = self.mirrored ? -4 : -3;
        }
        if (step != 0) {
            final int dir = step > 0 ? 1 : -1;
            for (int k = dir << 1; k != step; k += dir) {
                for (int m = -1; m < 2; m++) {
                    if (!SceneLogic.isCellClear(GameScreen.cellMap, x + k, y + m)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Plays frame plus a facing offset. A mirrored unit first maps the frame through its own table
     * (0 and 30 to 79, 10 and 40 to 84, 15 to 68, 20 to 19, 25 to 74) and plays on altRenderer,
     * leaving self.attributes untouched. Otherwise self's animator is used and attribute bit 0 is
     * updated in place; facing 6 on frame 0 gives index 2 with bit 0 set.
     */
    static void moveCreature(int frame, int loops, Unit self) {
        if (self.mirrored) {
            final int dir = self.facing;
            final int attrs = self.attributes;
            int baseFrame = frame;
            switch (frame) {
                case 0:
                    baseFrame = 79;
                    break;
                case 10:
                    baseFrame = 84;
                    break;
                case 15:
                    baseFrame = 68;
                    break;
                case 20:
                    baseFrame = 19;
                    break;
                case 25:
                    baseFrame = 74;
                    break;
                case 30:
                    baseFrame = 79;
                    break;
                case 40:
                    baseFrame = 84;
                    break;
            }
            int newFrame;
            int newAttrs;
            // Directions 5..7 reuse the mirrored frames of 3..1.
            if (dir < 5) {
                newFrame = baseFrame + dir;
                newAttrs = attrs & ~1;
            } else {
                newFrame = baseFrame + (8 - dir);
                newAttrs = attrs | 1;
            }
            altRenderer.flags = newAttrs;
            altRenderer.setAnimation(newFrame, loops, false);
        } else {
            int newIndex;
            if (self.facing < 5) {
                newIndex = frame + self.facing;
                self.attributes &= ~1;
            } else {
                newIndex = frame + (8 - self.facing);
                self.attributes |= 1;
            }
            self.animator.flags = self.attributes;
            self.playAnim(newIndex, loops, false);
        }
    }

    /**
     * stats[9] is the side code detectAdjacentObject stores. Side 0 needs self's top edge above
     * other.y plus half the partner's height, side 4 self's bottom edge below other.y minus that
     * half. Side 2 needs the right edge below other.x minus half the partner's width, side 6 the
     * left edge above other.x plus it. With no partner the half is 0. stats[2] of 0, or any other
     * side, gives false.
     */
    static boolean isInRangeOf(Unit self, Unit other) {
        if (self.stats[2] == 0) {
            return false;
        }
        if (self.stats[2] != 0) {
            switch (self.stats[9]) {
                case 0:
                    if (self.bounds[1]
                        > other.y
                            + (self.partner == null
                                ? 0
                                : (self.partner.bounds[3]
                                          - self.partner.bounds[1])
                                    / 2)) {
                        return true;
                    }
                    break;
                case 2:
                    if (self.bounds[2]
                        < other.x
                            - (self.partner == null
                               ? 0
                               : (self.partner.bounds[2]
                                         - self.partner.bounds[0])
                                   / 2)) {
                        return true;
                    }
                    break;
                case 4:
                    if (self.bounds[3]
                        < other.y
                            - (self.partner == null
                               ? 0
                               : (self.partner.bounds[3]
                                         - self.partner.bounds[1])
                                   / 2)) {
                        return true;
                    }
                    break;
                case 6:
                    if (self.bounds[0]
                        > other.x
                            + (self.partner == null ? 0 : (self.partner.bounds[2] - self.partner.bounds[0]) / 2)) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Starts a jump across a flagged tile. The direction comes from stats[5], and the jump needs
     * the current tile in mask 64, that direction held, and at least 420 ms since
     * MathUtil.lastTime. If the next tile is not in mask 32, nothing is found and the result is
     * false.
     */
    static boolean tryJumpOver(Unit self) {
        int dx = 0;
        int dy = 0;
        int facing;
        if ((facing = self.stats[5]) == 2) {
            dx = 1;
        } else if (facing == 6) {
            dx = -1;
        }
        if (facing == 0) {
            dy = -1;
        } else if (facing == 4) {
            dy = 1;
        }
        final int tileX = (self.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.x)) / 8;
        final int tileY = (self.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.y)) / 8;
        if (!GameScreen.tileTypeInMask(tileX, tileY, 64)
            || !Collision.isDirectionHeld(self.facing)
            || System.currentTimeMillis() - MathUtil.lastTime < 420L) {
            return false;
        }
        int steps = 0;
        boolean landingFound = false;
        int nextX = tileX + dx;
        int nextY = tileY + dy;
        // A flagged cell ahead needs a kind-8 unit aligned with the facing: stats[1] of 0 allows
        // horizontal pushes, 1 allows vertical ones.
        if (GameScreen.tileTypeInMask(nextX, nextY, 32)) {
            boolean allow = false;
            final Entity blocker = findUnitAt(nextX, nextY);
            if (blocker != null) {
                if (blocker.role == 8) {
                    switch (blocker.stats[1]) {
                        case 0:
                            allow = self.stats[5] == 2
                                || self.stats[5] == 6;
                            break;
                        case 1:
                            allow = self.stats[5] == 0
                                || self.stats[5] == 4;
                            break;
                    }
                }
            }
            if (!allow) {
                return false;
            }
            // Looks up to three tiles past the blocker for the first tile outside mask 32 whose
            // type passes isInRange. steps counts from the start tile, so the landing is 2 to 4
            // tiles away: facing 2 from tile 10 with the blocker at 11 lands at 12 with steps 2.
            for (int i = 1; i < 4; i++) {
                nextX += dx;
                nextY += dy;
                if (!GameScreen.tileTypeInMask(nextX, nextY, 32) && isInRange(SceneLogic.getTileType(nextX, nextY))) {
                    landingFound = true;
                    steps = i + 1;
                    break;
                }
            }
        }
        // The landing point is the centre of the landing cell, stored in fixed point in stats[14]
        // and stats[15]. The offsets split the distance evenly over the frames of animation 61 for
        // facing 0 or 62 otherwise. Example: steps 2 gives offX 16, and self at pixel 83 lands at
        // (83 + 16) / 8 * 8 + 4 = 100. Facing 0 aims 10 pixels higher first.
        if (landingFound) {
            final int offX = dx * steps << 3;
            int offY = dy * steps << 3;
            if (facing == 0) {
                offY -= 10;
            }
            final int cellX = (((self.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.x)) + offX) / 8 << 3) + 4;
            self.stats[14] = (cellX < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(cellX));
            final int cellY = (((self.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.y)) + offY) / 8 << 3) + 4;
            self.stats[15] = (cellY < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(cellY));
            final int frames = self.frameDuration(facing == 0 ? 61 : 62);
            self.offsetX = (self.stats[14] - self.x) / frames;
            self.offsetY = (self.stats[15] - self.y) / frames;
        }
        return landingFound;
    }

    /**
     * Runs when a trigger unit is met. It does nothing on screen type 2, and the blocked trigger
     * only requests its screen.
     */
    static void enterTrigger(Unit self) {
        if (GameScreen.screenType == 2) {
            return;
        }
        if (blockedTriggerId == self.serial) {
            if (lastBlockedTriggerId != self.serial) {
                lastBlockedTriggerId = (short) self.serial;
                Collision.requestScreen(22);
            }
            return;
        }
        // Reaching a trigger other than the last one clears the checkpoint before the snapshot
        // copies it, so the saved checkpoint is -1 for a new trigger.
        if (lastTriggerId != self.serial) {
            GameScreen.checkpoint = -1;
            lastTriggerId = (short) self.serial;
        }
        if (GameScreen.highlightIndex > -1) {
            SceneLogic.playTrack(9, 1);
        }
        // Snapshot the game state when a new trigger is reached.
        if ((self.stats[1] != 2 || !saveSuppressed) && pendingSlot != (short) self.serial && !GameScreen.saveLocked) {
            // pendingSlot stops the same trigger from saving twice in a row, and nothing is saved
            // while saveLocked. Player position is stored in whole pixels as shorts. activeMember
            // -1 is stored as 3, and missing or passive party members are stored as -1 pairs.
            pendingSlot = (short) self.serial;
            GameScreen.highlightIndex = -1;
            GameScreen.saveDirty = true;
            GameScreen.savedBoost = GameScreen.boostLevel;
            GameScreen.savedGold = GameScreen.gold;
            GameScreen.saveDirty = true;
            GameScreen.savedCheckpoint = GameScreen.checkpoint;
            GameScreen.savedPlayerX = (short) ((GameScreen.player.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(GameScreen.player.x)));
            GameScreen.savedPlayerY = (short) ((GameScreen.player.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(GameScreen.player.y)));
            GameScreen.savedSkipIntro = ActorLogic.skipIntro;
            GameScreen.savedMember = GameScreen.activeMember < 0 ? (byte) 3 : (byte) GameScreen.activeMember;
            GameScreen.savedSlotMask = 0;
            for (int i = 0; i < 3; i++) {
                GameScreen.savedSlotMask |= (slotOwned[i] ? 1 : 0) << i;
                GameScreen.savedAmmo[i] = (short) slotAmmo[i];
            }
            if (GameScreen.player != null && equipped != null) {
                GameScreen.savedEquipped = equipped[0];
            } else {
                GameScreen.savedEquipped = -1;
            }
            for (int i = 0; i < 3; i++) {
                final int idx = i << 1;
                if (GameScreen.partyIds[i] != -1 && !entities[GameScreen.partyIds[i]].passive) {
                    GameScreen.savedPositions[idx] = (short) ((entities[GameScreen.partyIds[i]].x < 0 ? -1 : 1)
                        * MathUtil.fromFixed(Math.abs(entities[GameScreen.partyIds[i]].x)));
                    GameScreen.savedPositions[idx + 1] = (short) ((entities[GameScreen.partyIds[i]].y < 0
                            ? -1
                            : 1)
                        * MathUtil.fromFixed(Math.abs(entities[GameScreen.partyIds[i]].y)));
                } else {
                    GameScreen.savedPositions[idx] = -1;
                    GameScreen.savedPositions[idx + 1] = -1;
                }
            }
            // Upgrade levels of slots 1 and 2 are packed three bits apart: levels 2 and 5 give 2 |
            // 5 << 3 = 42. Each level must fit in 0 to 7 to keep the fields apart.
            GameScreen.savedUpgrades = 0;
            for (int i = 0; i < 2; i++) {
                GameScreen.savedUpgrades |= GameScreen.upgrades[i + 1] << i * 3;
            }
        }

        // Direction-gated triggers: command 164 fires only while the player faces stats[10], and
        // command 170 only while the player faces stats[8].
        if (self.stats[1] == 1 && self.stats[7] == 164 && GameScreen.player.facing != self.stats[10]) {
            return;
        }
        if (self.stats[1] == 1 && self.stats[7] == 170 && GameScreen.player.facing != self.stats[8]) {
            return;
        }
        // Mode bit 4 marks the trigger as already run. handleEvent events 10 and 11 clear it, and
        // kind-2 triggers clear it below, so a trigger fires once per clear.
        if ((self.mode & 4) != 0) {
            return;
        }
        self.mode |= 4;
        // Bit 4 has just been set, so this chain always clears highlighted and never reaches its
        // last branch.
        if ((self.mode & 2) != 0) {
            self.highlighted = false;
        } else if ((self.mode & 4) != 0) {
            self.highlighted = false;
        } else {
            self.mode &= ~4;
        }
        switch (self.stats[1]) {
            case 1: // fall through
            case 2:
                // Command 164 with non-negative stats[8] and stats[9] moves the player to self's
                // position plus half of stats[2] and stats[3] in pixels, centring it on a box of
                // that size.
                if (self.stats[1] == 1
                    && self.stats[7] == 164
                    && self.stats[8] >= 0
                    && self.stats[9] >= 0) {
                    GameScreen.player.setPosition(
                        self.x
                            + (self.stats[2] >> 1 < 0 ? -1 : 1)
                                * MathUtil.toFixed(
                                    Math.abs(
                                        self.stats[2]
                                            >> 1
                                    )
                                ),
                        self.y
                            + (self.stats[3] >> 1 < 0 ? -1 : 1)
                                * MathUtil.toFixed(
                                    Math.abs(
                                        self.stats[3]
                                            >> 1
                                    )
                                )
                    );
                }
                // Kind 2 re-arms at once by clearing bit 4 and never forwards. Kind 1 with
                // stats[6] above 0 hands the command to that entity and returns. Otherwise the
                // dialog is cleared and stats[7] to stats[10] run as a command.
                boolean move = true;
                if (self.stats[1] == 2) {
                    move = false;
                    self.mode &= ~4;
                }
                if (move && self.stats[6] > 0) {
                    SceneLogic.sendToEntity(self.stats[6], self.stats[7], self.stats[8], self.stats[9]);
                    return;
                }
                GameScreen.activeDialog = null;
                Collision.applyCommand(self.stats[7], self.stats[8], self.stats[9], self.stats[10]);
                break;
        }
    }

    /**
     * Event 10 clears the run bit and replays enterTrigger. Event 11 highlights the unit and may
     * record it for tracking, and event 12 removes the highlight; other events do nothing.
     */
    static void handleEvent(int event, Unit self) {
        switch (event) {
            case 10:
                self.mode &= ~4;
                enterTrigger(self);
                break;

            case 11:
                self.highlighted = true;
                self.mode &= ~4;
                // With mode bit 2 set or mode 0, the unit becomes the highlighted entity: it is
                // drawn at layer -10, and its box centre is stored in highlightX and highlightY in
                // fixed point.
                if ((self.mode & 2) != 0 || self.mode == 0) {
                    GameScreen.highlightIndex = Entity.indexOf(self.serial);
                    entities[GameScreen.highlightIndex].layer = -10;
                    GameScreen.highlightX = entities[GameScreen.highlightIndex].bounds[0]
                            + entities[GameScreen.highlightIndex].bounds[2]
                        >> 1;
                    GameScreen.highlightY = entities[GameScreen.highlightIndex].bounds[1]
                            + entities[GameScreen.highlightIndex].bounds[3]
                        >> 1;
                    if (GameScreen.trackingEnabled) {
                        // trackedIds holds serials at even indexes, each followed by a number at
                        // the next odd index. trackedTotal sums those numbers up to the match: for
                        // {7, 3, 9, 4, 12, 0} and serial 12 it adds 3 and 4, giving a total of 7
                        // and index 4. A match on the first entry gives index 0 and total 0. No
                        // match leaves the index at -1, with every number but the last summed.
                        final int count = GameScreen.trackedIds.length >> 1;
                        GameScreen.trackedIndex = -1;
                        GameScreen.trackedTotal = 0;
                        if (GameScreen.trackedIds[0] != self.serial) {
                            for (int i = 1; i < count; i++) {
                                final int pairIndex = i << 1;
                                GameScreen.trackedTotal += GameScreen.trackedIds[pairIndex - 1];
                                if (GameScreen.trackedIds[pairIndex] == self.serial) {
                                    GameScreen.trackedIndex = pairIndex;
                                    Renderer.refresh(1);
                                    break;
                                }
                            }
                        } else {
                            GameScreen.trackedIndex = 0;
                        }
                    }
                }
                if (self.stats[1] == 14) {
                    eventState = 0;
                }
                break;

            case 12:
                self.highlighted = false;
                break;
        }
    }

    static void setFlags(int flags, Unit self) {
        self.mode = flags;
    }

    // After an input the unit is sent to the point it aims at. Driven by keys that point is where
    // it stands (it used to be the map origin, a fresh zero vector), so it neither turns, nor
    // restarts its walk, nor moves.
    static void updateTarget(Unit self) {
        final int[] origin = GameScreen.makeVector(self.x, self.y);
        final int[] delta = GameScreen.subtractVectors(
                new int[]{origin[0], origin[1]},
                new int[]{self.x, self.y}
            );
        self.facing = (byte) (delta[0] == 0 && delta[1] == 0 ? self.facing : GameScreen.directionOf(delta, emptyPair));
        if (delta[0] != 0 || delta[1] != 0) self.playDirectional(5, -1);
        self.setPosition(origin[0], origin[1]);
    }

    /**
     * Runs only when nearestSlot is 0 or more, and it does not reset nearestSlot.
     */
    static void applyPendingMove(Unit self) {
        int i;
        Unit other;
        if (nearestSlot > -1) {
            // findOverlappingMember sets nearestSlot only to -1 or 0..2, so this merge branch runs only
            // if it is set elsewhere.
            if (nearestSlot > 3 && nearestTarget != -1) {
                GameScreen.activeMember = -1;
                for (i = 0; i < 3; i++) {
                    if (GameScreen.partyIds[i] != mergedMemberId) {
                        continue;
                    }
                    GameScreen.activeMember = i;
                    break;
                }
                other = (Unit) entities[nearestTarget];
                self.facing = other.facing;
                self.x = other.x;
                self.y = other.y;
                entities[mergedMemberId].passive = true;
                Collision.refreshParty();
                carrying = true;
                // animId is brought back to its base frame by removing the facing offset
                // moveCreature adds (facing 6 removes 2) before it is replayed through
                // playDirectionalAnim. The takeover branch below does the same.
                if (self.facing < 5) {
                    self.animId -= self.facing;
                } else {
                    self.animId -= 8 - self.facing;
                }
                self.playDirectionalAnim(self.animId, self.animSub, true);
                self.updateBounds();
                mergedMemberId = -1;
                // other is placed 2560 fixed-point units right of and below self, then
                // tryStepToward looks for a free cell beside self's box. On failure it is put at
                // that same offset again.
                other.setPosition(self.x + 2560, self.y + 2560);
                if (!tryStepToward(other, self.bounds, other.facing)) {
                    other.setPosition(self.x + 2560, self.y + 2560);
                }
                other.mirrored = false;
                other.stats[4] = 24;
                other.changeState(2);
                other.updateBounds();
            } else {
                // menuState 3 drops to 1 and starts effect animation 9; any other state is reset
                // to 0.
                if (GameScreen.menuState == 3) {
                    GameScreen.menuState = 1;
                    GameScreen.effectRenderer.setAnimation(9, -1);
                } else {
                    GameScreen.menuState = 0;
                }
                // Takes over the party member in nearestSlot: self copies its position and facing,
                // and the member turns passive. carrying is set, so the applyFlags call at the end
                // can switch to slot 1 or 0.
                GameScreen.activeMember = nearestSlot;
                self.x = entities[GameScreen.partyIds[nearestSlot]].x;
                self.y = entities[GameScreen.partyIds[nearestSlot]].y;
                entities[GameScreen.partyIds[nearestSlot]].passive = true;
                self.facing = entities[GameScreen.partyIds[nearestSlot]].facing;
                i = 0;
                // Removes the member from drawList by moving the last entry into its place, so the
                // draw order of the rest is not kept.
                while (i < drawCount) {
                    if (drawList[i] == GameScreen.partyIds[nearestSlot]) {
                        drawList[i] = drawList[--drawCount];
                        break;
                    }
                    i++;
                }
                Collision.refreshParty();
                carrying = true;
                if (self.facing < 5) {
                    self.animId -= self.facing;
                } else {
                    self.animId -= 8 - self.facing;
                }
                self.playDirectionalAnim(self.animId, self.animSub, true);
                self.updateBounds();
            }
            ActorLogic.applyFlags();
        }
    }

    /**
     * (direction + 4) % 8 is the reverse of direction. The target counts as behind when that
     * reverse is within one step of facing, and the value 7 covers the wrap between 0 and 7.
     * Facing 0 therefore rejects directions 3, 4 and 5 and accepts the other five.
     */
    private static boolean isNotBehind(int direction, int facing) {
        return Math.abs((direction + 4) % 8 - facing) > 1 && Math.abs((direction + 4)
            % 8 - facing) != 7;
    }

    /**
     * Works on the tile under self. When that tile is in mask 64, its neighbours are checked left,
     * up, down, right, and the first in mask 131072 holding a role-8 unit becomes partner, with
     * its side code in stats[9]. stats[9] is reset to -1 on each call, but partner keeps its old
     * value on a miss.
     */
    static boolean detectAdjacentObject(Unit self) {
        final int tileX = (self.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.x)) / 8;
        final int tileY = (self.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.y)) / 8;
        self.stats[9] = -1;
        final int[][] neighbours =
            {
                {tileX - 1, tileY, 6},
                {tileX, tileY - 1, 0},
                {tileX, tileY + 1, 4},
                {tileX + 1, tileY, 2}
            };
        if (GameScreen.tileTypeInMask(tileX, tileY, 64)) {
            for (int i = 0; i < neighbours.length; i++) {
                if (!GameScreen.tileTypeInMask(neighbours[i][0], neighbours[i][1], 131072)) {
                    continue;
                }
                final Unit found = findUnitAt(
                    neighbours[i][0],
                    neighbours[i][1]
                );
                if (found != null) {
                    self.partner = found;
                    self.stats[9] = neighbours[i][2];
                    break;
                }
            }
        }
        // stats[10] stays 1 once set; a later miss does not clear it.
        if (self.stats[9] != -1) {
            self.stats[10] = 1;
        }
        return self.stats[10] == 1;
    }

    /**
     * Only modes 128 and 130 aim. Any other mode clears screenChanged and returns before
     * self.target is touched, so the old target stays stored.
     */
    static void updateTargetUnit(Unit self) {
        if (self.mode != 128 && self.mode != 130) {
            screenChanged = false;
            return;
        }
        Unit chosen;
        if ((chosen = chooseTarget(self)) == null) {
            screenChanged = false;
            // With no target, dummyTarget goes 64 units ahead along the facing, starting from the
            // facing's lookupBytes offset. It is pulled back to hitPoint when the line to that
            // point is blocked.
            final int offsetX = lookupOffset(0, self.facing, false);
            final int offsetY = lookupOffset(0, self.facing, true);
            dummyTarget.setPosition(
                applyTypeAdd(
                    self.x + (offsetX < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(offsetX)),
                    self.facing,
                    MathUtil.toFixed(64)
                ),
                applyTypeSub(
                    self.y + (offsetY < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(offsetY)),
                    self.facing,
                    MathUtil.toFixed(64)
                )
            );
            if (!Collision.traceLine(
                (self.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.x)),
                (self.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(self.y)),
                (dummyTarget.x < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(dummyTarget.x)),
                (dummyTarget.y < 0 ? -1 : 1) * MathUtil.fromFixed(Math.abs(dummyTarget.y)),
                hitPoint
            )) {
                dummyTarget.setPosition(
                    (hitPoint[0] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(hitPoint[0])),
                    (hitPoint[1] < 0 ? -1 : 1) * MathUtil.toFixed(Math.abs(hitPoint[1]))
                );
            }
        } else if (chosen != null) {
            // A new target resets the aim. Two thirds of the scratchBox height lifts the aim
            // point, so a box 24 high gives 16, and the aim frames restart. Only role 6 refreshes
            // scratchBox here; other roles use whatever it last held.
            if (chosen != self.target) {
                if (chosen.role == 6) {
                    chosen.getBounds(scratchBox);
                }
                aimOffsetX = 0;
                aimOffsetY = scratchBox[3]
                        - scratchBox[1]
                    << 1;
                aimOffsetY /= 3;
                aimFrameB = aimStartB;
                aimFrameA = aimStartA;
            }
            dummyTarget.setPosition(chosen.x, chosen.y - aimOffsetY);
            if (self.mode == 131 && self.stats[11] > 0) {
                self.stats[11]--;
            }
            // equipped is non-null here, because chooseTarget returns null without it.
            // screenChanged is false while state[2] is marked empty; otherwise it tells whether
            // the aim point lies inside viewBounds.
            if (equipped[4] == 1) {
                screenChanged = false;
            } else {
                screenChanged = Collision.inBounds(
                    dummyTarget.x,
                    dummyTarget.y,
                    GameScreen.viewBounds
                );
            }
        }
        // Stored even when null, so the next chooseTarget call starts with no current target.
        self.target = chosen;
    }
}
