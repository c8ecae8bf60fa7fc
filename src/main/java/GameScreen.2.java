import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private static GameState gameState;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int defaultScale = 100;
    private static StringBuffer textBuffer;
    private static int gameSpeed;
    private static byte byteFlag = 0;
    private static final int[] angleTable = {0, 24895, 45955, 60060};
    private static int currentScreen = -1;
    public static int count;
    private static int markerIndex = -1;
    private static int editMode;
    private static int gridWidth = 10;
    private static int mapCols = 10;
    private static int[][] cellData = null;
    private static int originX;
    private static int originY;
    private static int scrollX;
    private static int scrollY;
    private static int viewLeft;
    private static int viewTop;
    private static int clipWidth;
    private static int cityLimit;
    private static int halfCols;
    private static int culture;
    /**
     * Indexed by ids from type-4 map cells. loadMap stores each id's cell coordinates in
     * itemWidths and cityStates, and -1 marks ids that are not used.
     */
    private static int[] itemWidths = new int[200];
    private static int[] cityStates = new int[200];
    private static int[] cityExtras = new int[200];
    private static int battleTimer;
    private static int endTile;
    private static Sprite cityIcon = null;
    private static Sprite cursorSprite;
    /**
     * This is a rise, hold and fall sequence that advances one step per map redraw.
     */
    private static final int[] animFrames = {0, 1, 2, 3, 3, 3, 3, 3, 2, 1, 0};
    private static int animIndex = 0;
    private static int halfCols2;
    private static int halfRows;
    private static int lastMouseX = -1000;
    private static int lastMouseY = -1000;
    private static int backBufCols;
    private static int backBufRows;
    private static Image backBuffer = null;
    private static int[] valueTable;
    private static int antIndex;
    private static int earnedGold;
    private static int foodCount;
    private static int friction;
    private static int actionPoints;
    private static int curRow;
    private static int curCol;
    private static int activeRow;
    private static int activeCol;
    private static int cursorDrawX;
    private static int cursorDrawY;
    private static int costLimit;
    private static int[] armyDefense;
    private static int[] armyTargets;
    private static int maxBuildings;
    private static int[] buildQueue;
    private static int[] buildTargets;
    private static int currentState;
    private static int bonusA;
    private static int bonusB;
    private static int flashTimer;
    private static int dirtyFlags;
    private static int keyCode;
    private static boolean firstRun;
    private static int linkIndex;
    private static boolean ready;
    private static Image promoImage;
    private static boolean hasMenu;
    private static String yesLabel;
    private static String noLabel;
    private static String fallbackUrl;
    private static String pendingUrl;
    private static boolean loaded;
    private static boolean disabled;
    private static boolean hasCredits;
    private static boolean fallbackBlocked;
    private static boolean hasExit;
    private static String[] linkKeys;
    private static String[] links;
    private static String[] labels;

    /**
     * Codes 2 and 4 rebuild the menu for gameSpeed, and 74 and 93 open prompt 16. Code 100 adds
     * "mok" only on the first run. Code 78 adds the link label when an exit link exists, then
     * "mqu". Returns true only for 92, 78 and unlisted codes.
     */
    public static boolean handleKey(int i) {
        dirtyFlags |= 1;
        flushScreen(currentScreen);
        if (i != 2 && i != 4) {
            // Branches that add items directly do not clear the soft keys first, unlike
            // showPrompt.
            if (i == 1) {
                addMenuItem(Lang.get("mok"), 0, null);
                addMenuItem(Lang.get("mqu"), 1, null);
                return false;
            }
            if (i != 51 && i != 60 && i != 80 && i != 72) {
                if (i == 92) {
                    showPrompt(19);
                    return true;
                }
                if (i == 91) {
                    showPrompt(18);
                    return false;
                }
                if (i == 75) {
                    showPrompt(17);
                    return false;
                }
                if (i == 73) {
                    showPrompt(14);
                    return false;
                }
                if (i != 74 && i != 93) {
                    if (i == 99) {
                        showPrompt(15);
                        return false;
                    }
                    if (i == 100) {
                        if (firstRun) {
                            addMenuItem(Lang.get("mok"), 0, null);
                        }
                        return false;
                    }
                    if (i == 96) {
                        showPrompt(21);
                        return false;
                    }
                    if (i == 97) {
                        showPrompt(22);
                        return false;
                    }
                    if (i == 78) {
                        if (hasExitLink()) {
                            addMenuItem(getLinkLabel(), 0, null);
                        }
                        addMenuItem(Lang.get("mqu"), 1, null);
                    }
                    return true;
                }
                showPrompt(16);
                return false;
            }
            addMenuItem(Lang.get("mok"), 0, null);
            addMenuItem(Lang.get("mba"), 1, null);
            return false;
        }
        showMenu(gameSpeed);
        return false;
    }

    /**
     * Clears both soft keys, then fills them for prompt i; a negative i leaves both empty.
     * Unlisted prompts, such as 11 from setState, get "mcon" and "m".
     */
    private static void showPrompt(int i) {
        dirtyFlags |= 1;
        flushScreen(currentScreen);
        Main.clearSoftKey(0);
        Main.clearSoftKey(1);
        if (i < 0) {
            return;
        }
        switch (i) {
            case 10:
            case 14:
            case 15:
            case 17:
                addMenuItem(Lang.get("yes"), 0, null);
                addMenuItem(Lang.get("no"), 1, null);
                return;
            case 16:
                String s = Main.getInputText();
                addMenuItem(Lang.get("mok"), 0, null);
                // A single character ending in "_" counts as empty, so "mdel" is offered only when
                // there is more text than that.
                if (s.length() > 1 || (s.length() == 1 && !s.endsWith("_"))) {
                    addMenuItem(Lang.get("mdel"), 1, null);
                    return;
                }
                return;
            case 18:
                addMenuItem(Lang.get("mba"), 1, null);
                return;
            case 19:
                if (keyCode != 51) {
                    addMenuItem(Lang.get("mba"), 1, null);
                    return;
                }
                addMenuItem(Lang.get("m"), 1, null);
                return;
            case 21:
                addMenuItem(yesLabel == null ? Lang.get("yes") : yesLabel, 0, null);
                addMenuItem(noLabel == null ? Lang.get("no") : noLabel, 1, null);
                return;
            case 22:
                addMenuItem(Lang.get("mok"), 0, null);
                return;
            default:
                addMenuItem(Lang.get("mcon"), 0, null);
                addMenuItem(Lang.get("m"), 1, null);
                return;
        }
    }

    /**
     * A pending prompt (currentState >= 0) takes precedence over the menu. For gameSpeed 0 to 2
     * the labels follow editMode, and an editMode outside 1..3 leaves both soft keys empty.
     */
    private static void showMenu(int i) {
        dirtyFlags |= 1;
        if (currentState >= 0) {
            showPrompt(currentState);
            return;
        }
        flushScreen(currentScreen);
        Main.clearSoftKey(0);
        Main.clearSoftKey(1);
        switch (i) {
            case 0:
            case 1:
            case 2:
                switch (editMode) {
                    case 1:
                        addMenuItem(Lang.get("contr"), 0, null);
                        addMenuItem(Lang.get("m"), 1, null);
                        return;
                    case 2:
                        addMenuItem(Lang.get("mok"), 0, null);
                        addMenuItem(Lang.get("mca"), 1, null);
                        return;
                    case 3:
                        addMenuItem(Lang.get("mok"), 0, null);
                        addMenuItem(Lang.get("mca"), 1, null);

                        return;
                    default:
                        return;
                }
            default:
                addMenuItem(Lang.get("mcon"), 0, null);
                addMenuItem(Lang.get("m"), 1, null);
                return;
        }
    }

    public static void resetGame() {
        Main.selectedItem = 0;
        Main.screenMode = 1;
        Main.engine.setRunning(true);
        ready = true;
    }

    private static void flushScreen(int i) {
        Renderer.setScreen(i);
        Renderer.setRepaint(true);
    }


    private static void startNewGame() {

        requestTasks(413406463489L, true, true, false);
        sendCommand(77);

    }

    private static void startContinue() {

        requestTasks(413406463489L, true, true, false);
        if (firstRun) {
            sendCommand(75);
            return;
        }
        sendCommand(100);

    }

    // Reads a big-endian unsigned 16-bit value.
    private static short readShort2(byte[] bytes, int i) {
        // Adding 256 turns each signed byte into 0..255, so bytes 0x01 and 0xF4 give 500. The
        // short cast makes results of 32768 or more negative once widened to int.
        int i2 = bytes[i++];
        if (i2 < 0) {
            i2 += 256;
        }
        int i3 = bytes[i];
        if (i3 < 0) {
            i3 += 256;
        }
        return (short) ((i2 << 8) | i3);
    }

    /**
     * Icon i has an 8-byte record at 3 + i * 8 holding source x, source y, width and height; icon
     * 2 starts at byte 19. The icon is centred on i2, with its bottom edge at i3 + halfRows.
     * Indices at or above the count in bytes[2] draw nothing.
     */
    private static void drawIcon(Graphics graphics, byte[] bytes, Image image, int i, int i2, int i3) {
        int i4 = 0;
        if (i > bytes[2] - 1) {
            return;
        }
        int i5 = 2 + ((i << 3) + 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int readShort2 = readShort2(bytes, i5);
        int i6 = i5 + 2;
        int readShort22 = readShort2(bytes, i6);
        i5 = i6 + 2;
        int readShort23 = readShort2(bytes, i5);
        i5 += 2;
        int readShort24 = readShort2(bytes, i5);
        int i7 = i2 - (readShort23 >> 1);
        i2 = (i3 - readShort24) + halfRows;
        // Clipping to the icon's size and shifting the sheet back by its source position shows
        // only that icon.
        graphics.clipRect(i7, i2, readShort23, readShort24);
        Renderer.drawImage(graphics, image, (-readShort2) + i7, (-readShort22) + i2, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Animation frames are built from icon parts in the same byte table drawIcon reads. The anchor
     * is (i3, i4), shifted by the animation's x and y offsets. i2 is a running frame counter.
     */
    private static void drawFrame(Graphics graphics, byte[] bytes, Image image, int i, int i2, int i3, int i4) {
        int i5 = 0;
        int i6 = bytes[0];
        int i7 = bytes[1];
        // The animation table starts right after the icon records. With 4 icons it begins at 3 + 4
        // * 8 = 35, and its first byte is the animation count.
        int i8 = 2 + ((bytes[2] << 3) + 1);
        int i9 = bytes[i8];
        int max = Math.max(0, Math.min(i, i9 - 1));
        // Each animation record is 7 bytes: first frame index (short), frame count (byte), then x
        // and y offsets (shorts). (max << 3) - max is max * 7, so animation 1 of that example
        // starts at 35 + 1 + 7 = 43. The index is clamped to the valid animations.
        int readShort2 = readShort2(bytes, i8 + (max << 3) - max + 1);
        // The counter wraps by the animation's frame count; a count of zero throws
        // ArithmeticException.
        int frame = i2 % bytes[i8 + (max << 3) - max + 3];
        int readShort22 = readShort2(bytes, i8 + (max << 3) - max + 4);
        int readShort23 = readShort2(bytes, i8 + (max << 3) - max + 6);
        int i10 = i8 + (i9 << 3) - i9 + 1;
        int readShort24 = readShort2(bytes, i10);
        i10 += 2;
        // After the animation table comes a short entry count, then that many short offsets, one
        // per frame across all animations. The chosen offset is relative to the end of that offset
        // table.
        int i11 = readShort2(bytes, i10 + ((readShort2 + frame) << 1)) + (i10 + (readShort24 << 1));
        if (i7 != 0) {
            i11 += 8;
        }
        int parts = bytes[i11++];
        for (int i12 = 0; i12 < parts; i12++) {
            int i13 = i4 - readShort23;
            int i14 = i3 - readShort22;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // A part is 5 bytes (short x, short y, icon byte) when bytes[0] is nonzero, else 3
            // bytes (signed byte x, signed byte y, icon byte). The icon record sits at icon * 8 +
            // 3, the same place drawIcon reads.
            int i15 = (bytes[i11 + (i6 != 0 ? 4 : 2)] << 3) + 3;
            int readShort25 = readShort2(bytes, i15);
            i15 += 2;
            int readShort26 = readShort2(bytes, i15);
            i15 += 2;
            int readShort27 = readShort2(bytes, i15);
            i15 += 2;
            int readShort28 = readShort2(bytes, i15);
            if (i6 != 0) {
                int readShort29 = readShort2(bytes, i11);
                int readShort210 = readShort2(bytes, i11 + 2);
                graphics.clipRect(readShort29 + i14, readShort210 + i13, readShort27, readShort28);
                Renderer.drawImage(graphics, image, -readShort25 + readShort29 + i14, -readShort26 + readShort210 + i13, 0);
            } else {
                graphics.clipRect(bytes[i11] + i14, bytes[i11 + 1] + i13, readShort27, readShort28);
                Renderer.drawImage(graphics, image, -readShort25 + bytes[i11] + i14, -readShort26 + bytes[i11 + 1] + i13, 0);
            }
            // Restoring the caller's clip after every part keeps one part's clipRect from
            // narrowing the next.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            i11 += i6 != 0 ? 5 : 3;
        }
    }

    /**
     * Uses the same layout as drawFrame and returns the frame-count byte of animation i, with i
     * clamped to the valid range.
     */
    private static int readFrameCount(byte[] bytes, int i) {
        int i2 = 0;
        i2 = 2 + ((bytes[2] << 3) + 1);
        i = Math.max(0, Math.min(i, bytes[i2] - 1));
        return bytes[i2 + (((i << 3) - i) + 3)];
    }

    /**
     * Needs the menu option from loadBuySetup, links not disabled, and a URL at linkIndex.
     */
    private static boolean hasMenuLink() {
        return hasMenu && !disabled && links[linkIndex] != null;
    }

    /**
     * Falls back to the "gmg" text when no label was configured.
     */
    private static String getLinkLabel() {
        return labels[linkIndex] == null ? Lang.get("gmg") : labels[linkIndex];
    }

    private static boolean hasExitLink() {
        return hasExit && !disabled && links[linkIndex] != null;
    }

    // Replaces \\uXXXX escape sequences with the characters they stand for.
    private static String unescapeUnicode(String s) {
        // Each escape needs four hex digits; a malformed one ends the loop through the catch,
        // keeping the replacements made so far.
        try {
            while (true) {
                int indexOf = s.indexOf("\\u");
                if (indexOf < 0) {
                    break;
                }
                s = new StringBuffer().append(s.substring(0, indexOf)).append((char) Integer.parseInt(s.substring(indexOf + 2, indexOf + 6), 16)).append(s.substring(indexOf + 6, s.length())).toString();
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * A comma splits the property into two trimmed tokens, each of which may be "menu" or "exit".
     * Without a comma the whole untrimmed value must match. Nothing changes when the property is
     * absent.
     */
    private static void loadBuySetup() {
        String property = Main.midlet.getAppProperty("HO-BuySetup");
        if (property != null) {
            String substring;
            int indexOf = property.indexOf(44);
            if (indexOf >= 0) {
                substring = property.substring(0, indexOf).trim();
                property = property.substring(indexOf + 1, property.length()).trim();
            } else {
                substring = null;
            }
            if ("menu".equals(property) || "menu".equals(substring)) {
                hasMenu = true;
            }
            if ("exit".equals(property) || "exit".equals(substring)) {
                hasExit = true;
            }
            // linkKeys, links and labels need at least five entries. Labels are trimmed, unescaped
            // and cut to 16 characters.
            for (int i = 0; i < 5; i++) {
                links[i] = Main.midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(linkKeys[i]).toString());
                labels[i] = Main.midlet.getAppProperty(new StringBuffer().append("HO-Label-").append(linkKeys[i]).toString());
                if (links[i] != null) {
                    links[i] = links[i].trim();
                }
                if (labels[i] != null) {
                    labels[i] = unescapeUnicode(labels[i].trim());
                    if (labels[i].length() > 16) {
                        labels[i] = labels[i].substring(0, 16);
                    }
                }
            }
            disabled = false;
            loaded = true;
            hasCredits = false;
        }
    }

    /**
     * pendingUrl is set before the request, so it holds the URL even if platformRequest throws. On
     * failure this returns 97 when a fallback URL exists or fallback is blocked, 5 when promoImage
     * is loaded, else 1.
     */
    private static byte openLink() {
        try {
            Main.suspend();
            pendingUrl = links[linkIndex];
            Main.midlet.platformRequest(pendingUrl);
            return (byte) 5;
        } catch (Exception e) {
            if (fallbackUrl != null || fallbackBlocked) {
                return (byte) 97;
            }
            if (promoImage != null) {
                return (byte) 5;
            }
            return (byte) 1;
        }
    }

    private static void setState(int i, int i2) {
        gameSpeed = i;
        // When editMode is 2, the active cell is copied into the cursor before setMode changes
        // editMode to 1.
        if (gameSpeed == 3) {
            addMenuItemsSlot(11, -1, false);
            if (editMode == 2) {
                curRow = activeRow;
                curCol = activeCol;
            }
            setMode(1, 0);
            selectCell2(curRow, curCol);
            // friction is in 128ths: foodCount 200 with friction 32 grows by 6400 >> 7 = 50 to
            // 250. This runs before earnedGold adds foodCount, so the gold uses the grown value.
            foodCount += (foodCount * friction) >> 7;
            if (antIndex == 49 && actionPoints > 0) {
                earnedGold += foodCount;
                earnedGold += bonusA * bonusB;
            }
            // -1 sets every dirty bit.
            dirtyFlags = -1;
            for (i = 0; i < maxBuildings; i++) {
                if (buildTargets[i] >= 0) {
                    buildTargets[i] = -1;
                    buildQueue[i] = -1;
                }
            }
            for (i = 0; i < costLimit; i++) {
                if (armyDefense[i] >= 0) {
                    armyTargets[i] = 0;
                }
            }
        } else if (i == 2) {
            flashTimer = 0;
            dirtyFlags |= 2;
        }
        // showMenu runs again here, after setMode's call, so the soft keys match the final
        // editMode and gameSpeed.
        showMenu(gameSpeed);
    }

    private static void setMode(int i, int i2) {
        editMode = i;
        showMenu(gameSpeed);
    }

    // Draws the map through a back buffer; after scrolling only the uncovered strips are redrawn.
    private static void drawMap(Graphics graphics) {
        int i = 0;
        int i2 = 0;
        Renderer.setColor(graphics, 8157190);
        Renderer.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        int i3 = 0;
        // Scroll position in half-tile units. lastMouseX and lastMouseY hold the previous values,
        // which decide how much of the back buffer is still valid.
        int i7 = (scrollX - originX) / halfCols2;
        i3 = (scrollY - originY) / halfRows;
        Graphics graphics2 = backBuffer.getGraphics();
        int i8 = halfCols2;
        int i9 = 0;
        // -1000 on both means the buffer has never been drawn, so it is cleared and filled
        // completely.
        if (lastMouseX == -1000 && lastMouseY == -1000) {
            Renderer.setColor(graphics2, 8157190);
            Renderer.fillRect(graphics2, 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            // Tiles go into the buffer half a tile in from the left edge; the final drawImage
            // shifts back by halfCols2 and halfRows.
            for (int i10 = i7; i10 < (i7 + backBufCols) + 1 && i10 < (halfCols << 1) + 1 && i10 >= 0; i10++) {
                for (int i11 = i3; i11 < (i3 + backBufRows) + 1 && i11 < (culture << 1) + 1 && i11 >= 0; i11++) {
                    // Only positions where column plus row is odd hold a tile. Column 3, row 4
                    // with halfCols 5 maps to cellData[3][5]. Because >> 1 floors negative values,
                    // column 4, row 1 maps to cellData[2][3].
                    if (((i10 + i11) & 1) != 0) {
                        int i4 = (((i11 - i10) - 1) >> 1) + halfCols;
                        drawTile(graphics2, i10 + i4 - halfCols, i4, i8, i9);
                    }
                    i9 += halfRows;
                }
                i8 += halfCols2;
                i9 = 0;
            }
        } else if (!(i7 == lastMouseX && i3 == lastMouseY)) {
            // This is the shift in pixels since the last draw, positive when the view moved left
            // or up. lastMouseX 5, new column 3 and halfCols2 16 give a 32-pixel shift and a
            // 32-pixel strip to redraw on the left.
            int i5 = (lastMouseX - i7) * halfCols2;
            int i6 = (lastMouseY - i3) * halfRows;
            // Only the still-valid part of the buffer is moved; the uncovered strip is cleared and
            // redrawn below.
            graphics2.copyArea(i5 < 0 ? -i5 : 0, i6 < 0 ? -i6 : 0, i5 < 0 ? (backBuffer.getWidth() + i5) : backBuffer.getWidth() - i5, i6 < 0 ? (backBuffer.getHeight() + i6) : backBuffer.getHeight() - i6, i5 < 0 ? 0 : i5, i6 < 0 ? 0 : i6, 0);
            if (i7 != lastMouseX) {
                int i4 = i5 < 0 ? backBuffer.getWidth() + i5 : 0;
                graphics2.setClip(i4, 0, Math.abs(lastMouseX - i7) * halfCols2, 200);
                Renderer.setColor(graphics2, 8157190);
                Renderer.fillRect(graphics2, 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                graphics2.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                // A negative shift uncovers columns on the right, starting backBufCols past the
                // old first column.
                i = i5 < 0 ? lastMouseX + backBufCols : i7;
                int abs = Math.abs(lastMouseX - i7);
                int i12 = i5 < 0 ? i4 : halfCols2;
                i2 = 0;
                for (int i13 = i; i13 < (i + abs) + 1 && i13 < (halfCols << 1) + 1 && i13 >= 0; i13++) {
                    for (int i14 = i3; i14 < (i3 + backBufRows) + 1 && i14 < (culture << 1) + 1 && i14 >= 0; i14++) {
                        if (((i13 + i14) & 1) != 0) {
                            int i15 = (((i14 - i13) - 1) >> 1) + halfCols;
                            drawTile(graphics2, i13 + i15 - halfCols, i15, i12, i2);
                        }
                        i2 += halfRows;
                    }
                    i12 += halfCols2;
                    i2 = 0;
                }
            }
            if (i3 != lastMouseY) {
                int i4 = i6 < 0 ? backBuffer.getHeight() + i6 : 0;
                graphics2.setClip(0, i4, 200, Math.abs(lastMouseY - i3) * halfRows);
                Renderer.setColor(graphics2, 8157190);
                Renderer.fillRect(graphics2, 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                graphics2.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                i = i6 < 0 ? lastMouseY + backBufRows : i3;
                int abs2 = Math.abs(lastMouseY - i3);
                int i16 = halfCols2;
                int i17 = i6 < 0 ? i4 - halfRows : 0;
                int i18 = i17;
                for (int i19 = i7; i19 < (i7 + backBufCols) + 1 && i19 < (halfCols << 1) + 1 && i19 >= 0; i19++) {
                    for (int i20 = i; i20 < (i + abs2) + 1 && i20 < (culture << 1) + 1 && i20 >= 0; i20++) {
                        if (((i19 + i20) & 1) != 0) {
                            int i21 = (((i20 - i19) - 1) >> 1) + halfCols;
                            drawTile(graphics2, i19 + i21 - halfCols, i21, i16, i18);
                        }
                        i18 += halfRows;
                    }
                    i16 += halfCols2;
                    i18 = i17;
                }
            }
        }
        // These are recorded only after the buffer is updated, so the next call measures its shift
        // from what the buffer now holds.
        lastMouseX = i7;
        lastMouseY = i3;
        // This is the sub-tile remainder of the scroll. An offset of 50 with halfCols2 16 gives
        // column 3 and 48 - 50 = -2 pixels.
        int i19 = (i7 * halfCols2) - (scrollX - originX);
        int i10 = (i3 * halfRows) - (scrollY - originY);
        Renderer.fillRect(graphics, viewLeft, viewTop, clipWidth, cityLimit);
        Renderer.drawImage(graphics, backBuffer, (viewLeft + (-halfCols2)) + i19, (viewTop + (-halfRows)) + i10, 0);
        if ((gameSpeed == 0 || gameSpeed == 2 || gameSpeed == 1) && editMode != 2) {
            if (++animIndex >= animFrames.length) {
                animIndex = 0;
            }
            int i11 = animFrames[animIndex];
            // Adding 4 switches to the second cursor frame set when the cell under the cursor has
            // a bit of mask 6 or bit 1024 set.
            if ((cellData[curRow][curCol] & 6) != 0 || (cellData[curRow][curCol] & 1024) != 0) {
                i11 += 4;
            }
            cursorSprite.setFrame(i11);
            cursorSprite.setPosition(cursorDrawX, cursorDrawY - halfRows);
            cursorSprite.paint(graphics);
        }
    }

    /**
     * Cells with bit 1 set draw nothing. Type bits (mask 6) of 2 or 4 always draw; type 6 draws
     * only when one of bits 8, 16 or 32 is set. Types 2 and 6 use frame 0. Type 4 takes its frame
     * from bits 8..128, and each listed pair of values shares one frame.
     */
    private static void drawTile(Graphics graphics, int i, int i2, int i3, int i4) {
        int i6 = cellData[i][i2];
        if ((i6 & 1) != 0) {
            return;
        }
        int i5 = i6 & 6;
        int i7 = 0;
        if (i5 != 0 && i5 != 6 || i5 != 0 && i5 == 6 && (i6 & 56) != 0) {
            int frame;
            if (i5 != 2 && i5 != 6) {
                frame = i6 & 248;
                switch (frame) {
                    case 8:
                    case 16:
                        frame = 1;
                        break;
                    case 32:
                    case 64:
                        frame = 2;
                        break;
                    case 40:
                    case 208:
                        frame = 4;
                        break;
                    case 48:
                    case 200:
                        frame = 3;
                        break;
                    case 72:
                    case 176:
                        frame = 5;
                        break;
                    case 80:
                    case 168:
                        frame = 6;
                        break;
                    default:
                        break;
                }
            } else {
                frame = 0;
            }
            cityIcon.setFrame(frame);
            cityIcon.setPosition(i3, i4);
            cityIcon.paint(graphics);
        }
    }

    /**
     * Reads /map<i>.bin: two ints, halfCols and culture, then (halfCols + culture) squared cell
     * ints in cellData[i4][i5] order. The grid is square.
     */
    private static void loadMap(int i) {
        int i2 = 0;
        int i3 = 0;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        // Any failure, a missing resource included, is swallowed. Fields set before it keep their
        // values, and unread cells stay 0.
        try {
            inputStream = Main.canvas.getClass().getResourceAsStream(new StringBuffer().append("/map").append(i).append(".bin").toString());
            dataInputStream = new DataInputStream(inputStream);
            halfCols = dataInputStream.readInt();
            culture = dataInputStream.readInt();
            i3 = halfCols + culture;
            i2 = i3;
            mapCols = i3;
            gridWidth = i3;
            cellData = new int[gridWidth][mapCols];
            // All 200 id slots start at -1, so ids the map never uses read as absent.
            for (int i4 = 0; i4 < 200; i4++) {
                itemWidths[i4] = -1;
                cityStates[i4] = -1;
            }
            for (int i4 = 0; i4 < i2; i4++) {
                for (int i5 = 0; i5 < i2; i5++) {
                    i = dataInputStream.readInt();
                    // Only the low 15 bits are kept as the cell value; the upper 16 bits carry an
                    // id.
                    cellData[i4][i5] = i & 32767;
                    // A type-4 cell records its coordinates under its id. 0x00030204 stores 0x204,
                    // places id 3, and sets battleTimer to 3 because bit 512 is set. Ids must be
                    // below 200.
                    if ((i & 6) == 4) {
                        i3 = i >> 16;
                        itemWidths[i3] = i4;
                        cityStates[i3] = i5;
                        if ((i & 512) != 0) {
                            battleTimer = i3;
                        }
                        if ((i & 256) != 0) {
                            endTile = i3;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }


}
