/*
 * Gathers the static helpers that run the game's screens, working almost entirely through shared
 * GameScreen, Unit and Entity fields rather than return values. runCommand performs numbered
 * start-up loading steps, and runScreenInit and runScreenTick do the same for stage loading and
 * stage restarts. A 32-byte save record is packed by saveGame and unpacked in runCommand case 2.
 * saveFrameState copies live values into the saved* fields, and applySavedState puts them back
 * onto the player and party. The rest draws the HUD, menus, panels and numbers, maps keys to
 * actions, does vector and direction math, and interprets script commands in applyCommand.
 * Resource reads need MathUtil.openResource before them and closeResource after, and drawing
 * assumes a 128 by 160 display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, and the class is final, so it is used only as a namespace. Fields
 * are reached through GameScreen explicitly even though the class extends it.
 */
public final class Collision extends GameScreen {
    /**
     * The screen is not switched here: only the target id and the pending flag are stored, and
     * MathUtil.resetKeys clears key state before the change is handled.
     */
    public static void requestScreen(int id) {
        GameScreen.nextScreenId = id;
        GameScreen.screenChangePending = true;
        MathUtil.resetKeys();
    }

    /**
     * Numbers not listed, such as 14 or 23, fall to the default branch and do nothing, as do the
     * cases that only return.
     */
    public static final void runCommand(int command) {
        switch (command) {
            case 1:
                return;
            case 2:
                try {
                    try {
                        // A read failure is turned into null, so a missing and an unreadable
                        // record both take the reset path below.
                        GameScreen.saveBytes = MathUtil.readRecord("RDR");
                    } catch (Exception e) {
                        GameScreen.saveBytes = null;
                    }
                    // A record of any length other than 32 bytes is discarded. A zeroed buffer
                    // gets the resetStateValues defaults, and saveGame writes them at once, so the
                    // next launch finds a valid record.
                    if (GameScreen.saveBytes == null || GameScreen.saveBytes.length != 32) {
                        GameScreen.saveBytes = new byte[32];
                        resetStateValues();
                        saveGame();
                        return;
                    }
                    // readByteAt and readShortAt move saveStream.pos to an absolute offset on
                    // every call, so the fields below can be read in any order.
                    GameScreen.saveStream = new ByteStream(GameScreen.saveBytes);
                    GameScreen.savedBoost = extractBits(0, 8, GameScreen.settingsByte);
                    // Byte 0 layout, as packed by saveGame: bit 0 sound, bit 1 vibration, bits 2
                    // to 4 unlocked chapters, bits 5 to 7 stage index.
                    GameScreen.settingsByte = readByteAt(0);
                    GameScreen.soundOn = extractBits(0, 1, GameScreen.settingsByte) > 0;
                    GameScreen.vibration = extractBits(1, 1, GameScreen.settingsByte) > 0;
                    GameScreen.unlockedChapters = (byte) extractBits(2, 3, GameScreen.settingsByte);
                    // Example: settings byte 0b01001011 gives sound on, vibration on,
                    // unlockedChapters (0b01001011 >> 2) & 7 = 2, and stageIndex (>> 5) & 7 = 2.
                    GameScreen.stageIndex = extractBits(5, 3, GameScreen.settingsByte);
                    // A stored stage index at or beyond chapterCount maps back to -1. This mirrors
                    // saveGame, which writes chapterCount when stageIndex is -1.
                    GameScreen.stageIndex = GameScreen.stageIndex < (byte) GameScreen.chapterCount ? GameScreen.stageIndex : -1;
                    // Byte 1: the low four bits hold the boost level and bits 4 to 6 the slot mask
                    // built in saveFrameState.
                    GameScreen.progressByte = readByteAt(1);
                    // This overwrites the savedBoost value assigned from settingsByte a few lines
                    // earlier, so only the value from byte 1 survives.
                    GameScreen.savedBoost = extractBits(0, 4, GameScreen.progressByte);
                    GameScreen.savedSlotMask = (byte) extractBits(4, 3, GameScreen.progressByte);
                    // Byte 2, as saveGame packs it: bits 0 to 2 hold the equipped slot, where 3
                    // stands for none and is turned back into -1 here. Bits 3 to 5 hold the party
                    // member, where 3 also means none, and bit 6 holds the leader flag.
                    GameScreen.partyByte = readByteAt(2);
                    GameScreen.savedEquipped = extractBits(0, 3, GameScreen.partyByte);
                    if (GameScreen.savedEquipped == 3) GameScreen.savedEquipped = -1;
                    GameScreen.savedMember = (byte) extractBits(3, 3, GameScreen.partyByte);
                    GameScreen.leaderActive = extractBits(6, -4, GameScreen.partyByte) > 0;
                    // Three x,y short pairs start at offset 3, four bytes per pair. For i = 1, x
                    // is read at 7 and y at 9, so the pairs fill offsets 3 to 14.
                    for (int i = 0; i < 3; i++) {
                        GameScreen.savedPositions[i << 1] = readShortAt(3 + ((i << 1) << 1));
                        GameScreen.savedPositions[(i << 1) + 1] = readShortAt(3 + (((i << 1) + 1) << 1));
                    }
                    // Both the saved and the live gold take the stored value, so the game starts
                    // at the saved total without a separate restore step.
                    GameScreen.savedGold = GameScreen.gold = readShortAt(15);
                    // A pending slot of -1 means nothing is selected. Any value of 0 or more sets
                    // continuing.
                    GameScreen.continuing = (Unit.pendingSlot = readShortAt(17)) > -1;
                    // Ammo for the three slots sits at offsets 19, 21 and 23. Bytes 25 and 26 are
                    // neither read here nor written by saveGame.
                    for (int i = 0; i < 3; i++) {
                        GameScreen.savedAmmo[i] = readShortAt(19 + (i << 1));
                    }
                    // The player position is stored in whole units. applySavedState converts it to
                    // fixed point.
                    GameScreen.savedPlayerX = readShortAt(27);
                    GameScreen.savedPlayerY = readShortAt(29);
                    // Byte 31 holds two 3-bit upgrade levels in the layout built by
                    // saveFrameState.
                    GameScreen.savedUpgrades = readByteAt(31);
                    return;
                } catch (Exception e2) {
                    return;
                }
            case 3:
                MathUtil.setEncoding("UTF-8");
                return;
            case 4:
                return;
            case 5:
                try {
                    // The catch repeats the same setup call once. If the second call also throws,
                    // the exception leaves runCommand.
                    InputKeys.setupInput(GloftWWGU.instance, GloftWWGU.game, 128, 160);
                    return;
                } catch (Exception e3) {
                    InputKeys.setupInput(GloftWWGU.instance, GloftWWGU.game, 128, 160);
                    return;
                }
            case 6:
                // Resource "/3" is left open so that case 8 can load the character map from entry
                // 3. Case 9 closes it.
                MathUtil.openResource("/3");
                return;
            case 7:
                loadMenuAssets();
                return;
            case 8:
                // These lines are the same as the ones in loadMenuAssets. Each run calls
                // growFontHeight again, adding another pixel to fonts[1].
                GameScreen.fonts[1].setCharMap((short[]) MathUtil.loadObject(3));
                growFontHeight();
                return;
            case 9:
                MathUtil.closeResource();
                return;
            case 10:
                loadSoundData();
                return;
            case 11:
                ensureImages();
                return;
            case 12:
                // Unlike the neighbouring cases, this one opens and closes "/5" itself, decoding
                // entry 0 as the image in images[0].
                MathUtil.openResource("/5");
                byte[] imageBytes = MathUtil.readBytes(0);
                GameScreen.images[0] = Image.createImage(imageBytes, 0, imageBytes.length);
                MathUtil.closeResource();
                return;
            case 13:
                // Resource "/4" stays open for cases 16 and 17, which read banks 3 and 4 from it.
                // Case 20 closes it.
                MathUtil.openResource("/4");
                return;
            case 15:
                return;
            case 16:
                // Bank 3 is loaded only when missing, since startIntro may already have loaded it.
                // Case 17 reloads bank 4 every time.
                if (GameScreen.imageBanks[3] == null) {
                    GameScreen.imageBanks[3] = loadBank(3, 44L);
                    return;
                }
                return;
            case 17:
                GameScreen.imageBanks[4] = loadBank(4, 44L);
                return;
            case 18:
                return;
            case 19:
                return;
            case 20:
                MathUtil.closeResource();
                return;
            case 21:
                return;
            case 22:
                // Sets the load step directly to 23, jumping the shared step counter rather than
                // returning a value.
                GameScreen.loadStep = 23;
                return;
            case 24:
                return;
            case 25:
                return;
            case 26:
                // The table is allocated with 24 entries. Entries 20 to 23 are not assigned and
                // keep the default 0, like the entries set to 0 explicitly.
                GameScreen.levelTable = new int[24];
                GameScreen.levelTable[0] = 0;
                GameScreen.levelTable[1] = 21;
                GameScreen.levelTable[2] = 32;
                GameScreen.levelTable[3] = 23;
                GameScreen.levelTable[4] = 24;
                GameScreen.levelTable[5] = 25;
                GameScreen.levelTable[6] = 0;
                GameScreen.levelTable[7] = 0;
                GameScreen.levelTable[8] = 21;
                GameScreen.levelTable[9] = 0;
                GameScreen.levelTable[10] = 23;
                GameScreen.levelTable[11] = 25;
                GameScreen.levelTable[12] = 24;
                GameScreen.levelTable[13] = 0;
                GameScreen.levelTable[14] = 32;
                GameScreen.levelTable[15] = 0;
                GameScreen.levelTable[16] = 0;
                GameScreen.levelTable[17] = 0;
                GameScreen.levelTable[18] = 25;
                GameScreen.levelTable[19] = 26;
                return;
            default:
                return;
        }
    }

    // Makes every pixel whose RGB equals the given color fully transparent.
    static void replaceColor(ImageBank bank, int key, int color, int replacement) {
        if (bank.palettes == null) {
            return;
        }
        // Only palette 0 is changed. Other palettes in the bank keep the colour.
        int[] pixels = bank.palettes[0];
        for (int i = 0; i < pixels.length; i++) {
            // The comparison masks off the alpha byte, so a pixel matches whatever its current
            // alpha is. The assignment keeps its RGB and clears only the alpha.
            if ((pixels[i] & 0xffffff) == color) {
                pixels[i] = 0 | pixels[i] & 0xffffff;
            }
        }
    }

    /**
     * With mask 44, indexes 2, 3 and 5 go through GameScreen.resetBank, and every other index gets
     * GameScreen.paletteId instead.
     */
    static ImageBank loadBankDefault(int index) {
        return loadBank(index, 44L);
    }

    /**
     * Parses a stage's placement data into entities and waypoints. The data is a run of records
     * made of little-endian 16-bit words, each record 5 words plus the extra-word count stored in
     * its fifth word. Type 44 records add their words 2 and 3 as a waypoint, and every other
     * record becomes an entity through Entity.newEntity.
     */
    private static void buildPaths(byte[] data) {
        int offset = 0;
        // A partyIds slot of -1 marks a party slot with no member, which applySavedState and
        // refreshParty check before using the slot.
        Unit.nearestTarget = -1;
        for (int i = 0; i < 3; i++) {
            GameScreen.partyIds[i] = -1;
        }
        // The camera entity is created before any record entity, and the waypoint buffer is reset,
        // so a rebuild at stage restart starts from an empty path.
        GameScreen.camera = Entity.newEntity(new int[]{3, -1, 0, 0, 0});
        GameScreen.bossMode = false;
        GameScreen.pathWriteIndex = 0;
        GameScreen.pathCountA = 0;
        GameScreen.pathPoints = new short[20];
        // A record that runs past the end of data throws rather than being skipped, so the data
        // must end exactly on a record boundary.
        while (offset < data.length) {
            // The count word is read from bytes 8 and 9 of the record. Example: bytes 03 00 there
            // give 3 + 5 = 8 words, so the record takes 16 bytes.
            int recordLen = ((data[offset + 8 + 1] & 255) << 8 | (data[offset + 8] & 255)) + 5;
            int[] record = new int[recordLen];
            for (int j = 0; j < recordLen; j++) {
                // Each word is sign-extended through the short cast, so waypoint and entity values
                // can be negative.
                record[j] = (short) ((data[offset + 1] & 255) << 8 | (data[offset] & 255));
                offset += 2;
            }
            // pathPoints holds 20 shorts, which is room for ten type-44 waypoints.
            if (record[0] != 44) {
                Entity.newEntity(record);
            } else {
                GameScreen.pathPoints[GameScreen.pathWriteIndex++] = (short) record[2];
                GameScreen.pathPoints[GameScreen.pathWriteIndex++] = (short) record[3];
            }
        }
        // pathLength counts x,y pairs, so four waypoints give a pathWriteIndex of 8 and a
        // pathLength of 4. updateUnitAi takes frame counts modulo pathLength, so it needs at least
        // one waypoint.
        GameScreen.pathLength = GameScreen.pathWriteIndex >> 1;
        GameScreen.pathHits = null;
        // One hit entry per waypoint, every one starting at -1.
        GameScreen.pathHits = new short[GameScreen.pathLength];
        for (int i = 0; i < GameScreen.pathLength; i++) {
            GameScreen.pathHits[i] = -1;
        }
    }

    /**
     * The object is loaded only once, while soundData is null. Later calls just open and close
     * "/17".
     */
    private static void loadSoundData() {
        MathUtil.openResource("/17");
        if (GameScreen.soundData == null) {
            GameScreen.soundData = (byte[]) MathUtil.loadObject(20);
        }
        MathUtil.closeResource();
    }

    /**
     * The ids are read by drawHud. Clearing hudDirty stops drawHud from blacking out the bottom
     * bar before drawing them.
     */
    public static void setSoftKeys(int left, int right, boolean b) {
        GameScreen.iconLeft = left;
        GameScreen.iconRight = right;
        GameScreen.hudDirty = false;
    }

    /**
     * Draws the two soft-key labels in the bottom bar. Ids 0, 1, 2, 5, 120 and 121 are drawn as
     * bank frames, and any other id is drawn as text from getText.
     */
    public static void drawHud() {
        if (GameScreen.gapTimer > 0 || GameScreen.screenId == 4) {
            return;
        }
        // When hudDirty is set, the 128 by 20 strip at y 140 is cleared to opaque black before the
        // keys are drawn over it.
        if (GameScreen.hudDirty) {
            MathUtil.setColor(-16777216);
            MathUtil.fillRect(0, 140, 128, 20);
        }
        if (GameScreen.fonts[0] == null) {
            return;
        }
        GameScreen.fonts[0].setPalette(1);
        // Id 120 draws frame 7 of bank 4 only while the player's mode is not 1 and Unit.skipIntro
        // is set, and otherwise draws nothing. Text ids are drawn at x 5 with anchor 36.
        if (GameScreen.iconLeft != -1) {
            switch (GameScreen.iconLeft) {
                case 0:
                case 1:
                    GameScreen.imageBanks[3].drawFrame(MathUtil.graphics, 0, 10, 157, 0);
                    break;
                case 120:
                    if (GameScreen.player.mode != 1 && Unit.skipIntro) {
                        GameScreen.imageBanks[4].drawFrame(MathUtil.graphics, 7, 10, 157, 0);
                        break;
                    }
                    break;
                case 121:
                    GameScreen.imageBanks[3].drawFrame(MathUtil.graphics, 2, 10, 157, 0);
                    break;
                default:
                    GameScreen.fonts[0].drawString(MathUtil.graphics, getText(GameScreen.iconLeft), 5, 155, 36);
                    break;
            }
        }
        // Frames are placed near the right edge at x 118, or x 114 for id 5. Id 4 is text drawn on
        // the left at x 5, the same place as left-side text.
        if (GameScreen.iconRight != -1) {
            switch (GameScreen.iconRight) {
                case 2:
                    GameScreen.imageBanks[3].drawFrame(MathUtil.graphics, 1, 118, 157, 0);
                    return;
                case 4:
                    GameScreen.fonts[0].drawString(MathUtil.graphics, getText(GameScreen.iconRight), 5, 155, 36);
                    return;
                case 5:
                    GameScreen.imageBanks[3].drawFrame(MathUtil.graphics, 3, 114, 157, 0);
                    return;
                case 121:
                    GameScreen.imageBanks[3].drawFrame(MathUtil.graphics, 2, 118, 157, 0);
                    return;
                default:
                    // Right-side text uses anchor 40 at x 123, against the right edge, where
                    // left-side text uses anchor 36 at x 5.
                    GameScreen.fonts[0].drawString(MathUtil.graphics, getText(GameScreen.iconRight), 123, 155, 40);
                    return;
            }
        }
    }

    /**
     * Opens a question box. The earlier soft keys are kept in boxSoftLeft and boxSoftRight so they
     * can be put back when the box closes. A cancelable box shows key 2 on the right, and a box
     * that cannot be cancelled shows no right key.
     */
    public static void showQuestion(int textId, int selection, boolean cancelable) {
        GameScreen.menuState = 1;
        GameScreen.touchEnabled = cancelable;
        GameScreen.boxTextId = textId;
        GameScreen.pendingText = getText(textId);
        GameScreen.menuSelection = selection;
        GameScreen.defaultSelection = selection;
        // The text is wrapped to 98 pixels. textHeight then comes from the static measure state
        // that measureText just filled in.
        GameScreen.currentText = GameScreen.fonts[0].fitText(GameScreen.pendingText, 98);
        GameScreen.fonts[0].measureText(GameScreen.currentText);
        GameScreen.textHeight = ImageBank.getTextHeight();
        GameScreen.boxContentH = GameScreen.fonts[0].getFontHeight() + GameScreen.fonts[0].getLineSpacing();
        GameScreen.boxVisible = true;
        GameScreen.boxSoftLeft = GameScreen.iconLeft;
        GameScreen.boxSoftRight = GameScreen.iconRight;
        if (GameScreen.touchEnabled) {
            setSoftKeys(0, 2, false);
        } else {
            setSoftKeys(0, -1, false);
        }
        // Example: a textHeight of 20 with a font height of 8 and spacing of 2 gives a boxContentH
        // of 10 and a box height of 18 + 20 + 24 + 5 = 67.
        GameScreen.boxHeight = 18 + GameScreen.textHeight + 24 + (GameScreen.boxContentH >> 1);
        GameScreen.needsRedraw = true;
    }

    /**
     * menuItems must have room for items.length entries. The cursor and the scroll both restart at
     * the top.
     */
    public static void setMenuItems(int menuId, int[] items, int rows) {
        GameScreen.menuCount = items.length;
        for (int i = 0; i < GameScreen.menuCount; i++) {
            GameScreen.menuItems[i] = items[i];
        }
        GameScreen.scrollTop = 0;
        GameScreen.visibleRows = rows;
        GameScreen.cursorIndex = 0;
        if (GameScreen.cursorIndex > GameScreen.visibleRows - 1) {
            GameScreen.scrollTop = GameScreen.cursorIndex - (GameScreen.visibleRows - 1);
        }
    }

    /**
     * Once the item is found, each later entry takes the value of its successor, closing the gap
     * and dropping the count by one. Example: [5, 7, 9] with 7 removed becomes [5, 9]. The last
     * shift reads one entry past menuCount, so menuItems needs that extra slot.
     */
    public static void removeMenuItem(int item, boolean b) {
        boolean found = false;
        for (int i = 0; i < GameScreen.menuCount; i++) {
            if (GameScreen.menuItems[i] == item) {
                GameScreen.menuItems[i] |= Integer.MIN_VALUE;
                found = true;
            }
            if (found) {
                GameScreen.menuItems[i] = GameScreen.menuItems[i + 1];
            }
        }
        if (found) {
            GameScreen.menuCount--;
            // A cursor left beyond the shortened list moves back to the first item.
            if (GameScreen.cursorIndex >= GameScreen.menuCount) {
                GameScreen.cursorIndex = 0;
            }
            if (GameScreen.cursorIndex > GameScreen.visibleRows - 1) {
                GameScreen.scrollTop = GameScreen.cursorIndex - (GameScreen.visibleRows - 1);
            }
        }
    }

    /**
     * Draws the menu box centred on the screen, with an optional title and arrows when the list
     * scrolls. GameScreen.menuTop is set for the arrows and for code outside this method.
     */
    public static void drawMenu(Graphics g, int title) {
        int rows = Math.min(GameScreen.menuCount, GameScreen.visibleRows);
        // Rows are centred on y 80. Example: with 3 visible rows, y = 80 - 12 - 4 = 64, and each
        // row adds 12.
        int y = 80 - ((rows - 1) * 12 >> 1) - 4;
        // A title adds two rows of height. Example: 3 rows give 60 pixels without a title and 84
        // with one.
        int panelHeight = (title == -1) ? (12 * (rows - 1) + 36) : (12 * (rows + 1) + 36);
        MathUtil.setClip(0, 0, 128, 160);
        // The precedence is (160 - panelHeight) >> 1, which centres the panel vertically. A
        // 60-pixel panel starts at y 50.
        drawPanel(g, 20, 160 - panelHeight >> 1, 88, panelHeight, 5, 2);
        // The title is drawn 18 pixels above the first row, and the rows then move down 12 to
        // leave room.
        if (title != -1) {
            GameScreen.fonts[1].setPalette(0);
            GameScreen.fonts[1].drawString(g, getText(title), 64, y - 18, 17);
            y += 12;
        }
        GameScreen.menuTop = y;
        for (int i = 0; i < rows; i++) {
            // The modulo keeps the index inside the list while scrollTop stays between 0 and
            // menuCount - visibleRows, as moveMenuCursor keeps it.
            int index = (GameScreen.scrollTop + i) % GameScreen.menuCount;
            if (index >= 0) {
                // The label id is masked to its low 28 bits, removing the sign-bit flag that
                // moveMenuCursor uses to skip items.
                String label = getText(GameScreen.menuItems[index] & 0xfffffff);
                GameScreen.fonts[0].measureText(label.toUpperCase());
                if ((GameScreen.menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    GameScreen.fonts[0].setPalette(1);
                } else if (i + GameScreen.scrollTop == GameScreen.cursorIndex) {
                    GameScreen.fonts[0].setPalette(1);
                    drawCenteredText(g, label.toUpperCase(), y);
                } else {
                    drawLabel(index, y, label);
                }
            }
            y += 12;
        }
        // The arrows, frames 7 and 8 of bank 3, are centred at x 61 just above the first row and
        // just below the last.
        if (GameScreen.menuCount > GameScreen.visibleRows) {
            GameScreen.imageBanks[3].drawFrame(MathUtil.graphics, 7, 61, GameScreen.menuTop - 12 + 5, 0);
            GameScreen.imageBanks[3].drawFrame(MathUtil.graphics, 8, 61, y - 1, 0);
        }
    }

    /**
     * Only ORs the shifted value in. A value wider than its field spills into the next field, so
     * callers must keep each value within its bit width.
     */
    private static byte packBits(int value, int shift, byte bits) {
        return (byte) (bits | value << shift);
    }

    /**
     * Item 3 uses a different colour from the others. The shape is a 2 by 3 cap over a 4 by 6
     * body, running from y - 4 to y + 5.
     */
    static void drawItemPip(Graphics g, int x, int y, int item) {
        int color = (item == 3) ? 13205264 : 10245640;
        g.setColor(color);
        MathUtil.fillRect(g, x + 1, y - 4, 2, 3);
        MathUtil.fillRect(g, x, y - 4 + 3, 4, 6);
    }

    /**
     * Item 1 draws frame 1 of bank 4, and items 0 and 2 (and any negative id) draw frame 2. Items
     * 3 and above are drawn as the coloured pip instead.
     */
    static void drawItemIcon(Graphics g, int x, int y, int item) {
        if (item < 3) {
            if (item == 1) {
                GameScreen.imageBanks[4].drawFrame(g, 1, x, y, 0);
            } else {
                GameScreen.imageBanks[4].drawFrame(g, 2, x, y, 0);
            }
        } else {
            drawItemPip(g, x, y, item);
        }
    }

    /**
     * The track arrays are dropped, and only entry 0 of "/17" is kept, as stage buffer 0 with its
     * findIndex result.
     */
    static void loadStageTables() {
        MathUtil.openResource("/17");
        GameScreen.trackBuffers = null;
        GameScreen.trackLengths = null;
        GameScreen.stageBytes = null;
        GameScreen.musicTypes = null;
        GameScreen.stageBytes = new byte[1][];
        GameScreen.musicTypes = new byte[1];
        GameScreen.stageBytes[0] = MathUtil.readBytes(0);
        MathUtil.closeResource();
        // findIndex runs after the resource is closed, because it works on bytes that have already
        // been read.
        GameScreen.musicTypes[0] = SceneLogic.findIndex(GameScreen.stageBytes[0]);
    }

    /**
     * A track is played once only: playTrack gets 1 as its second argument. Nothing plays while
     * sound is off (mode -1), while repaintFlag is set, or on screen 10.
     */
    private static void tryPlayTrack(int track) {
        if (GameScreen.soundMode == -1 || GameScreen.repaintFlag || GameScreen.screenId == 10) {
            return;
        }
        SceneLogic.playTrack(track, 1);
    }

    static void playMusicForStage() {
        if (GameScreen.soundMode == 1) {
            SceneLogic.playTrack(4, 1);
        } else {
            SceneLogic.playTrack(10, 1);
        }
    }

    /**
     * Draws an edge arrow pointing toward the target, with the remaining distance next to it. It
     * uses the deltaX and deltaY that drawScreenUi computes as player position minus target
     * centre, so it shows nothing new while tilted, when those values are not refreshed.
     */
    static void drawTargetArrow() {
        if (GameScreen.screenType == 2) {
            return;
        }
        if ((GameScreen.inputFlags & 8) == 0) {
            return;
        }
        ImageBank spriteBank = Entity.spriteBanks[1];
        GameScreen.fonts[0].setPalette(1);
        int tilt = 0;
        // When the horizontal offset is at least as large as the vertical one, the arrow sits on
        // the left or right edge. Otherwise it sits on the top or bottom edge.
        if (Math.abs(GameScreen.deltaX) >= Math.abs(GameScreen.deltaY)) {
            tilt = (GameScreen.tilted ? 2 : 0);
            // The arrow slides along the edge in proportion to the slope. Example: deltaX 100 and
            // deltaY -40 give slideY 20, so the arrow is drawn at y 98. Because |deltaY| <=
            // |deltaX| here, slideY stays within ±50.
            int slideY = (GameScreen.deltaX == 0) ? 0 : ((-GameScreen.deltaY * 50) / Math.abs(GameScreen.deltaX));
            // A non-negative deltaX means the player is right of the target, so the arrow goes on
            // the left edge, indented by the tilt.
            if (GameScreen.deltaX >= 0) {
                spriteBank.drawAnimationFrame(MathUtil.graphics, 3, 0, tilt, slideY + 78, 0);
                // The shown distance is the offset minus 25, with a floor of 0. Example: deltaX 30
                // shows 5.
                int distance = (GameScreen.deltaX - 25 < 0) ? 0 : (GameScreen.deltaX - 25);
                int digits = 1;
                // Counts digits so the number starts just right of the arrow. Example: 5 is 1
                // digit, drawn ending at x 20.
                for (int rest = distance; rest > 9; rest /= 10, ++digits) {
                }
                drawNumber(distance, 14 + digits * 6, slideY + 78, false);
            } else {
                spriteBank.drawAnimationFrame(MathUtil.graphics, 1, 0, 128 - tilt, slideY + 78, 0);
                int distance = (-GameScreen.deltaX - 25 < 0) ? 0 : (-GameScreen.deltaX - 25);
                drawNumber(distance, 114, slideY + 78, false);
            }
        } else {
            tilt = (GameScreen.tilted ? 2 : 0);
            int slideX = (GameScreen.deltaY == 0) ? 0 : ((-GameScreen.deltaX * 53) / Math.abs(GameScreen.deltaY));
            if (GameScreen.deltaY >= 0) {
                spriteBank.drawAnimationFrame(MathUtil.graphics, 0, 0, 64 + slideX, tilt + 17, 0);
                int distance = (GameScreen.deltaY - 25 < 0) ? 0 : (GameScreen.deltaY - 25);
                drawNumber(distance, 64 + slideX + 11, 33, false);
            } else {
                int arrowX = 64 + slideX;
                int arrowY = 140 - tilt;
                int labelShift = 0;
                // Arrow x positions from 2 to 55 would overlap the radar box that drawScreenUi
                // draws at x 13 to 44, y 129 to 159. The arrow is raised to y 127 there and the
                // number is lifted 12 pixels.
                if (arrowX >= 2 && arrowX <= 55) {
                    arrowY = 127;
                    labelShift = -12;
                }
                spriteBank.drawAnimationFrame(MathUtil.graphics, 2, 0, arrowX, arrowY, 0);
                int distance = (-GameScreen.deltaY - 25 < 0) ? 0 : (-GameScreen.deltaY - 25);
                drawNumber(distance, 64 + slideX + 11, 124 + labelShift, false);
            }
        }
    }

    /**
     * Units with serial below 1010 count against leftCount and the rest against rightCount. A unit
     * marked needsRetarget leaves its count and recoverState, then respawns at a waypoint outside
     * the view. Units of the second group in mode 8 also step along their offset each call, or
     * jump to an off-view waypoint when blocked.
     */
    static void updateUnitAi(Unit unit) {
        int signX = (unit.x < 0) ? -1 : 1;
        int signY = (unit.y < 0) ? -1 : 1;
        // For the first group, the unit respawns only when stats[4] is -1 or it needs retargeting,
        // and stats[4] is reset to 0 when it does.
        if (unit.serial < 1010) {
            if (unit.needsRetarget) {
                GameScreen.leftCount--;
                GameScreen.recoverState--;
            }
            if (unit.stats[4] != -1 && !unit.needsRetarget) {
                return;
            }
            unit.stats[4] = 0;
        } else {
            // For the second group, stats[4] is reloaded from the current level's typeSizes. While
            // levelTimer is positive this happens every call.
            if (unit.needsRetarget) {
                GameScreen.rightCount--;
                GameScreen.recoverState--;
            }
            if (unit.stats[4] != -1) {
                if (GameScreen.levelTimer > 0) {
                    unit.stats[4] = GameScreen.typeSizes[GameScreen.levelIndex];
                } else if (unit.mode == 8) {
                    int targetX = unit.x + (unit.offsetX << 1);
                    int targetY = unit.y + (unit.offsetY << 1);
                    // When the step is allowed, the unit moves and turns toward the player. The y
                    // difference is taken as target minus player, so positive means the player is
                    // above.
                    if (ActorLogic.canMoveDirection(signX * MathUtil.fromFixed(Math.abs(unit.x)) / 8, signY * MathUtil.fromFixed(Math.abs(unit.y)) / 8, targetX, targetY, 2, unit)) {
                        unit.setPosition(targetX, targetY);
                        // directionIndex returns 7..15, so subtracting 7 indexes directionMap from
                        // 0.
                        unit.facing = Unit.directionMap[directionIndex(GameScreen.player.x - targetX, targetY - GameScreen.player.y) - 7];
                    } else {
                        // The first waypoint tried depends on frameCount and serial, spreading
                        // units over the path. Waypoints are whole units, and the sign is split
                        // off so toFixed always gets a non-negative value: -12 becomes
                        // -toFixed(12).
                        int point = (GameScreen.frameCount + unit.serial) % GameScreen.pathLength;
                        unit.x = ((GameScreen.pathPoints[point << 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[point << 1]));
                        unit.y = ((GameScreen.pathPoints[(point << 1) + 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[(point << 1) + 1]));
                        // Steps forward, wrapping at the end, until a waypoint lies outside
                        // viewBounds. At least one waypoint must lie outside the view, or this
                        // search does not end.
                        while (inBounds(unit.x, unit.y, GameScreen.viewBounds)) {
                            point = (++point == GameScreen.pathLength) ? 0 : point;
                            unit.x = ((GameScreen.pathPoints[point << 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[point << 1]));
                            unit.y = ((GameScreen.pathPoints[(point << 1) + 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[(point << 1) + 1]));
                        }
                        // Marks that the unit was moved by a jump to a waypoint rather than by a
                        // normal step.
                        unit.pathBlocked = true;
                    }
                    ActorLogic.updateSpeed(unit);
                    if (!unit.needsRetarget) {
                        return;
                    }
                }
                if (!unit.needsRetarget) {
                    return;
                }
            }
            unit.stats[4] = GameScreen.typeSizes[GameScreen.levelIndex];
        }
        // The respawn uses the same waypoint search as the mode 8 jump, so a unit never reappears
        // inside the visible area.
        unit.needsRetarget = false;
        int point = (GameScreen.frameCount + unit.serial) % GameScreen.pathLength;
        int spawnX = ((GameScreen.pathPoints[point << 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[point << 1]));
        int spawnY = ((GameScreen.pathPoints[(point << 1) + 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[(point << 1) + 1]));
        while (inBounds(spawnX, spawnY, GameScreen.viewBounds)) {
            point = (++point == GameScreen.pathLength) ? 0 : point;
            spawnX = ((GameScreen.pathPoints[point << 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[point << 1]));
            spawnY = ((GameScreen.pathPoints[(point << 1) + 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.pathPoints[(point << 1) + 1]));
        }
        int waitTicks = unit.waitTicks;
        unit.waitTicks = 0;
        unit.hasMoved = true;
        // When unit 1001 is respawned after dropping to zero health, the next party member is
        // merged first, before health is refilled.
        if (unit.health <= 0 && unit.serial == 1001) {
            ActorLogic.mergeNextMember(unit);
        }
        unit.health = 100;
        unit.setPosition(spawnX, spawnY);
        // Health is refilled to 100, and stuckTicks and movement are reset so that the respawned
        // unit starts moving again.
        unit.stuckTicks = 2999;
        ActorLogic.updateMovement(unit);
    }

    /**
     * Picks the level bracket for the current boost level and sets the action budget. Example:
     * with typeOffsets {0, 5, 10} and boostLevel 7, the loop stops at 2 and levelIndex becomes 1.
     * At or above 10 it stops at 3 and becomes 2.
     */
    static void pickStageSlot() {
        GameScreen.levelIndex = 0;
        // Finds the last level whose start is at or before boostLevel. The loop overshoots by one
        // and is then stepped back. If typeOffsets[0] is greater than boostLevel, levelIndex ends
        // at -1.
        while (GameScreen.levelIndex < 3 && GameScreen.typeOffsets[GameScreen.levelIndex] <= GameScreen.boostLevel) {
            ++GameScreen.levelIndex;
        }
        --GameScreen.levelIndex;
        // Levels with a positive typeSizes entry take their typeCosts entry off the budget of 2.
        // Example: a cost of 1 leaves actionCount at 1.
        GameScreen.levelTimer = 2;
        if (GameScreen.typeSizes[GameScreen.levelIndex] > 0) {
            GameScreen.actionCount = (byte) (2 - GameScreen.typeCosts[GameScreen.levelIndex]);
        } else {
            GameScreen.actionCount = 2;
        }
    }

    /**
     * Puts the saved* fields back onto the live game after a stage has been built for a continued
     * run. buildPaths must already have filled partyIds and entities.
     */
    public static void applySavedState() {
        GameScreen.boostLevel = GameScreen.savedBoost;
        GameScreen.gold = GameScreen.savedGold;
        // Positions were saved in whole units. The sign is split off so toFixed gets the
        // magnitude: -5 becomes -toFixed(5).
        GameScreen.player.setPosition(((GameScreen.savedPlayerX < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.savedPlayerX)), ((GameScreen.savedPlayerY < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.savedPlayerY)));
        Unit.skipIntro = GameScreen.savedSkipIntro;
        // A stored member value of 3 stands for no member.
        int member = (GameScreen.savedMember == 3) ? -1 : GameScreen.savedMember;
        GameScreen.activeMember = member;
        for (int i = 0; i < 3; ++i) {
            // A pair whose x is -1 was never saved (resetStateValues sets -1), and such a member
            // keeps its placed position. A slot is restored only when the stage also has that
            // member.
            if (GameScreen.savedPositions[i << 1] != -1) {
                if (GameScreen.partyIds[i] != -1) {
                    int id = GameScreen.partyIds[i];
                    Entity.entities[id].setPosition(((GameScreen.savedPositions[i << 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.savedPositions[i << 1])), ((GameScreen.savedPositions[(i << 1) + 1] < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.savedPositions[(i << 1) + 1])));
                    Entity.entities[id].passive = false;
                    // The bounding box is rebuilt after the move so that collision matches the new
                    // position.
                    ActorLogic.fillBoundingBox(Entity.entities[id].facing, Entity.entities[id].bounds, Entity.entities[id].x, Entity.entities[id].y, true);
                }
            }
        }
        // Having more than one unlocked chapter forces the leader flag on, whatever was saved.
        if (GameScreen.unlockedChapters > 1) {
            GameScreen.leaderActive = true;
        }
        if (GameScreen.leaderActive) {
            GameScreen.recoverState = 0;
            if (Unit.nearestTarget > -1) {
                ActorLogic.mergeNextMember((Unit) Entity.entities[Unit.nearestTarget]);
            }
        }
        // When a member was carried, the first present, non-passive member becomes the carried one
        // and is made passive. If none qualifies, carrying stays false and activeMember stays -1.
        if (GameScreen.activeMember != -1 || Unit.carrying) {
            Unit.carrying = false;
            GameScreen.activeMember = -1;
            for (int i = 0; i < 3; ++i) {
                // Slots of -1 (no member in this chapter, buildPaths) are skipped.
                if (GameScreen.partyIds[i] != -1 && !Entity.entities[GameScreen.partyIds[i]].passive) {
                    Unit.carrying = true;
                    GameScreen.activeMember = i;
                    Entity.entities[GameScreen.partyIds[GameScreen.activeMember]].passive = true;
                    break;
                }
            }
        }
        // Re-equips the saved slot. A -1 slot is passed through as it is.
        ActorLogic.selectActiveSlot(GameScreen.savedEquipped);
        // If the equipped item has no count left, slot 0 is selected instead.
        if (Unit.equipped != null && Unit.equipped[2] <= 0) {
            ActorLogic.selectActiveSlot(0);
        }
        for (int j = 0; j < 2; ++j) {
            // Restores two 3-bit groups from savedUpgrades into upgrades[1] and upgrades[2].
            // upgrades[0] is not saved.
            GameScreen.upgrades[j + 1] = (byte) (GameScreen.savedUpgrades >> j * 3 & 0x7);
        }
    }

    /**
     * Copies the live values that saveGame packs into the saved* fields. It does not set the saved
     * party or player positions.
     */
    static void saveFrameState() {
        GameScreen.savedBoost = GameScreen.boostLevel;
        GameScreen.savedGold = GameScreen.gold;
        // A negative target index is saved as 3, and applySavedState turns 3 back into -1.
        GameScreen.savedMember = (byte) ((GameScreen.activeMember < 0) ? 3 : GameScreen.activeMember);
        GameScreen.savedSlotMask = 0;
        for (int i = 0; i < 3; ++i) {
            // Bit i of savedSlotMask records whether slot i is ready.
            GameScreen.savedSlotMask |= (Unit.slotOwned[i] ? 1 : 0) << i;
            GameScreen.savedAmmo[i] = (short) Unit.slotAmmo[i];
        }
        // Without a player or an equipped item, -1 is saved, which saveGame stores as 3.
        if (GameScreen.player != null && Unit.equipped != null) {
            GameScreen.savedEquipped = Unit.equipped[0];
        } else {
            GameScreen.savedEquipped = -1;
        }
        // Example: upgrades[1] = 2 and upgrades[2] = 5 give 2 | 5 << 3 = 42. Each level must stay
        // at or below 7 to keep within its 3 bits.
        GameScreen.savedUpgrades = 0;
        for (int i = 0; i < 2; ++i) {
            GameScreen.savedUpgrades |= GameScreen.upgrades[i + 1] << i * 3;
        }
    }

    public static void resetPickState() {
        GameScreen.continuing = false;
        Unit.pendingSlot = -1;
    }

    /**
     * Starts loading a chapter through screen 4. The target and request depend on whether the
     * final chapter has been reached.
     */
    static void gotoStage(int chapter) {
        // Requests beyond the last chapter are clamped. Example: chapter 9 with chapterCount 4
        // becomes 3.
        GameScreen.pendingChapter = Math.min(chapter, GameScreen.chapterCount - 1);
        GameScreen.gameOver = false;
        // When finalChapter is the last chapter, setupMode is set and load target 17 is chosen.
        if (GameScreen.finalChapter == GameScreen.chapterCount - 1) {
            GameScreen.setupMode = true;
            // Holding select with the bonus available chooses target 23 with request 2 instead of
            // 17.
            if (InputKeys.isSelectDown() && GameScreen.hasBonus) {
                GameScreen.loadRequest = 2;
                GameScreen.loadTarget = 23;
                requestScreen(4);
                return;
            }
            GameScreen.loadTarget = 17;
            requestScreen(4);
        } else {
            // Every other case loads target 15 with request 3 and clears the pending continue, so
            // the chapter starts fresh.
            GameScreen.loadTarget = 15;
            GameScreen.loadRequest = 3;
            resetPickState();
            requestScreen(4);
        }
    }

    /**
     * Returns the low five bits of a layer-2 tile as the collision code.
     */
    public static byte tileCode(int x, int y) {
        if (x >= 0 && x < GameScreen.mapWidth && y >= 0 && y < GameScreen.mapHeight) {
            int tile = Renderer.tileAt(2, x, y);
            // Tile 255 maps to code 31. Example: tile 0x47 gives 7.
            if (tile == 255) {
                return 31;
            }
            return (byte) (tile & 31);
        }
        // Coordinates outside the map return code 17, so the map edge acts like that tile.
        return 17;
    }

    /**
     * Directions 0 to 7 go around in order. Even directions are single actions 0, 3, 1 and 2. Each
     * odd direction is either its own key or the two neighbouring actions held together.
     */
    public static boolean isDirectionHeld(int direction) {
        switch (direction) {
            case 0:
                return isActionKeyDown(0);
            case 1:
                // Example: direction 1 is key 9, or actions 0 and 3 together.
                return MathUtil.isKeyDown(9) || (isActionKeyDown(0) && isActionKeyDown(3));
            case 2:
                return isActionKeyDown(3);
            case 3:
                return MathUtil.isKeyDown(15) || (isActionKeyDown(1) && isActionKeyDown(3));
            case 4:
                return isActionKeyDown(1);
            case 5:
                return MathUtil.isKeyDown(13) || (isActionKeyDown(1) && isActionKeyDown(2));
            case 6:
                return isActionKeyDown(2);
            case 7:
                return MathUtil.isKeyDown(7) || (isActionKeyDown(0) && isActionKeyDown(2));
            default:
                return false;
        }
    }

    /**
     * Maps actions 0 to 9 to key codes, and any other action to -1.
     */
    private static int actionKey(int action) {
        switch (action) {
            case 0:
                return 8;
            case 1:
                return 14;
            case 2:
                return 10;
            case 3:
                return 12;
            case 4:
                return 11;
            case 5:
                return 18;
            case 6:
                return 19;
            case 7:
                return 6;
            case 8:
                return 17;
            case 9:
                return 16;
            default:
                return -1;
        }
    }

    /**
     * Maps key codes 8, 10, 11, 12 and 14 to 1, 3, 5, 4 and 2. Every other code is returned
     * unchanged, so checking both values counts the same key twice only for those five.
     */
    static int gameActionKey(int key) {
        switch (key) {
            default:
                return key;
            case 8:
                return 1;
            case 10:
                return 3;
            case 11:
                return 5;
            case 12:
                return 4;
            case 14:
                return 2;
        }
    }

    static boolean isActionKeyDown(int action) {
        int key = actionKey(action);
        // Checks both the action's key code and its normalized equivalent, so either key
        // mapping counts.
        if (MathUtil.isKeyDown(key) || MathUtil.isKeyDown(gameActionKey(key))) {
            return true;
        }
        return false;
    }

    /**
     * Like isActionKeyDown, but it tests MathUtil.isKeyPressed for each of the two codes.
     */
    static boolean isActionPressed(int action) {
        int key = actionKey(action);
        if (MathUtil.isKeyPressed(key) || MathUtil.isKeyPressed(gameActionKey(key))) {
            return true;
        }
        return false;
    }

    // Octagonal approximation of the vector length.
    public static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        int min = MathUtil.minOf(dx, dy);
        // Subtracts about 0.6875 times the smaller side. Example: (30, 40) gives 70 - 15 - 7 + 1 =
        // 49, against an exact length of 50.
        return dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
    }

    /**
     * Scales the vector in place to unit length in MathUtil.toFixed's scale, using approxDistance
     * as the length.
     */
    public static final void normalizeVector(int[] vector) {
        int length = approxDistance(vector[0], vector[1]);
        // Vectors shorter than 4 are left unchanged, which also keeps the zero vector from
        // dividing by zero.
        if (length < 4) {
            return;
        }
        vector[0] = MathUtil.toFixed(vector[0]) / length;
        vector[1] = MathUtil.toFixed(vector[1]) / length;
    }

    /**
     * Each product is shifted right 8 bits, dropping eight fractional bits from multiplying two
     * values that each carry eight.
     */
    public static final int dotProduct(final int[] a, final int[] b) {
        return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
    }

    /**
     * Moves an integer into a 16-bit fraction format, a different scale from MathUtil.toFixed.
     */
    public static final int toFixed16(int value) {
        return value << 16;
    }

    /**
     * Example: lastFrame 100 and frames 30 return true from frameCount 130 onward.
     */
    public static boolean isCooldownReady(int lastFrame, int frames) {
        return GameScreen.frameCount - lastFrame >= frames;
    }

    /**
     * bounds is {left, top, right, bottom}. Both edges count as inside.
     */
    static boolean inBounds(int x, int y, int[] bounds) {
        return x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3];
    }

    // Save layout: flag byte 0, state byte 1, character byte 2, then shorts from offset 3, bits byte 31.
    static void saveGame() {
        // The existing buffer is reused when present, so the array that runCommand read is
        // overwritten in place.
        if (GameScreen.saveBytes == null) {
            GameScreen.saveBytes = new byte[32];
        }
        // A fresh stream is needed because the earlier one may point into a different buffer.
        GameScreen.saveStream = new ByteStream(GameScreen.saveBytes);
        GameScreen.settingsByte = 0;
        GameScreen.soundOn = GameScreen.soundMode != -1;
        // soundOn is recomputed from soundMode before packing, so the flag always matches the
        // current sound mode.
        GameScreen.settingsByte = packBits((byte) (GameScreen.soundOn ? 1 : 0), 0, GameScreen.settingsByte);
        GameScreen.settingsByte = packBits((byte) (GameScreen.vibration ? 1 : 0), 1, GameScreen.settingsByte);
        GameScreen.settingsByte = packBits(GameScreen.unlockedChapters, 2, GameScreen.settingsByte);
        // A stageIndex of -1 is stored as chapterCount, so the load path can turn it back into -1.
        // The field is 3 bits wide, so the stored value only round-trips while it stays below 8.
        GameScreen.settingsByte = packBits((byte) ((GameScreen.stageIndex > -1) ? GameScreen.stageIndex : (int) (byte) GameScreen.chapterCount), 5, GameScreen.settingsByte);
        writeByteAt(0, GameScreen.settingsByte);
        GameScreen.progressByte = 0;
        // The boost level goes into a 4-bit field and the slot mask into bits 4 to 6, so boost
        // levels must stay below 16.
        GameScreen.progressByte = packBits((byte) GameScreen.savedBoost, 0, GameScreen.progressByte);
        GameScreen.progressByte = packBits(GameScreen.savedSlotMask, 4, GameScreen.progressByte);
        writeByteAt(1, GameScreen.progressByte);
        GameScreen.partyByte = 0;
        // An equipped slot of -1 is stored as 3, which the loader maps back to -1.
        GameScreen.partyByte = packBits((byte) ((GameScreen.savedEquipped > -1) ? GameScreen.savedEquipped : 3), 0, GameScreen.partyByte);
        GameScreen.partyByte = packBits(GameScreen.savedMember, 3, GameScreen.partyByte);
        GameScreen.partyByte = packBits((byte) (GameScreen.leaderActive ? 1 : 0), 6, GameScreen.partyByte);
        writeByteAt(2, GameScreen.partyByte);
        // Pair i goes to offsets 3 + 4i and 5 + 4i, the same places runCommand case 2 reads.
        for (int i = 0; i < 3; ++i) {
            int index = i << 1;
            writeShortAt(3 + (index << 1), GameScreen.savedPositions[index]);
            index++;
            writeShortAt(3 + (index << 1), GameScreen.savedPositions[index]);
        }
        writeShortAt(15, GameScreen.savedGold);
        // -1 in pendingSlot means no continue point. The loader sets continuing only for values of
        // 0 or more.
        writeShortAt(17, Unit.pendingSlot);
        for (int j = 0; j < 3; ++j) {
            writeShortAt(19 + (j << 1), GameScreen.savedAmmo[j]);
        }
        writeShortAt(27, GameScreen.savedPlayerX);
        writeShortAt(29, GameScreen.savedPlayerY);
        writeByteAt(31, GameScreen.savedUpgrades);
        // A storage failure is ignored. The in-memory fields and buffer still hold the new values.
        try {
            MathUtil.writeRecord("RDR", GameScreen.saveBytes);
        } catch (Exception e) {
        }
    }

    /**
     * The argument is not read. The defaults are written straight to storage.
     */
    static void resetSave(boolean b) {
        resetStateValues();
        saveGame();
    }

    /**
     * Sets the palette style before drawing, so the chosen font keeps that palette after the call.
     */
    public static void drawTextLine(int font, int style, String text, int x, int y, int anchor) {
        GameScreen.fonts[font].setPalette(style);
        GameScreen.fonts[font].drawString(MathUtil.graphics, text, x, y, anchor);
    }

    /**
     * Opens "/4" only when bank 5 or bank 2 is missing, and loads just the missing ones.
     */
    static void ensureImages() {
        if (GameScreen.imageBanks[5] == null || GameScreen.imageBanks[2] == null) {
            MathUtil.openResource("/4");
            if (GameScreen.imageBanks[5] == null) {
                GameScreen.imageBanks[5] = loadBank(5, 44L);
            }
            if (GameScreen.imageBanks[2] == null) {
                GameScreen.imageBanks[2] = loadBank(2, 44L);
            }
            MathUtil.closeResource();
        }
    }

    /**
     * Adds one pixel to fonts[1]'s height. Each call adds another, so it must run once per load of
     * the font.
     */
    private static void growFontHeight() {
        GameScreen.fonts[1].setHeight(GameScreen.fonts[1].getFontHeight() + 1);
    }

    /**
     * Runs one stage-loading step. The default branch reads GameScreen.loadStep instead of step:
     * values 9 to 16 load sprite banks 1 to 8 from "/7", opened at step 8, and values 18 to 22
     * load item banks 1 to 5 from "/8", opened at step 17. Other unlisted values do nothing.
     */
    static final void runScreenInit(int step) {
        switch (step) {
            default: {
                if (GameScreen.loadStep <= 8 || GameScreen.loadStep >= 17) {
                    if (GameScreen.loadStep <= 17 || GameScreen.loadStep >= 23) {
                        break;
                    }
                    Entity.loadItemBank(GameScreen.loadStep - 17);
                    break;
                } else {
                    Entity.loadSpriteBank(GameScreen.loadStep - 8);
                    break;
                }
            }
            // Sound data is loaded, if still missing, before the entity list is cleared for the
            // new stage.
            case 0:
                loadSoundData();
                Entity.resetEntities();
                break;
            case 1:
                // Only stage 0 loads the tile tables from "/10". Other stages return without
                // setting mapLoaded.
                if (GameScreen.stageIndex != 0) {
                    return;
                }
                MathUtil.openResource("/10");
                GameScreen.tileData = (short[]) MathUtil.loadObject(0);
                GameScreen.tileFlags = (short[]) MathUtil.loadObject(1);
                GameScreen.mapData = (byte[]) MathUtil.loadObject(2);
                GameScreen.mapLoaded = true;
                MathUtil.closeResource();
                break;
            // Builds the track buffer table: 10 entries normally, 6 when soundMode is 1. Entries 0
            // to 2 always come from resource entries 1 to 3.
            case 2:
                GameScreen.trackBuffers = null;
                GameScreen.trackLengths = null;
                int trackCount = 10;
                if (GameScreen.soundMode == 1) {
                    trackCount = 6;
                }
                GameScreen.trackBuffers = new byte[trackCount][];
                GameScreen.trackLengths = new byte[trackCount];
                MathUtil.openResource("/17");
                // Each buffer is paired with its findIndex result at the same index in
                // trackLengths.
                for (int i = 0; i < 3; ++i) {
                    GameScreen.trackBuffers[i] = MathUtil.readBytes(i + 1);
                    GameScreen.trackLengths[i] = SceneLogic.findIndex(GameScreen.trackBuffers[i]);
                }
                GameScreen.stageIds = null;
                if (GameScreen.soundMode == 1) {
                    GameScreen.stageIds = new int[1];
                    GameScreen.stageIds[0] = 4;
                } else {
                    // Four stage tracks are used: entries 10 to 13 for stage 2 and 14 to 17 for
                    // the other stages. They fill trackBuffers 6 to 9.
                    GameScreen.stageIds = new int[4];
                    if (GameScreen.stageIndex == 2) {
                        for (int j = 0; j < 4; ++j) {
                            GameScreen.stageIds[j] = j + 10;
                        }
                    } else {
                        for (int k = 0; k < 4; ++k) {
                            GameScreen.stageIds[k] = k + 14;
                        }
                    }
                }
                if (GameScreen.soundMode == 1) {
                    for (int l = 3; l < 6; ++l) {
                        GameScreen.trackBuffers[l] = MathUtil.readBytes(l + 1);
                        GameScreen.trackLengths[l] = SceneLogic.findIndex(GameScreen.trackBuffers[l]);
                    }
                    MathUtil.closeResource();
                } else {
                    for (int i = 3; i < 6; ++i) {
                        GameScreen.trackBuffers[i] = MathUtil.readBytes(i + 4);
                        GameScreen.trackLengths[i] = SceneLogic.findIndex(GameScreen.trackBuffers[i]);
                    }
                    // The stage tracks are read while "/17" is open, and their lengths are
                    // computed after it is closed, since only the read bytes are needed.
                    for (int i = 0; i < GameScreen.stageIds.length; ++i) {
                        GameScreen.trackBuffers[i + 6] = MathUtil.readBytes(GameScreen.stageIds[i]);
                    }
                    MathUtil.closeResource();
                    for (int i = 0; i < GameScreen.stageIds.length; ++i) {
                        GameScreen.trackLengths[i + 6] = SceneLogic.findIndex(GameScreen.trackBuffers[i + 6]);
                    }
                    GameScreen.trackLengths[6] = SceneLogic.findIndex(GameScreen.trackBuffers[6]);
                    break;
                }
                break;
            case 3:
                // The array is created once and reused. Entry 1 is reloaded for every stage.
                if (GameScreen.hudSprites == null) {
                    GameScreen.hudSprites = new ImageBank[3];
                }
                MathUtil.openResource("/6");
                // The bank index and the palette module both come from per-stage tables. The
                // module is the stored value minus one.
                GameScreen.hudSprites[1] = loadBank(GameScreen.musicPositions[GameScreen.stageIndex], 44L);
                final int module = GameScreen.musicLoops[GameScreen.stageIndex] - 1;
                GameScreen.resetBank(GameScreen.hudSprites[1], module);
                GameScreen.hudSprites[1].setPalette(module);
                MathUtil.closeResource();
                break;
            case 4:
                // The menu graphics clip is reset to the whole menu image before the stage map is
                // loaded.
                GameScreen.menuGraphics.setClip(0, 0, GameScreen.menuImage.getWidth(), GameScreen.menuImage.getHeight());
                MathUtil.openResource(GameScreen.musicFiles[GameScreen.stageIndex]);
                try {
                    // The view is 128 by 123 pixels, the screen minus the 17-pixel top bar and
                    // 20-pixel bottom bar.
                    GameScreen.viewWidth = 128;
                    GameScreen.viewHeight = 123;
                    // The view centre in fixed point: x is 64, and y is (123 + 19) >> 1 = 71.
                    GameScreen.viewX = ((GameScreen.viewWidth >> 1 < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.viewWidth >> 1));
                    GameScreen.viewY = ((GameScreen.viewHeight + 19 >> 1 < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(GameScreen.viewHeight + 19 >> 1));
                    // Layer 1 takes resource entries 0 to 2 with hudSprites[1], starting at offset
                    // 0,0. Layer 2 takes entries 3 and 4 and sets the map size.
                    Renderer.loadLayer(1, MathUtil.readBytes(0), MathUtil.readBytes(1), MathUtil.readBytes(2), GameScreen.hudSprites[1], 1, 16, 0, 0);
                    Renderer.setPosition(1, 0, 0);
                    Renderer.loadLayer(2, MathUtil.readBytes(3), MathUtil.readBytes(4), null, GameScreen.hudSprites[2], -1, 16, 0, 0);
                    // mapWidth and mapHeight come from layer 2, the layer tileCode reads. If
                    // loading throws, they keep their previous values.
                    GameScreen.mapWidth = Renderer.widthOf(2);
                    GameScreen.mapHeight = Renderer.heightOf(2);
                } catch (Exception ex) {
                }
                MathUtil.closeResource();
                break;
            case 5:
                // The player reference is cleared before buildPaths, so the player can be created
                // anew from the placement records.
                MathUtil.openResource(GameScreen.musicFiles[GameScreen.stageIndex]);
                GameScreen.player = null;
                buildPaths(MathUtil.readBytes(6));
                MathUtil.closeResource();
                break;
            case 6: {
                MathUtil.openResource(GameScreen.musicFiles[GameScreen.stageIndex]);
                // Entry 7 holds the stage script. The first byte is the group count, and each
                // group then has a little-endian 16-bit id and a size byte.
                byte[] data = MathUtil.readBytes(7);
                int start = 0;
                short pos = 1;
                GameScreen.lineCount = start;
                // Example: bytes 02, 05 00 03, 09 00 01 give two groups, id 5 with 3 lines and id
                // 9 with 1 line, so lineCount is 4 and pos ends at 7.
                GameScreen.groupCount = (data[start] & 0xFF);
                GameScreen.groupIds = new short[GameScreen.groupCount];
                GameScreen.groupSizes = new byte[GameScreen.groupCount];
                for (int group = 0; group < GameScreen.groupCount; ++group) {
                    GameScreen.groupIds[group] = (short) ((data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF));
                    GameScreen.groupSizes[group] = data[pos += 2];
                    ++pos;
                    GameScreen.lineCount += GameScreen.groupSizes[group];
                }
                // lineStarts has one extra entry, so that line i spans lineStarts[i] up to
                // lineStarts[i + 1]. The per-line state arrays are all lineCount long.
                GameScreen.lineStarts = new short[GameScreen.lineCount + 1];
                GameScreen.spriteActive = new boolean[GameScreen.lineCount];
                GameScreen.trackTime = new int[GameScreen.lineCount];
                GameScreen.trackTarget = new byte[GameScreen.lineCount];
                GameScreen.trackFlags = new byte[GameScreen.lineCount];
                GameScreen.trackStart = new int[GameScreen.lineCount];
                GameScreen.trackPos = new int[GameScreen.lineCount];
                GameScreen.trackEnd = new int[GameScreen.lineCount];
                GameScreen.trackStepX = new int[GameScreen.lineCount];
                GameScreen.trackStepY = new int[GameScreen.lineCount];
                GameScreen.trackEntities = new Entity[GameScreen.lineCount];
                GameScreen.trackProps = new Entity[GameScreen.lineCount];
                // The raw bytes are kept so the lines can be run later straight from these
                // offsets.
                GameScreen.trackData = data;
                int line = 0;
                for (int group = 0; group < GameScreen.groupCount; ++group) {
                    for (int entry = 0; entry < GameScreen.groupSizes[group]; ++entry) {
                        // Each line starts with a target byte and a flags byte. Targets 2 and 3
                        // carry two more bytes before the command count.
                        GameScreen.lineStarts[line] = pos;
                        GameScreen.trackTarget[line] = data[pos];
                        GameScreen.trackFlags[line] = data[pos + 1];
                        pos += 2;
                        if (GameScreen.trackTarget[line] == 2 || GameScreen.trackTarget[line] == 3) {
                            pos += 2;
                        }
                        // The command count is little-endian. Each command then has two bytes, an
                        // argument count, and a type byte plus a fixed payload for each argument.
                        final short commandCount = (short) ((data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF));
                        pos += 2;
                        for (int command = 0; command < commandCount; ++command) {
                            pos += 2;
                            final byte argCount = data[pos++];
                            // Skip each command's argument bytes.
                            for (int arg = 0; arg < argCount; ++arg) {
                                // The payload size depends only on the argument type. Example:
                                // type 13 takes 1 + 5 bytes. A type not listed has no payload, so
                                // an unknown type makes all later offsets wrong.
                                switch (data[pos++]) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 23:
                                    case 24:
                                    case 31:
                                    case 34:
                                    case 38:
                                    case 41:
                                    case 43:
                                    case 44:
                                    case 50:
                                    case 64:
                                    case 68:
                                    case 73:
                                    case 74:
                                    case 75:
                                    case 76:
                                    case 77:
                                    case 79:
                                    case 80:
                                    case 89:
                                    case 105:
                                    case 107:
                                        pos += 4;
                                        break;
                                    case 13:
                                        pos += 5;
                                        break;
                                    case 22:
                                    case 32:
                                    case 37:
                                    case 62:
                                    case 65:
                                    case 104:
                                    case 106:
                                        pos += 2;
                                        break;
                                    case 35:
                                    case 39:
                                    case 61:
                                        pos += 6;
                                        break;
                                    case 36:
                                    case 63:
                                        pos += 8;
                                        break;
                                    case 42:
                                    case 87:
                                    case 101:
                                    case 108:
                                        ++pos;
                                        break;
                                    case 100:
                                    case 102:
                                    case 109:
                                        pos += 3;
                                        break;
                                }
                            }
                        }
                        ++line;
                    }
                }
                // The end offset of the last line is stored in the extra slot.
                GameScreen.lineStarts[GameScreen.lineCount] = pos;
                MathUtil.closeResource();
                break;
            }
            case 7:
                // A save requested by script command 114 is written during stage loading and the
                // request is cleared, so it is written only once.
                if (GameScreen.saveRequested) {
                    GameScreen.saveRequested = false;
                    saveGame();
                    break;
                }
                break;
            case 8:
                MathUtil.openResource("/7");
                // Opens "/7" for the following sprite-bank steps. At stage 0, slot 8 is skipped
                // and its bank is not loaded.
                final int slot = GameScreen.loadStep - 8;
                if (GameScreen.stageIndex == 0 && slot == 8) {
                    break;
                }
                Entity.loadSpriteBank(slot);
                break;
            // Closes "/7" and opens "/8" for item banks. The default branch loads the rest of the
            // item banks up to loadStep 22.
            case 17:
                MathUtil.closeResource();
                MathUtil.openResource("/8");
                Entity.loadItemBank(GameScreen.loadStep - 17);
                break;
            case 23:
                MathUtil.closeResource();
                break;
            // The effect renderer is built only when sprite bank 1 exists. It starts on animation
            // 9, matching the default in applyCommand 142.
            case 29:
                Entity.releaseEntities();
                if (Entity.spriteBanks[1] != null) {
                    GameScreen.effectRenderer = new Renderer(Entity.spriteBanks[1], 0, 0);
                    GameScreen.effectRenderer.setAnimation(9, -1);
                }
                SceneLogic.rebuildCollisionMap();
                break;
            // Music resource "/2" is tried with entry 2 + stageIndex. Failures are ignored, and
            // the banner, pivot and action type go back to their start values.
            case 30:
                try {
                    MathUtil.playMusic("/2", 1, 2 + GameScreen.stageIndex);
                } catch (Exception ex2) {
                }
                GameScreen.bannerMode = -1;
                GameScreen.pivotX = 12;
                GameScreen.pivotY = 5;
                GameScreen.actionType = 0;
                SceneLogic.setGameState(-1);
                break;
        }
    }

    /**
     * Runs one step of rebuilding the current stage in place. Steps 1 to 6 force a HUD redraw,
     * clear the stage, rebuild the paths, restore state, rebuild collision and collect garbage.
     */
    static final void runScreenTick(int step) {
        switch (step) {
            // The three flags make drawScreenUi redraw both bars and the item icon on the next
            // frame.
            case 1:
                GameScreen.rebuildMenu = true;
                GameScreen.hudRefresh = true;
                GameScreen.iconRefresh = true;
                SceneLogic.releaseAllSprites();
                break;
            // Teardown failures are ignored so that the rebuild continues.
            case 2:
                try {
                    ActorLogic.clearSelection();
                    Entity.clearEntities();
                    ActorLogic.resetSlots();
                    SceneLogic.stopMusic();
                } catch (Exception ex) {
                }
                break;
            // buildPaths runs again with entry 6, so that entities and waypoints start over.
            case 3:
                MathUtil.openResource(GameScreen.musicFiles[GameScreen.stageIndex]);
                buildPaths(MathUtil.readBytes(6));
                MathUtil.closeResource();
                break;
            // Saved progress is reapplied only when the run is a continue.
            case 4:
                Entity.releaseEntities();
                ActorLogic.restoreSlots();
                if (GameScreen.continuing) {
                    applySavedState();
                    break;
                }
                break;
            // Collision is rebuilt after the entities are back, then layer 1 is refreshed.
            case 5:
                SceneLogic.rebuildCollisionMap();
                SceneLogic.resetSceneState();
                Renderer.refresh(1);
                break;
            case 6:
                System.gc();
                break;
        }
    }

    /**
     * Action 0 moves up and action 1 moves down, both wrapping around. Entries with the sign bit
     * set are passed over, so at least one entry must be clear or the loop does not end.
     */
    static void moveMenuCursor() {
        if (isActionPressed(0)) {
            // scrollTop follows the cursor, so the cursor stays inside the visible rows.
            do {
                --GameScreen.cursorIndex;
                if (GameScreen.cursorIndex < GameScreen.scrollTop) {
                    --GameScreen.scrollTop;
                }
                if (GameScreen.cursorIndex < 0) {
                    GameScreen.cursorIndex = GameScreen.menuCount - 1;
                    // Wrapping up shows the last page. Example: 7 items and 4 rows give scrollTop
                    // 3.
                    GameScreen.scrollTop = Math.max(0, GameScreen.menuCount - GameScreen.visibleRows);
                }
            } while ((GameScreen.menuItems[GameScreen.cursorIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            GameScreen.needsRedraw = true;
        } else if (isActionPressed(1)) {
            // Moving past the last row scrolls by one, and wrapping down returns the cursor and
            // the scroll to the top.
            do {
                ++GameScreen.cursorIndex;
                if (GameScreen.cursorIndex > GameScreen.scrollTop + GameScreen.visibleRows - 1) {
                    ++GameScreen.scrollTop;
                }
                if (GameScreen.cursorIndex == GameScreen.menuCount) {
                    GameScreen.cursorIndex = 0;
                    GameScreen.scrollTop = 0;
                }
            } while ((GameScreen.menuItems[GameScreen.cursorIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            GameScreen.needsRedraw = true;
        }
    }

    /**
     * Draws an unselected menu label. Outside screen 6 it is just centred at x 64. On screen 6,
     * items 29 to 31 are highlighted and scroll when wider than 106 pixels.
     */
    public static void drawLabel(int index, int y, String text) {
        boolean withPointer = false;
        GameScreen.fonts[0].setPalette(0);
        if (GameScreen.screenId != 6) {
            GameScreen.fonts[0].drawString(MathUtil.graphics, text.toUpperCase(), 64, y, 3);
            return;
        }
        // Reads the width stored by the latest measureText call, which drawMenu made on the
        // uppercase label just before this one.
        final int measureTextWidth = ImageBank.measureTextWidth();
        final int position = GameScreen.fonts[0].getCharSpacing();
        // Items 29 to 31 use palette 2. Item 29 also switches fonts[1], and item 31 narrows the
        // character spacing by 2.
        if (GameScreen.menuItems[index] == 29 || GameScreen.menuItems[index] == 30 || GameScreen.menuItems[index] == 31) {
            withPointer = true;
            GameScreen.fonts[0].setPalette(2);
            if (GameScreen.menuItems[index] == 29) {
                GameScreen.fonts[1].setPalette(2);
            }
            if (GameScreen.menuItems[index] == 31) {
                GameScreen.fonts[0].setCharSpacing(position - 2);
            }
        }
        if (!withPointer || measureTextWidth <= 106) {
            GameScreen.fonts[0].drawString(MathUtil.graphics, text.toUpperCase(), 64, y - 3, 3);
        } else {
            // Scroll labels that are too wide for the menu box.
            MathUtil.setClip(11, 0, 106, 160);
            // The offset is menuCounter held between 86 - width and 0. Example: a width of 150
            // holds at 0 while the counter is positive, scrolls to -64, and holds there.
            final int scroll = MathUtil.minOf(0, MathUtil.max(86 - measureTextWidth, GameScreen.menuCounter));
            GameScreen.fonts[0].drawString(MathUtil.graphics, text.toUpperCase(), 21 + scroll, y, 6);
            MathUtil.setClip(0, 0, 128, 160);
            // The counter falls by 40 scaled by speedFactor / 1024 per draw. speedFactor 512 gives
            // 20.
            GameScreen.menuCounter -= (40 * MathUtil.speedFactor >> 10);
            // Once 40 + counter + width drops below 106, the counter goes back to 30, giving a
            // pause before the next pass. For width 150 that happens below -84.
            if (10 + GameScreen.menuCounter + measureTextWidth + 30 < 106) {
                GameScreen.menuCounter = 30;
            }
        }
        if (withPointer) {
            GameScreen.pointerVisible = true;
            // Places the pointer 2 pixels past the right end of the centred text. Example: width
            // 60 gives 128 - 34 + 2 = 96.
            GameScreen.pointerX = 128 - (128 - measureTextWidth >> 1) + 2;
            GameScreen.pointerY = y;
        }
    }

    /**
     * Draws the selected row centred at x 64, with marker frame 9 of bank 3 six pixels outside
     * each end. Example: width 40 places the markers at x 38 and x 90.
     */
    public static void drawCenteredText(Graphics g, final String text, int y) {
        GameScreen.fonts[0].measureText(text);
        final int measureTextWidth = ImageBank.measureTextWidth();
        GameScreen.imageBanks[3].drawFrame(g, 9, (128 - measureTextWidth >> 1) - 6, y - 2, 0);
        GameScreen.imageBanks[3].drawFrame(g, 9, (measureTextWidth + 128 >> 1) + 6, y - 2, 0);
        GameScreen.fonts[0].drawString(g, text, 64, y, 3);
    }

    /**
     * Seeks to an absolute offset first, so that reads do not depend on earlier stream position.
     */
    private static byte readByteAt(int offset) {
        GameScreen.saveStream.pos = offset;
        return (byte) GameScreen.saveStream.readByte();
    }

    /**
     * Reads two bytes from an absolute offset and narrows the result to a signed short.
     */
    private static short readShortAt(int offset) {
        GameScreen.saveStream.pos = offset;
        int value = 0;
        for (int i = 2; i > 0; --i) {
            // The byte order depends on saveStream.bigEndian. When bigEndian is true, the first byte read
            // is the high byte (big-endian). Otherwise the first byte is the low byte.
            // writeShortAt uses the same rule, so a round trip matches as long as the flag does
            // not change between write and read.
            value |= GameScreen.saveStream.readByte() << (GameScreen.saveStream.bigEndian ? (i - 1) : (1 - (i - 1))) * 8;
        }
        return (short) value;
    }

    /**
     * Writes through the same shared stream that saveGame creates, so saveStream must be set up
     * first.
     */
    private static void writeByteAt(int offset, byte value) {
        GameScreen.saveStream.pos = offset;
        GameScreen.saveStream.writeByte(value);
    }

    /**
     * Stores the low 16 bits of the value at an absolute offset.
     */
    private static void writeShortAt(int offset, short value) {
        GameScreen.saveStream.pos = offset;
        for (int i = 2; i > 0; --i) {
            // This must use the same bigEndian-dependent byte order as readShortAt.
            GameScreen.saveStream.writeByte((byte) (value >> (GameScreen.saveStream.bigEndian ? (i - 1) : (1 - (i - 1))) * 8));
        }
    }

    /**
     * Sets the values of a new game. It does not touch sound, chapterCount or the live player.
     */
    static void resetStateValues() {
        GameScreen.frozen = false;
        for (int i = 0; i < 6; ++i) {
            GameScreen.savedPositions[i] = -1;
        }
        // Stage -1 means no stage, and saveGame stores it as chapterCount.
        GameScreen.stageIndex = -1;
        // A member value of 3 means no carried member, the same value saveFrameState uses for a
        // negative member.
        GameScreen.savedMember = 3;
        GameScreen.savedBoost = 0;
        GameScreen.boostLevel = 0;
        GameScreen.savedGold = 0;
        GameScreen.gold = 0;
        GameScreen.goldShown = 0;
        GameScreen.savedSlotMask = 0;
        GameScreen.savedEquipped = -1;
        GameScreen.unlockedChapters = 1;
        GameScreen.vibration = false;
        GameScreen.leaderActive = false;
        for (int j = 0; j < 3; ++j) {
            GameScreen.upgrades[j] = 0;
        }
        GameScreen.finalChapter = 0;
    }

    /**
     * The test is strict: a distance equal to range counts as outside. Example: (30, 40) with
     * range 49 is outside, because approxDistance gives 49.
     */
    public static boolean isWithinDistance(int x1, int y1, int x2, int y2, int range) {
        if (approxDistance(x1 - x2, y1 - y2) < range) {
            return true;
        }
        return false;
    }

    /**
     * Draws the top and bottom bars for play: gold, boost icons and bar, health bar, radar, and
     * item and ammo. Most parts redraw only when their refresh flag is set, and each flag is
     * cleared after drawing.
     */
    static void drawScreenUi() {
        // Screen type 2 only blacks out both bars, leaving the playfield unclipped.
        if (GameScreen.screenType == 2) {
            MathUtil.setClip(0, 0, 128, 160);
            MathUtil.graphics.setColor(0);
            MathUtil.fillRect(MathUtil.graphics, 0, 0, 128, 17);
            MathUtil.fillRect(MathUtil.graphics, 0, 140, 128, 20);
            GameScreen.hudRefresh = false;
            return;
        }
        // A full redraw repaints both panels and sets every part flag, so each part is drawn again
        // in the same call.
        if (GameScreen.hudRefresh || GameScreen.repaintFlag || GameScreen.rebuildMenu) {
            MathUtil.setClip(0, 0, 128, 160);
            MathUtil.graphics.setColor(15508556);
            drawPanel(MathUtil.graphics, 0, 0, 128, 17, 1, 4);
            drawPanel(MathUtil.graphics, 0, 140, 128, 20, 1, 8);
            GameScreen.barRefresh = true;
            GameScreen.boostChanged = true;
            GameScreen.iconRefresh = true;
            GameScreen.countRefresh = true;
            GameScreen.repaintFlag = false;
            GameScreen.hudRefresh = false;
            GameScreen.rebuildMenu = false;
            MathUtil.graphics.setColor(0);
            MathUtil.fillRect(46, 149, 29, 4);
        }
        // Each later fill uses this colour as the background for the part it redraws.
        MathUtil.graphics.setColor(15508556);
        if (GameScreen.barRefresh) {
            drawGold(122, 4, 0, true);
        }
        if (GameScreen.boostChanged) {
            // Five icon slots each show two boost levels. Full icons are drawn first, then empty
            // ones are drawn from the last full icon, clipped so that an odd level leaves a half
            // icon.
            int iconX = 6;
            GameScreen.boostChanged = false;
            // Shows one icon for each two boost levels, rounded up. For example, boostLevel 3
            // gives 2 icons.
            final int icons = GameScreen.boostLevel + 1 >> 1;
            MathUtil.clip(MathUtil.graphics, 6, -1, icons * 12, 10);
            MathUtil.fillRect(MathUtil.graphics, 6, -1, icons * 12, 10);
            int i;
            // Example: boostLevel 3 gives 2 full icons at x 6 and 18, leaving iconX at 30.
            for (i = 0; i < icons; ++i) {
                Entity.spriteBanks[1].drawFrame(MathUtil.graphics, 28, iconX, 4, 0);
                iconX += 12;
            }
            // For an odd level, the empty-icon clip starts 6 pixels earlier and covers the right
            // half of the last full icon. With level 3 the clip starts at 24.
            final int halfShift = GameScreen.boostLevel % 2 * 6;
            MathUtil.clip(MathUtil.graphics, iconX - halfShift, -1, (5 - icons + 1) * 12, 10);
            MathUtil.fillRect(MathUtil.graphics, iconX - halfShift, -1, (5 - icons + 1) * 12, 10);
            // The empty icons start over the last full icon's position, so with level 3 they are
            // drawn at 18 to 54 and the clip trims the overlap.
            i--;
            iconX -= 12;
            for (; i < 5; ++i) {
                Entity.spriteBanks[1].drawFrame(MathUtil.graphics, 27, iconX, 4, 0);
                iconX += 12;
            }
        }
        MathUtil.setClip(0, 0, 128, 160);
        MathUtil.graphics.setColor(16777215);
        // The health bar background is redrawn every frame before the red fill.
        MathUtil.fillRect(MathUtil.graphics, 47, 150, 28, 3);
        // Fill width in pixels out of 28. maxHealth must be nonzero.
        final int barWidth = GameScreen.player.health * 28 / GameScreen.player.maxHealth;
        MathUtil.graphics.setColor(16711680);
        MathUtil.fillRect(MathUtil.graphics, 47, 150, barWidth, 3);
        // The boost bar fill is boostValue pixels wide out of 60, and it is drawn only when boost
        // is above 0.
        if (GameScreen.boostLevel > 0) {
            MathUtil.setColor(15508556);
            MathUtil.fillRect(MathUtil.graphics, 6, 10, 60, 3);
            MathUtil.setColor(16711680);
            MathUtil.fillRect(MathUtil.graphics, 6, 10, GameScreen.boostValue, 3);
        }
        MathUtil.graphics.setColor(15508556);
        MathUtil.fillRect(0, 146, 19, 14);
        MathUtil.graphics.setColor(0);
        // The radar is a 31 by 30 box at x 13 to 44, y 129 to 159, with cross lines through x 28
        // and y 144 that mark the player.
        MathUtil.fillRect(MathUtil.graphics, 13, 129, 31, 30);
        MathUtil.graphics.setColor(16711680);
        MathUtil.drawRect(MathUtil.graphics, 13, 129, 31, 30);
        MathUtil.fillRect(MathUtil.graphics, 13, 144, 31, 1);
        MathUtil.fillRect(MathUtil.graphics, 28, 129, 1, 30);
        // The target dot is updated only while a target exists and the view is not tilted. The
        // deltas stay set for drawTargetArrow.
        if (GameScreen.targetSlot >= 0 && !GameScreen.tilted) {
            GameScreen.midX = (Entity.entities[GameScreen.targetSlot].bounds[0] + Entity.entities[GameScreen.targetSlot].bounds[2] >> 1);
            GameScreen.midY = (Entity.entities[GameScreen.targetSlot].bounds[1] + Entity.entities[GameScreen.targetSlot].bounds[3] >> 1);
            // Positions and bounds are shifted right by 8 before subtracting, giving the deltas in
            // coarser whole units.
            GameScreen.deltaX = (GameScreen.player.x >> 8) - (GameScreen.midX >> 8);
            GameScreen.deltaY = (GameScreen.player.y >> 8) - (GameScreen.midY >> 8);
            // The radar scale is 31 pixels for 512 units horizontally and 30 for 492 vertically.
            // The sign is flipped, so a target left of the player goes left of centre.
            int radarX = -GameScreen.deltaX * 31 / 512;
            int radarY = -GameScreen.deltaY * 30 / 492;
            // Pin off-radar targets to the radar edge.
            if (radarX > 12 || radarX < -15 || radarY > 12 || radarY < -15) {
                // An off-radar target is pinned by the direction of its offset. Example: radarX 20
                // and radarY 0 give direction 12, placing the dot at the right edge (12, 0).
                final int direction = directionIndex(radarX, -radarY);
                radarX = 0;
                radarY = 0;
                if (direction == 7) {
                    radarX = -15;
                    radarY = -15;
                } else if (direction == 8) {
                    radarX = 0;
                    radarY = -15;
                } else if (direction == 9) {
                    radarX = 12;
                    radarY = -12;
                } else if (direction == 10) {
                    radarX = -15;
                    radarY = 0;
                } else if (direction == 12) {
                    radarX = 12;
                    radarY = 0;
                } else if (direction == 13) {
                    radarX = -15;
                    radarY = 12;
                } else if (direction == 14) {
                    radarX = 0;
                    radarY = 12;
                } else if (direction == 15) {
                    radarX = 12;
                    radarY = 12;
                }
            }
            // The dot is drawn relative to the crosshair at (28, 144).
            final int dotX = radarX + 28;
            final int dotY = radarY + 144;
            MathUtil.graphics.setColor(16776960);
            MathUtil.fillRect(MathUtil.graphics, dotX, dotY, 3, 3);
        }
        // A change of equipped item forces both the icon and the ammo count to redraw.
        if (Unit.equipped != null) {
            if (GameScreen.lastItem != Unit.equipped[0]) {
                GameScreen.iconRefresh = true;
                GameScreen.countRefresh = true;
                GameScreen.lastItem = Unit.equipped[0];
            }
            // Item 0 uses frame 3 of bank 4 and item 1 frame 4. Every other item uses frame 5.
            if (GameScreen.iconRefresh) {
                MathUtil.graphics.setColor(15508556);
                MathUtil.setClip(0, 0, 128, 160);
                MathUtil.fillRect(77, 149, 33, 11);
                switch (GameScreen.lastItem) {
                    case 0:
                        GameScreen.imageBanks[4].drawFrame(MathUtil.graphics, 3, 77, 149, 0);
                        break;
                    case 1:
                        GameScreen.imageBanks[4].drawFrame(MathUtil.graphics, 4, 77, 149, 0);
                        break;
                    default:
                        GameScreen.imageBanks[4].drawFrame(MathUtil.graphics, 5, 77, 149, 0);
                        break;
                }
                GameScreen.iconRefresh = false;
            }
            // Only items 1 and 2 show ammo. Other items just get the area cleared.
            if (GameScreen.countRefresh) {
                int rounds = Unit.equipped[1];
                // The clip capacity is the item's stat 3 plus one. When the item reports done, the
                // rounds are drawn as empty.
                final int clipSize = 1 + Unit.getStat(Unit.equipped[0], 3);
                if (ActorLogic.isDone(Unit.equipped)) {
                    rounds = 0;
                }
                MathUtil.graphics.setColor(15508556);
                MathUtil.fillRect(MathUtil.graphics, 96, 145, 33, 13);
                switch (GameScreen.lastItem) {
                    case 1:
                    case 2:
                        MathUtil.graphics.setColor(7879696);
                        for (int k = 0; k < rounds; ++k) {
                            MathUtil.fillRect(MathUtil.graphics, 96 + (k << 1), 147, 1, 4);
                        }
                        // Rounds are 1-pixel bars 2 pixels apart, and the reserve count is
                        // right-aligned after the full clip. Example: a clip of 6 gives countX
                        // 126.
                        final int countX = 96 + (clipSize << 1) + 18;
                        final int count = Unit.equipped[2];
                        MathUtil.graphics.setColor(15508556);
                        MathUtil.fillRect(MathUtil.graphics, countX - 20, 145, 20, 10);
                        drawNumber(count, countX, 147, false);
                        break;
                }
                GameScreen.countRefresh = false;
            }
        }
        // On screen 15, the playfield is clipped to y 17 to 139 unless banner mode is 1, 5 or 6.
        // Otherwise the whole screen is left drawable.
        if (GameScreen.screenId == 15 && GameScreen.bannerMode != 1 && GameScreen.bannerMode != 6 && GameScreen.bannerMode != 5) {
            MathUtil.setClip(0, 17, 128, 123);
        } else {
            MathUtil.setClip(0, 0, 128, 160);
        }
    }

    /**
     * Draws a cream panel with tiled edges. Kind 2 is a bordered box, kind 4 a top bar with a
     * lower edge, and kind 8 a bottom bar with an upper edge. Other kinds draw nothing but the
     * colour change. The caller's clip is saved and restored.
     */
    static void drawPanel(Graphics g, int x, int y, int width, int height, int insets, int kind) {
        int innerX = x;
        int innerY = y;
        int innerWidth = width - 12;
        int innerHeight = height - 12;
        g.setColor(15508556);
        // The clip is saved because the edge tiling narrows it.
        final int clipX = MathUtil.getClipX(g);
        final int clipY = MathUtil.getClipY(g);
        final int clipW = MathUtil.getClipWidth(g);
        final int clipH = MathUtil.getClipHeight(g);
        // Bits 1 and 4 of insets move the inner fill right and down by 6 pixels.
        if (kind == 2) {
            if ((insets & 0x1) != 0x0) {
                innerX += 6;
            }
            if ((insets & 0x4) != 0x0) {
                innerY += 6;
            }
            MathUtil.fillRect(g, innerX - 1, innerY - 1, innerWidth + 2, innerHeight + 2);
            // Edges are tiled from 40-pixel frames. Example: width 88 gives (88 - 20) / 40 + 1 = 2
            // tiles, and the clip trims the last.
            final int columns = (width - 20) / 40 + 1;
            final int edgeX = x + 10;
            MathUtil.clip(g, edgeX, y, width - 20 + 1, height + 1);
            for (int i = 0; i < columns; ++i) {
                GameScreen.imageBanks[2].drawFrame(g, 9, edgeX + i * 40, y, 0);
                GameScreen.imageBanks[2].drawFrame(g, 10, edgeX + i * 40, y + height - 1, 0);
            }
            // Side edges cover the height less 12 pixels, starting 6 below the top, so that the
            // corner frames drawn afterwards meet them.
            final int rows = innerHeight / 40 + 1;
            final int edgeY = y + 6;
            MathUtil.clip(g, x, edgeY, width + 1, innerHeight);
            for (int j = 0; j < rows; ++j) {
                GameScreen.imageBanks[2].drawFrame(g, 11, x, edgeY + j * 40, 0);
                GameScreen.imageBanks[2].drawFrame(g, 12, x + width - 1, edgeY + j * 40, 0);
            }
            // The corners are drawn after the clip is restored, so they are not trimmed by the
            // edge clip.
            MathUtil.clip(g, clipX, clipY, clipW, clipH);
            GameScreen.imageBanks[2].drawFrame(g, 6, x, y, 0);
            GameScreen.imageBanks[2].drawFrame(g, 5, x + width, y, 0);
            GameScreen.imageBanks[2].drawFrame(g, 7, x, y + height - 1, 0);
            GameScreen.imageBanks[2].drawFrame(g, 8, x + width, y + height - 1, 0);
        } else if (kind == 4) {
            // The fill stops 6 pixels short of the bottom so that the tiled edge frames at y +
            // height take that space.
            MathUtil.clip(g, x, y, width, height + 1);
            MathUtil.fillRect(g, x, y, width, height - 6 + 1);
            final int columns = width / 40 + 1;
            for (int k = 0; k < columns; ++k) {
                GameScreen.imageBanks[2].drawFrame(g, 10, x + k * 40, y + height, 0);
            }
            MathUtil.clip(g, clipX, clipY, clipW, clipH);
        } else if (kind == 8) {
            // The fill starts 6 pixels below the top, under the edge frames tiled along y.
            MathUtil.clip(g, x, y, width, height);
            MathUtil.fillRect(g, x, y + 6, width, height - 6);
            final int columns = width / 40 + 1;
            for (int l = 0; l < columns; ++l) {
                GameScreen.imageBanks[2].drawFrame(g, 9, x + l * 40, y, 0);
            }
            MathUtil.clip(g, clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Runs one script command with up to three arguments. Unknown commands, and 118 and 136, do
     * nothing.
     */
    static void applyCommand(int command, int arg, int value, int extra) {
        switch (command) {
            default:
                break;
            // Command 10 passes its value to the entity, while commands 11, 12 and 20 to 26 pass
            // -1.
            case 10:
                SceneLogic.sendToEntity(arg, command, value, -1);
                break;
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                SceneLogic.sendToEntity(arg, command, -1, -1);
                break;
            // The teleport is skipped while the game is frozen. The entity must exist, since it is
            // used without a null check.
            case 13:
                if (!GameScreen.frozen) {
                    int entityId;
                    if (GameScreen.stageIndex == arg) {
                        // value encodes two entity ids as high*1000+low. The low part is used when
                        // arg matches the current stage.
                        entityId = value % 1000;
                    } else {
                        entityId = value / 1000;
                    }
                    // Example: value 12034 picks entity 34 when arg matches the stage, and entity
                    // 12 otherwise.
                    final Entity entity = Entity.findEntity(entityId);
                    // The player lands at the entity's position plus half of drawX and drawY,
                    // converted to fixed point with the sign kept.
                    GameScreen.player.setPosition(entity.x + ((entity.drawX >> 1 < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(entity.drawX >> 1)), entity.y + ((entity.drawY >> 1 < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(entity.drawY >> 1)));
                    entity.dirty = true;
                    entity.handleEvent(10, -1, -1);
                    // The camera is placed 64 left and 80 above the player, centring the player on
                    // the 128 by 160 screen.
                    GameScreen.cameraX = GameScreen.player.x - MathUtil.toFixed(64);
                    GameScreen.cameraY = GameScreen.player.y - MathUtil.toFixed(80);
                    break;
                }
                break;
            // arg 0 shows a message, and 1 and 2 mark a group with false or true. Any other arg
            // clears the alarm, then shows arg while alarmOn is set and value otherwise.
            case 100:
                if (arg == 0) {
                    SceneLogic.showMessage(value);
                } else if (arg == 1) {
                    SceneLogic.markGroup(value, false);
                } else if (arg == 2) {
                    SceneLogic.markGroup(value, true);
                } else {
                    Unit.alarm = false;
                    if (Unit.alarmOn) {
                        SceneLogic.showMessage(arg);
                        Unit.alarmOn = false;
                    } else {
                        SceneLogic.showMessage(value);
                    }
                    Unit.pauseState = 0;
                }
                // An extra of -1 means no gold reward. Any other value, negative included, is
                // added to gold.
                if (extra != -1) {
                    GameScreen.gold += extra;
                    break;
                }
                break;
            case 101:
                SceneLogic.setGroupMode(arg, value);
                break;
            case 102:
                SceneLogic.unmarkGroup(arg);
                break;
            // Centres layer 1 on the entity. Nothing happens when the entity is missing.
            case 113: {
                final Entity entity = Entity.findEntity(arg);
                if (entity != null) {
                    final int x = ((entity.x < 0) ? -1 : 1) * MathUtil.fromFixed(Math.abs(entity.x));
                    final int y = ((entity.y < 0) ? -1 : 1) * MathUtil.fromFixed(Math.abs(entity.y));
                    // The view is centred using its width and height in whole units.
                    final int left = x - GameScreen.viewWidth / 2;
                    final int top = y - GameScreen.viewHeight / 2;
                    if (GameScreen.followCamera) {
                        GameScreen.rebuildMenu = true;
                    }
                    // The camera takes the layer's offset as read back from Renderer, rather than
                    // left and top as computed here.
                    Renderer.setPosition(1, left, top);
                    GameScreen.camera.setPosition(((Renderer.offsetXOf(1) < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(Renderer.offsetXOf(1))), ((Renderer.offsetYOf(1) < 0) ? -1 : 1) * MathUtil.toFixed(Math.abs(Renderer.offsetYOf(1))));
                    GameScreen.cameraX = GameScreen.camera.x;
                    GameScreen.cameraY = GameScreen.camera.y;
                    break;
                }
                break;
            }
            case 114:
                // arg -1 leaves for load target 6 and returns before any other step. arg -2 does
                // nothing.
                if (arg == -1) {
                    GameScreen.loadRequest = 2;
                    GameScreen.loadTarget = 6;
                    requestScreen(4);
                    return;
                }
                if (arg != -2) {
                    // Reaching a chapter unlocks every chapter up to it. Example: arg 2 with 2
                    // unlocked raises unlockedChapters to 3.
                    if (arg >= GameScreen.unlockedChapters) {
                        GameScreen.unlockedChapters = (byte) (arg + 1);
                    }
                    GameScreen.saveRequested = true;
                    Unit.pendingSlot = -1;
                    gotoStage(arg);
                    break;
                }
                break;
            case 115:
                saveGame();
                break;
            case 117:
                SceneLogic.playTrack(arg, 1);
                break;
            case 118:
                break;
            // The counter advances only when both units exist and the first has role 5.
            case 122: {
                Entity unit;
                if (arg == 0) {
                    unit = GameScreen.player;
                } else {
                    unit = (Unit) Entity.findEntity(arg);
                }
                final Unit other = (Unit) Entity.findEntity(value);
                if (unit != null && other != null) {
                    if (unit.role != 5) {
                        return;
                    }
                    ++GameScreen.battleState;
                    break;
                } else {
                    return;
                }
            }
            // State 7 is entered only after command 122 has raised the counter at least once.
            case 123:
                if (GameScreen.battleState > 0) {
                    GameScreen.battleTimer = 0;
                    SceneLogic.setGameState(7);
                    break;
                }
                break;
            case 125:
                SceneLogic.setGameState(9);
                break;
            // Both entities must exist. The first is attached to the second.
            case 130:
                Entity.findEntity(arg).attachTo(Entity.findEntity(value));
                break;
            // arg 0 selects banner 0 or 5, arg 1 selects banner 1 or 6, and arg 2 selects banner
            // 11. Every mode except 0 and 1 also sets the pivot to (12, 12).
            case 132:
                GameScreen.hudRefresh = true;
                switch (arg) {
                    case 0:
                        switch (value) {
                            default:
                                GameScreen.bannerMode = 5;
                                GameScreen.pivotX = 12;
                                GameScreen.pivotY = 12;
                                break;
                            case 0:
                                GameScreen.bannerMode = 0;
                                break;
                            case 2:
                                GameScreen.bannerMode = 5;
                                GameScreen.pivotX = 12;
                                GameScreen.pivotY = 12;
                                break;
                        }
                        break;
                    case 1:
                        switch (value) {
                            default:
                                GameScreen.bannerMode = 6;
                                GameScreen.pivotX = 12;
                                GameScreen.pivotY = 12;
                                break;
                            case 0:
                                GameScreen.bannerMode = 1;
                                break;
                            case 2:
                                GameScreen.bannerMode = 6;
                                GameScreen.pivotX = 12;
                                GameScreen.pivotY = 12;
                                break;
                        }
                        break;
                    case 2:
                        GameScreen.bannerMode = 11;
                        GameScreen.pivotX = 12;
                        GameScreen.pivotY = 12;
                        break;
                }
                break;
            case 133:
                if (GameScreen.player != null) {
                    // Every pickup shows its text for 1500 ticks. Nothing happens without a
                    // player.
                    Unit.messageTimer = 1500;
                    switch (value) {
                        default:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            // Values 0 to 2 are slots. A new slot is marked owned and selected,
                            // and skipIntro is recomputed. Both new and owned slots gain 100 ammo
                            // and show text 108 + value.
                            if (Unit.slotOwned[value]) {
                                ActorLogic.addAmmo(100, value);
                            } else {
                                Unit.slotOwned[value] = true;
                                Unit.skipIntro = ActorLogic.anyActionReady();
                                ActorLogic.selectActiveSlot(value);
                                ActorLogic.addAmmo(100, value);
                            }
                            GameScreen.infoText = getText(value + 108);
                            break;
                        // Ammo for the equipped item: text 118 is shown only when addAmmo returns
                        // a nonzero result.
                        case 98:
                            if (Unit.equipped != null && ActorLogic.addAmmo(arg, Unit.equipped[0]) != 0) {
                                GameScreen.infoText = getText(118);
                                break;
                            }
                            break;
                        // Value 99 heals the player by arg and shows text 107.
                        case 99:
                            GameScreen.infoText = getText(107);
                            GameScreen.player.heal(arg);
                            break;
                    }
                    return;
                }
                return;
            case 134: {
                Unit unit;
                if (arg == 0) {
                    unit = GameScreen.player;
                } else {
                    unit = (Unit) Entity.findEntity(arg);
                }
                final Unit other = (Unit) Entity.findEntity(value);
                if (unit != null && other != null) {
                    if (unit.role != 5) {
                        return;
                    }
                    // Plays directional animation 5, sets flag bit 29 (536870912) and turns on
                    // camera following, all under the same role 5 check as command 122.
                    unit.playDirectional(5, -1);
                    GameScreen.followCameraFlag = true;
                    unit.setFlag(536870912);
                    break;
                } else {
                    return;
                }
            }
            case 136:
                break;
            case 142:
                GameScreen.actionType = arg;
                if (arg != 0 && GameScreen.effectRenderer != null) {
                    int anim = 9;
                    // Action types 1, 2 and 3 select animations 9, 12 and 11, and any other
                    // nonzero type keeps 9. Type 0 only records the type.
                    switch (GameScreen.actionType) {
                        case 1:
                            anim = 9;
                            break;
                        case 2:
                            anim = 12;
                            break;
                        case 3:
                            anim = 11;
                            break;
                    }
                    GameScreen.effectRenderer.setAnimation(anim, -1);
                    break;
                }
                break;
            case 144:
                GameScreen.player.resetMotion();
                GameScreen.player.mode = 1;
                GameScreen.player.health = 0;
                // The death animation (run once) as on a fatal hit: the retry question waits for its end.
                GameScreen.player.setState(1);
                break;
            case 159:
                if (arg == 1) {
                    GameScreen.bossMode = true;
                } else {
                    GameScreen.bossMode = false;
                }
                // The player's parent becomes the found entity, or null when there is none.
                GameScreen.player.parent = Entity.findEntity(value);
                break;
            case 169:
                tryPlayTrack(3);
                GameScreen.textTimeout = 0;
                // The box title is text 123 followed by the value, with text arg as the body. Keys
                // are reset so that the key that closes the box starts fresh.
                GameScreen.showTextBox(new StringBuffer().append(getText(123)).append(value).toString(), getText(arg), 64, -1, -1, 0, 3);
                GameScreen.textBoxY = 17;
                MathUtil.resetKeys();
                break;
            // A positive value names the entity marking the respawn point. extra is kept as the
            // respawn direction.
            case 170:
                if (value > 0) {
                    final Unit targetUnit;
                    GameScreen.respawnX = (targetUnit = (Unit) Entity.findEntity(value)).x;
                    GameScreen.respawnY = targetUnit.y;
                    GameScreen.respawnDirection = extra;
                    SceneLogic.setGameState(15);
                    break;
                }
                break;
            case 172:
                GameScreen.showFoundItem(arg);
                break;
            case 173:
                tryPlayTrack(1);
                GameScreen.textWaitKey = -1;
                GameScreen.showTextBoxById(124, arg, 64, -1, -1, 0, 3);
                GameScreen.textBoxY = 17;
                // A positive value sets how long the box stays up, and 0 or less leaves it with no
                // timeout.
                if (value > 0) {
                    GameScreen.textTimeout = (short) value;
                    break;
                }
                GameScreen.textTimeout = 0;
                break;
            case 174:
                if (arg > 0) {
                    final Unit unit = (Unit) Entity.findEntity(arg);
                    if (unit != null) {
                        ActorLogic.setSelectedUnit(unit);
                        break;
                    }
                }
                break;
            case 175:
                GameScreen.gameOver = true;
                break;
        }
    }

    // Maps a vector to one of the eight direction codes 7..15 (11 unused).
    static int directionIndex(int dx, int dy) {
        // The codes follow a 3 by 3 grid: 7, 8, 9 when dy is positive, 10 and 12 on the sides, and
        // 13, 14, 15 when dy is negative or zero. The zero vector gives 15.
        if (dx >= 0 && dy > 0) {
            if (dx >= dy) {
                // A straight direction wins only when one side is more than twice the other.
                // Example: (10, 3) gives 12, while (10, 6) gives the diagonal 9.
                return (dx > dy << 1) ? 12 : 9;
            }
            return (dy > dx << 1) ? 8 : 9;
        } else if (dx < 0 && dy > 0) {
            dx = -dx;
            if (dx >= dy) {
                return (dx > dy << 1) ? 10 : 7;
            }
            return (dy > dx << 1) ? 8 : 7;
        } else if (dx < 0 && dy <= 0) {
            dx = -dx;
            dy = -dy;
            if (dx >= dy) {
                return (dx > dy << 1) ? 10 : 13;
            }
            return (dy > dx << 1) ? 14 : 13;
        } else if (dx >= 0 && dy <= 0) {
            dy = -dy;
            if (dx >= dy) {
                return (dx > dy << 1) ? 12 : 15;
            }
            return (dy > dx << 1) ? 14 : 15;
        }
        return -1;
    }

    /**
     * Only sets the field. Nothing is loaded or saved here.
     */
    static void setStageIndex(int stageIndex) {
        GameScreen.stageIndex = stageIndex;
    }

    /**
     * With value 0 the shown gold is moved toward the real total, and the coin and number are
     * drawn at x, to its right when x < 80 and to its left otherwise. Any other value is drawn
     * centred on x with no animation.
     */
    static void drawGold(int x, final int y, int value, final boolean clear) {
        if (value == 0) {
            // Animate the displayed score toward the real total.
            if (GameScreen.viewOffset == 0 && GameScreen.goldShown != GameScreen.gold) {
                if (GameScreen.screenId != 22) {
                    // Moves one twenty-first of the remaining gap per step, with a minimum step of
                    // 49 either way.
                    int gap = GameScreen.gold - GameScreen.goldShown;
                    GameScreen.viewOffset = (short) (gap / 21);
                    if (gap > 0 && GameScreen.viewOffset < 49) GameScreen.viewOffset = 49;
                    else if (gap < 0 && GameScreen.viewOffset > -49) GameScreen.viewOffset = -49;
                } else {
                    GameScreen.goldShown = GameScreen.gold;
                }
            } else if (GameScreen.goldShown == GameScreen.gold) {
                GameScreen.barRefresh = false;
                GameScreen.viewOffset = 0;
            } else {
                GameScreen.goldShown += GameScreen.viewOffset;
                if ((GameScreen.viewOffset > 0 && GameScreen.goldShown > GameScreen.gold) || (GameScreen.viewOffset < 0 && GameScreen.goldShown < GameScreen.gold)) {
                    GameScreen.goldShown = GameScreen.gold;
                }
            }
            MathUtil.clip(MathUtil.graphics, 0, 0, 128, 160);
            MathUtil.graphics.setColor(15508556);
            // For x < 80 the coin is drawn at x and the number starts 7 pixels right of it. The
            // optional clear covers 36 by 10 pixels around y.
            if (x < 80) {
                if (clear) {
                    MathUtil.fillRect(MathUtil.graphics, x, y - 5, 36, 10);
                }
                drawNumber(GameScreen.goldShown, x + 7, y, true);
            } else {
                // Right-aligned: the number ends at x, and the coin moves left by the number's
                // width plus 7.
                if (clear) {
                    MathUtil.fillRect(MathUtil.graphics, x - 36, y - 5, 36, 10);
                }
                // The first call on a new gap only sets the step, and the count moves on later
                // calls. Example: 0 to 1000 steps by 49, and the last step is clamped to 1000.
                x -= 7 + drawNumber(GameScreen.goldShown, x, y, false);
            }
        } else {
            // The precedence is x -= (7 + width) >> 1, which centres the coin and the digits
            // together on the original x.
            x -= 7 + drawNumber(value, x, y, true) >> 1;
        }
        // The coin is frame 26 of sprite bank 1, drawn at the position chosen above.
        Entity.spriteBanks[1].drawFrame(MathUtil.graphics, 26, x, y, 0);
    }

    /**
     * Starts a new game from stage 0: defaults, no pending chapter, no continue, then the load of
     * target 15.
     */
    static void resetToStart() {
        resetStateValues();
        GameScreen.stageIndex = 0;
        GameScreen.pendingChapter = -1;
        resetPickState();
        enterStart();
    }

    /**
     * Requests screen 4 with load target 15, entry 1 and request 1, and clears the per-run carry
     * and alarm flags.
     */
    static void enterStart() {
        GameScreen.loadEntry = 1;
        GameScreen.loadTarget = 15;
        GameScreen.loadRequest = 1;
        requestScreen(4);
        clearRunFlags();
    }

    /**
     * Clears the carried member and the pause and alarm flags, so that none carry into the next
     * run.
     */
    static void clearRunFlags() {
        Unit.carrying = false;
        Unit.pauseState = 0;
        Unit.alarmOn = false;
        GameScreen.activeMember = -1;
    }

    private static int extractBits(int shift, int width, byte bits) {
        // Takes width bits starting at bit shift, then sign-narrows the result to a byte. For
        // example, bits=0b10110100 with shift=2 and width=3 gives 0b101, which is 5.
        return (byte) (bits >> shift & ~(-1 << width));
    }

    /**
     * Loads fonts[1] from entry 1 of "/3" with mask 0, so it gets the palette rather than
     * resetBank.
     */
    static void loadMenuAssets() {
        MathUtil.openResource("/3");
        // Entry 1 of the "/3" resource is opened and closed here, so this can run without an
        // outside open.
        GameScreen.fonts[1] = loadBank(1, 0L);
        // When fonts[0] is not yet loaded it becomes the same object as fonts[1], so palette
        // changes on one affect the other.
        if (GameScreen.fonts[0] == null) {
            GameScreen.fonts[0] = GameScreen.fonts[1];
        }
        GameScreen.fonts[1].setCharMap((short[]) MathUtil.loadObject(3));
        growFontHeight();
        MathUtil.closeResource();
    }

    // Draws the digits right to left and returns the drawn width.
    static int drawNumber(int value, int x, final int y, boolean fromLeft) {
        // Negative values draw nothing and report a width of 0.
        if (value < 0) {
            return 0;
        }
        int digits = 1;
        // Counts digits. For example, 345 gives digits=3, which is 18 pixels at 6 pixels per digit.
        for (int rest = value; rest > 9; ++digits, rest /= 10) {
        }
        // For fromLeft, x moves right by the number's width so the digits start at the given x.
        if (fromLeft) {
            if (x == 64) {
                // At the exact centre x=64, the digits are centred instead of being right-aligned
                // to x.
                x += 7 + (digits * 6) + 1 >> 1;
            } else {
                x += digits * 6;
            }
        }
        // Example: 345 at x 64 with fromLeft moves x to 77, and the digits are drawn at 71, 65 and
        // 59 as frames 21, 20 and 19.
        do {
            final int digit = value % 10;
            x -= 6;
            Entity.spriteBanks[1].drawFrame(MathUtil.graphics, digit + 16, x, y, 0);
        } while ((value /= 10) > 0);
        return 6 * digits;
    }

    /**
     * Ids of 1000 and above map to entries starting at 156. Example: 1005 gives entry 161. A
     * negative id returns null.
     */
    static String getText(int id) {
        int index;
        if (id >= 1000) {
            index = 156 + id % 1000;
        } else {
            index = id;
        }
        id = index;
        if (id < 0) {
            return null;
        }
        return MathUtil.textFor(id);
    }

    /**
     * Reads entry index from the resource that is currently open, so the caller must open one
     * first. A missing or empty entry returns null, which callers store as the bank.
     */
    static ImageBank loadBank(int index, long resetMask) {
        final ImageBank imageBank = new ImageBank();
        final byte[] bytes;
        // The bank object is created before the read but discarded when there is no data.
        if ((bytes = MathUtil.readBytes(index)) == null || bytes.length == 0) {
            return null;
        }
        imageBank.load(bytes, 0);
        // Bit index of the mask chooses between resetBank and the palette. The mask 44 has bits 2, 3
        // and 5 set.
        if ((1L << index & resetMask) != 0L) {
            GameScreen.resetBank(imageBank);
        } else {
            imageBank.setPalette(GameScreen.paletteId);
        }
        return imageBank;
    }

    /**
     * Drops all per-stage state so a new stage can be loaded.
     */
    static void resetAll() {
        // Any exception stops the teardown at that point, and it is ignored, so the fields after
        // it may keep their old values.
        try {
            Entity.clearEntities();
            ActorLogic.clearSelection();
            ActorLogic.resetSlots();
            GameScreen.stageBlob2 = null;
            SceneLogic.releaseAllSprites();
            GameScreen.groupIds = null;
            GameScreen.groupSizes = null;
            GameScreen.lineStarts = null;
            GameScreen.spriteActive = null;
            GameScreen.trackTime = null;
            GameScreen.trackTarget = null;
            GameScreen.trackFlags = null;
            GameScreen.trackStart = null;
            GameScreen.trackPos = null;
            GameScreen.trackEnd = null;
            GameScreen.trackStepX = null;
            GameScreen.trackStepY = null;
            GameScreen.trackEntities = null;
            GameScreen.trackProps = null;
            GameScreen.trackData = null;
            GameScreen.lineCount = 0;
            GameScreen.groupCount = 0;
            SceneLogic.resetReload();
            GameScreen.camera = null;
            GameScreen.player = null;
            GameScreen.linkMap = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Releases the stage tile banks. hudSprites index i matches Renderer layer i as loaded in
     * runScreenInit step 4.
     */
    static void releaseSprites() {
        if (GameScreen.hudSprites != null) {
            for (int i = 0; i < 3; ++i) {
                if (GameScreen.hudSprites[i] != null) {
                    GameScreen.hudSprites[i].release();
                    GameScreen.hudSprites[i] = null;
                    // Layer 1 is not released here, so only layers 0 and 2 are freed together with
                    // their banks.
                    if (i != 1) {
                        Renderer.release(i);
                    }
                }
            }
        }
        GameScreen.hudSprites = null;
        // Load mode 3 goes back to 1 with the step set to -1.
        if (GameScreen.loadMode == 3) {
            GameScreen.loadMode = 1;
            GameScreen.loadStep = -1;
        }
    }

    // Steps along the line in 8-pixel tiles; returns false and stores the blocked point when a solid tile is hit.
    public static boolean traceLine(int x1, int y1, int x2, int y2, int[] hit) {
        if (hit != null) {
            hit[0] = x2;
            hit[1] = y2;
        }
        final int difX = x2 - x1;
        final int difY = y2 - y1;
        // Samples about every 8 pixels along the longer axis, plus one more step. Example: (0,0)
        // to (40,10) takes 6 steps of about 6.7 pixels in x.
        int steps = Math.max(Math.abs(difX) / 8, Math.abs(difY) / 8);
        steps++;
        // Steps carry 12 fraction bits so that short lines still advance smoothly.
        final int stepX = (difX << 12) / steps;
        final int stepY = (difY << 12) / steps;
        int px = x1 << 12;
        int py = y1 << 12;
        // The first sample is one step from the start, so the start tile itself is never tested.
        // The last sample lands on the end point.
        for (int step = 0; step < steps; step++) {
            px += stepX;
            py += stepY;
            final int tile = SceneLogic.getTileType((px >> 12) / 8, (py >> 12) / 8);
            // A tile blocks only when it is both of type 17 and of group 31.
            if (GameScreen.tileTypeIs(tile, 17) && GameScreen.tileGroupIs(tile, 31)) {
                if (hit != null) {
                    hit[0] = px >> 12;
                    hit[1] = py >> 12;
                    // The blocked point is snapped down to a multiple of 8 on the axis that moved
                    // most, putting it on the tile edge.
                    if (Math.abs(difY) > Math.abs(difX)) {
                        hit[1] = hit[1] / 8 * 8;
                    } else {
                        hit[0] = hit[0] / 8 * 8;
                    }
                }
                return false;
            }
        }
        // With no blocking tile, hit keeps the end point set at the top.
        return true;
    }


    // First intro frame: screen 3 follows the intro and needs fonts[0], the text table and
    // banks 2 and 3 before title-load steps 7-16 run, so load them here the way those steps do.
    static void startIntro() {
        MathUtil.setEncoding("UTF-8");
        loadMenuAssets();
        ensureImages();
        if (GameScreen.imageBanks[3] == null) {
            MathUtil.openResource("/4");
            GameScreen.imageBanks[3] = loadBank(3, 44L);
            MathUtil.closeResource();
        }
    }

    // After a party member merged into the player: the follower is carried, so it leaves the
    // draw list (the drop, Unit's '0' key, puts it back).
    static void refreshParty() {
        // A negative activeMember removes nothing.
        int id = (GameScreen.activeMember < 0) ? -1 : GameScreen.partyIds[GameScreen.activeMember];
        for (int i = 0; id != -1 && i < Entity.drawCount; ++i) {
            if (Entity.drawList[i] == id) {
                // The last draw entry is moved into the freed place, so draw order changes and at
                // most one entry is removed.
                Entity.drawList[i] = Entity.drawList[--Entity.drawCount];
                break;
            }
        }
    }

    // Leaving a replayed older chapter: the current chapter goes back to the latest unlocked one
    // and the replay's checkpoint is dropped, so the next save keeps the real progress.
    static void revertChapter() {
        // Example: with 3 chapters unlocked, the stage index becomes 2.
        setStageIndex(GameScreen.unlockedChapters - 1);
        resetPickState();
        GameScreen.replaying = false;
    }
}
