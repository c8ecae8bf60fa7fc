import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private static GameState gameState;
    private static TextTable textTable;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    private static StringBuffer textBuffer;
    private static int returnState;
    private static byte mode = 0;
    private static Image cachedImage = null;
    private static int titleFont = -1;
    public static int rowHeight;
    private static int textFont = -1;
    public static int lineHeight;
    private static int repeatDelay = 10;
    private static int offsetX;
    private static int offsetY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorStep;
    private static int[] particleX = new int[200];
    private static int[] particleY = new int[200];
    private static int[] particleLife = new int[200];
    private static int alpha = 127;
    private static Sprite unitBackSprite = null;
    private static int unitBoxHalfWidth;
    private static int unitBoxHalfHeight;
    private static int unitOffsetX;
    private static int unitOffsetY;
    private static int pointerX = -1000;
    private static int pointerY = -1000;
    private static int scrollSpeed;
    private static int attackCounter;
    private static int[] rangeTable;
    private static int[] baseRateTable;
    private static int civIndex = 0;
    private static int rateLevel = -1;
    private static int[] rateMultipliers;
    private static int rate;
    private static int range = -1;
    private static Image panelImage;
    private static int[] valueTable;
    public static int currentLevel;
    private static int era;
    private static int levelIndex;
    private static int gold;
    private static int food;
    private static int storageCapacity;
    private static int storageLevel;
    private static int[] storageSteps;
    private static int population;
    private static int defenceLevel;
    private static int troops;
    private static int weaponLevel;
    private static int armorLevel;
    private static int extraUnits = 0;
    private static int orderedUnits = 0;
    private static int unitType = 0;
    private static String levelName;
    private static Sprite unitSprite = null;
    private static final int[] frameCounts;
    private static final int[] unitAnimations;
    private static int[] unitPrices;
    private static int[][] unitStats;
    private static int animFrame;
    private static int animDelay;
    private static int[][][] levelMaps;
    private static int attackBonus;
    private static int healBonus;
    private static int[] bonuses;
    private static Sprite borderSprite;
    private static boolean confirmed;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static int closeDelay;
    private static int dialogX;
    private static int dialogY;
    private static int dialogTargetWidth;
    private static int dialogTargetHeight;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int eraPanelWidth;
    private static TextBox textBox;
    private static int techParam;
    private static int flags;
    private static int pendingFlags;
    private static int confirmAction;
    private static int dialogType;
    private static int nextScreen;
    private static int listHeight;
    private static int listTop;
    private static int listScroll;
    private static int listScrollMin;
    private static int listScrollDir;
    private static int listScrollDelay;
    private static int eraTitleX;
    private static int eraTitleY;
    private static int levelTitleX;
    private static int levelTitleY;
    private static int unitBoxX;
    private static int unitBoxY;
    private static int unitTextX;
    private static int unitTextY;
    private static int infoPages;
    private static int infoPageHeight;
    private static int contentX;
    private static int contentY;
    private static int contentWidth;
    private static int techTextY;
    private static int techTextAreaHeight;
    private static final int[][][] techTree;
    private static final int[] techState;
    private static final int[][] techPositions;
    private static int selectedEra;
    private static int selectedTech;
    private static int eraPanelX;
    private static int eraPanelGap;
    private static int techListHeight;
    private static int eraPanelTargetX;
    private static int techPoints;
    private static int visibleLines;
    private static int visibleTechs;
    private static int firstVisibleTech;
    private static int textScroll;
    private static int textScrollMin;
    private static int textScrollStart;
    private static boolean textAutoScroll;
    private static int textScrollDelay;
    private static Sprite techIconSprite;
    private static int attackTimer;
    private static int redrawFlags;
    private static int civTextY;
    private static int civTextHeight;
    private static int frameY;
    private static int frameHeight;
    private static int borderTiles;
    private static int pendingScreen;
    private static int languageMode;
    private static long lastTime;
    private static boolean showIntroText;
    private static boolean showEndText;
    private static Image illustration;

    /**
     * The dialog is not hidden at once. closeDelay 0 makes the next updateDialog tick run the
     * follow-up transition for the old type. Calling this again while already closing does not
     * restart the delay. Every call still forces a full redraw through redrawFlags -1, which sets
     * all bits.
     */
    private static void closeDialog() {
        if (dialogOpen && !dialogClosing) {
            dialogOpen = false;
            dialogClosing = true;
            closeDelay = 0;
        }
        redrawFlags = -1;
    }

    /**
     * The tech tree owns every key while open. Dialog 6 pages with fire or left soft, and dialog
     * 10 accepts only the soft keys. Other keys go to the text box.
     */
    private static void handleDialogKey(int key) {
        if (dialogType == 2) {
            handleTechTreeKey(key);
            return;
        }
        if (dialogType == 6 && (Keys.isFire(key) || Keys.isLeftSoft(key))) {
            // infoPages is a one-bit page marker: 1 is the era page and 2 is the unit page.
            // Shifting 1 to 2 moves to the second page. A key on page 2 closes the dialog.
            if ((infoPages & 2) != 0) {
                closeDialog();
                return;
            }
            infoPages <<= 1;
            dialogTargetHeight = infoPageHeight;
            return;
        }
        // && binds tighter than ||, so left soft closes every type, including 10, while fire
        // closes every type except 10. On type 10 neither of these keys touches confirmed.
        if (Keys.isFire(key) && dialogType != 10 || Keys.isLeftSoft(key)) {
            closeDialog();
            return;
        }
        if (dialogType == 10 && Keys.isRightSoft(key)) {
            confirmed = false;
            closeDialog();
            return;
        }
        // Only types below 12 have a pageable text box; the higher types ignore arrow keys here.
        if (dialogType < 12) {
            if (Keys.isLeft(key)) {
                textBox.previousPage();
            }
            if (Keys.isRight(key)) {
                textBox.nextPage();
            }
            if (Keys.isUp(key)) {
                textBox.scroll(-1);
            }
            if (Keys.isDown(key)) {
                textBox.scroll(1);
            }
        }
    }

    private static void updateDialog() {
        // dialogType is cleared to -1 before the follow-up dialog is opened. This way the switch
        // acts only on the closed dialog's type, and each case can open a new one.
        if (dialogClosing && --closeDelay < 0) {
            dialogClosing = false;
            int previousType = dialogType;
            dialogType = -1;
            switch (previousType) {
                case 0:
                    openDialog(2, 3, true);
                    break;
                case 2:
                    openDialog(nextScreen, -1, true);
                    enterState(returnState);
                    break;
                case 3:
                    openDialog(6, -1, true);
                    break;
                case 4:
                    // Era is capped at 5. Eras 1 and 2 grant 1 tech point, eras 3 and 4 grant 2,
                    // and era 5 grants 3. Once era is already 5, the dialog leads to dialog 7,
                    // which ends the game after it closes.
                    if (era < 5) {
                        era++;
                        if (era > 4) {
                            techPoints += 3;
                        } else if (era > 2) {
                            techPoints += 2;
                        } else {
                            techPoints++;
                        }
                        openDialog(2, 3, true);
                        break;
                    }
                    openDialog(7, -1, false);
                    break;
                case 5:
                    openDialog(8, -1, false);
                    break;
                case 6:
                    if ((flags & 3) == 0) {
                        startPhase(2);
                        break;
                    }
                    enterState(returnState);
                    break;
                case 7:
                case 8:
                    endGame();
                    pendingScreen = -1;
                    NameEntry.reset();
                    break;
                case 9:
                    flags |= pendingFlags;
                    enterState(returnState);
                    break;
                case 10:
                    if (confirmed) {
                        switch (confirmAction) {
                            case 0:
                                // Each cost is per unit, times the total count of ordered plus
                                // extra units. For example, a gold cost of 5 with 2 ordered and 1
                                // extra takes 15 gold. Column 10 is moved from population into
                                // troops.
                                gold -= unitStats[unitType][8] * (orderedUnits + extraUnits);
                                food -= unitStats[unitType][9] * (orderedUnits + extraUnits);
                                population -= unitStats[unitType][10] * (orderedUnits + extraUnits);
                                troops += unitStats[unitType][10] * (orderedUnits + extraUnits);
                                redrawFlags |= 0x1c;
                                // Costs are subtracted first and clamped to 0 afterwards, so an
                                // order beyond the stocks still goes through. troops gains the
                                // full amount even when population is clamped.
                                if (food < 0) {
                                    food = 0;
                                }
                                if (gold < 0) {
                                    gold = 0;
                                }
                                if (population < 0) {
                                    population = 0;
                                }
                                // Buying from return states 0 and 1 restarts the attack timing and
                                // sets redraw bit 1 as well.
                                if (returnState == 0 || returnState == 1) {
                                    attackTimer = 0;
                                    attackCounter = 0;
                                    redrawFlags |= 2;
                                }
                                updateStats();
                                setPhase(3, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    enterState(returnState);
                    break;
                case 11:
                    // With no population left, the run is lost: dialog 5 leads to dialog 8 and
                    // then to endGame.
                    if (population > 0) {
                        levelIndex++;
                        // These level indices mark an era boundary. Finishing the level before one
                        // opens the era-advance dialog 4 instead of the next level's info dialog
                        // 6.
                        if (levelIndex != 6 && levelIndex != 13 && levelIndex != 20 && levelIndex != 28
                                && levelIndex != 38 && levelIndex != 50) {
                            openDialog(6, -1, true);
                            break;
                        }
                        openDialog(4, -1, false);
                        break;
                    }
                    openDialog(5, -1, false);
                    break;
                default:
                    break;
            }
        }
        // grow or shrink the dialog frame towards its target size
        if (dialogTargetWidth != dialogWidth || dialogTargetHeight != dialogHeight) {
            // Each tick the frame closes half the remaining gap, then snaps once within 4 pixels.
            // Without the snap, integer halving would stall at a gap of 1, because 1 / 2 is 0. For
            // example, a width of 100 with target 20 goes 60, 40, 30, 25, 23, 20.
            if (Math.abs(dialogWidth - dialogTargetWidth) < 5) {
                dialogWidth = dialogTargetWidth;
            } else {
                dialogWidth -= (dialogWidth - dialogTargetWidth) / 2;
            }
            if (Math.abs(dialogHeight - dialogTargetHeight) < 5) {
                dialogHeight = dialogTargetHeight;
            } else {
                dialogHeight -= (dialogHeight - dialogTargetHeight) / 2;
            }
            layoutDialog();
        }
        if (dialogType == 6) {
            // The unit animation advances one frame every second tick, because the delay is reset
            // to 1 and must drop below 0. It wraps at the frame count of the unit type's
            // animation.
            if (--animDelay < 0) {
                animFrame++;
                if (animFrame >= frameCounts[unitAnimations[unitType]]) {
                    animFrame = 0;
                }
                animDelay = 1;
                return;
            }
        } else if (dialogType == 2) {
            updateTechTree();
        }
    }

    private static void paintDialog(Graphics graphics) {
        // Nothing is drawn during the close delay, so the old content never shows in the frame of
        // the next dialog.
        if (dialogClosing) {
            return;
        }
        if (paintFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight)) {
            int margin = 0;
            int innerX = dialogX + 4;
            int innerWidth = dialogWidth - 8;
            // Content is clipped 4 pixels inside the frame on every side.
            clipRect(graphics, innerX, dialogY + 0 + 4, innerWidth, dialogHeight - 0 - 8);
            switch (dialogType) {
                case 0:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 15:
                case 17:
                case 18:
                    Painter.setColor(graphics, 16777215);
                    setFont(textFont);
                    textBox.paint(graphics, true, true);
                    break;
                case 2:
                    paintTechTree(graphics);
                    break;
                case 3:
                    {
                        setFont(titleFont);
                        String title = eraName(era);
                        // Language mode 1 shows the era name alone. The other modes append the
                        // separate "era" word.
                        if (languageMode != 1) {
                            title = new StringBuffer().append(title).append(" ").append(TextTable.get("era")).toString();
                        }
                        Painter.drawString(graphics, title, eraTitleX, eraTitleY, 0);
                        Painter.setColor(graphics, 255, 255, 255);
                        setFont(textFont);
                        textBox.paint(graphics, true, true);
                        break;
                    }
                case 6:
                    if ((infoPages & 1) != 0) {
                        setFont(titleFont);
                        String title = eraName(era);
                        if (languageMode != 1) {
                            title = new StringBuffer().append(title).append(" ").append(TextTable.get("era")).toString();
                        }
                        Painter.drawString(graphics, title, eraTitleX, eraTitleY, 0);
                        Painter.setColor(graphics, 255, 255, 255);
                    }
                    if ((infoPages & 2) != 0) {
                        setFont(titleFont);
                        Painter.drawString(graphics,
                                new StringBuffer().append(levelIndex + 1).append(" - ").append(levelName).toString(),
                                levelTitleX, levelTitleY, 0);
                        setFont(textFont);
                        int centerX = unitBoxX + unitOffsetX;
                        int centerY = unitBoxY + unitOffsetY;
                        Painter.setColor(graphics, 8157190);
                        Painter.fillRect(graphics, unitBoxX, unitBoxY, unitBoxHalfWidth << 1, unitBoxHalfHeight << 1);
                        int spriteX = centerX + unitOffsetX;
                        int spriteY = centerY + unitOffsetX;
                        unitBackSprite.setFrame(1);
                        unitBackSprite.setPosition(spriteX, spriteY - unitOffsetY);
                        unitBackSprite.paint(graphics);
                        unitSprite.setFrame(animFrame);
                        unitSprite.setPosition(spriteX, spriteY);
                        unitSprite.paint(graphics);
                        int textY = unitTextY;
                        Painter.drawString(graphics,
                                new StringBuffer().append("").append(unitStats[unitType][1])
                                .append(unitStats[unitType][1] > 1
                                ? new StringBuffer().append(" ").append(TextTable.get("units")).append(" ").toString()
                                : new StringBuffer().append(" ").append(TextTable.get("unit")).append(" ").toString())
                                .append(languageMode == 0 ? TextTable.get("arriv") : "").toString(), unitTextX, textY, 0);
                        int strengthY = textY + lineHeight;
                        Painter.drawString(graphics,
                                new StringBuffer().append(TextTable.get("stren")).append(": ").append(unitStats[unitType][4])
                                .append(" ").append(TextTable.get("hp")).toString(), unitTextX, strengthY, 0);
                        int speedY = strengthY + lineHeight;
                        Painter.drawString(graphics,
                                new StringBuffer()
                                .append(languageMode == 0
                                ? new StringBuffer().append(TextTable.get("speed")).append(": ").toString()
                                : "").append(speedText(unitStats[unitType][3])).toString(), unitTextX, speedY, 0);
                        int typeY = speedY + lineHeight;
                        Painter.drawString(graphics,
                                new StringBuffer()
                                .append(languageMode == 0
                                ? new StringBuffer().append(TextTable.get("type")).append(": ").toString() : "")
                                .append(unitTypeName(unitStats[unitType][0])).toString(), unitTextX, typeY, 0);
                    }
                    break;
                case 12:
                case 23:
                    {
                        int titleWidth = Painter.stringWidth(null, modeTitle(NameEntry.mode));
                        Painter.drawString(graphics, modeTitle(NameEntry.mode),
                                contentX + (contentWidth - titleWidth >> 1), contentY + (borderSprite.height >> 2), 0);
                        int tileX = contentX;
                        for (int tile = 0; tile < borderTiles; tile++) {
                            borderSprite.setFrame(4);
                            borderSprite.setPosition(tileX, contentY + rowHeight);
                            borderSprite.paint(graphics);
                            tileX += borderSprite.width;
                        }
                        paintBorder(graphics, frameY, frameHeight);
                        break;
                    }
                case 13:
                    {
                        int titleWidth = Painter.stringWidth(null, TextTable.get("civSele"));
                        Painter.drawString(graphics, TextTable.get("civSele"),
                                contentX + (contentWidth - titleWidth >> 1), contentY, 0);
                        int tileX = contentX;
                        for (int tile = 0; tile < borderTiles; tile++) {
                            borderSprite.setFrame(4);
                            borderSprite.setPosition(tileX, contentY + rowHeight - (borderSprite.height >> 2));
                            borderSprite.paint(graphics);
                            tileX += borderSprite.width;
                        }
                        paintBorder(graphics, frameY, frameHeight);
                        int bottomTileX = contentX;
                        for (int tile = 0; tile < borderTiles; tile++) {
                            borderSprite.setFrame(4);
                            borderSprite.setPosition(bottomTileX, frameY + frameHeight - (borderSprite.height >> 2));
                            borderSprite.paint(graphics);
                            bottomTileX += borderSprite.width;
                        }
                        setFont(textFont);
                        if (textAutoScroll) {
                            // The current clip is saved because the scrolling text needs a
                            // narrower clip, 3 pixels in from the top and bottom of its area. The
                            // dialog clip must be restored before the frame's remaining drawing.
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            clipRect(graphics, contentX, civTextY + 3, contentWidth, civTextHeight - 3 - 3);
                            textBox.paint(graphics, true, false);
                            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                            // This scrolling runs in paint, so its speed follows the paint rate: 3
                            // pixels per paint. After the text has passed textScrollMin, it
                            // restarts from textScrollStart.
                            if (--textScrollDelay < 0) {
                                textScroll--;
                                textScroll -= 2;
                                if (textScroll <= textScrollMin) {
                                    textScroll = textScrollStart;
                                }
                                textScrollDelay = 0;
                                textBox.offset = textScroll;
                            }
                            break;
                        }
                        textBox.paint(graphics, true, false);
                        break;
                    }
                case 16:
                    {
                        int titleWidth = Painter.stringWidth(null,
                                new StringBuffer().append(TextTable.get("entName")).append(":").toString());
                        Painter.drawString(graphics, new StringBuffer().append(TextTable.get("entName")).append(":").toString(),
                                contentX + (contentWidth - titleWidth >> 1), contentY + (borderSprite.height >> 2), 0);
                        int tileX = contentX;
                        for (int tile = 0; tile < borderTiles; tile++) {
                            borderSprite.setFrame(4);
                            borderSprite.setPosition(tileX, contentY + rowHeight);
                            borderSprite.paint(graphics);
                            tileX += borderSprite.width;
                        }
                        int nameY = contentY + (rowHeight << 1) + borderSprite.height;
                        NameEntry.prepare();
                        NameEntry.paint(graphics, nameY);
                        break;
                    }
                case 19:
                case 20:
                    {
                        int x = contentX;
                        int y = contentY;
                        int rows = HighScores.count();
                        setFont(titleFont);
                        String title = TextTable.get("msc");
                        Painter.drawString(graphics, title, contentX + (contentWidth - Painter.stringWidth(null, title) >> 1), y, 0);
                        // bounce the score list up and down
                        if (--listScrollDelay < 0) {
                            listScroll += listScrollDir;
                            listScroll += listScrollDir * 2;
                            if (listScroll <= listScrollMin) {
                                listScroll = listScrollMin;
                                listScrollDir = 1;
                                listScrollDelay = 10;
                                listScrollDelay /= 3;
                            } else if (listScroll >= 0) {
                                listScroll = 0;
                                listScrollDir = -1;
                                listScrollDelay = 10;
                                listScrollDelay /= 3;
                            } else {
                                listScrollDelay = 0;
                            }
                        }
                        int rowY = listTop + listScroll;
                        clipRect(graphics, innerX, listTop, innerWidth, listHeight);
                        setFont(textFont);
                        for (int rank = 1; rank <= rows; rank++) {
                            // On dialog 20 the player's gold is inserted at the rank it would
                            // earn, drawn in the title font. The entry that held that rank is
                            // drawn on the following row. rows is decremented so that the lowest
                            // entry drops off and the list keeps its length.
                            if (dialogType == 20 && HighScores.rankOf(gold) == rank) {
                                setFont(titleFont);
                                NameEntry.prepare();
                                // The title font row is raised by half the height difference,
                                // rounded up, to line up with text rows. For example, a rowHeight
                                // of 20 and a lineHeight of 14 raise it by 3.
                                NameEntry.paintName(graphics, x, rowY - (rowHeight - lineHeight + 1 >> 1));
                                String scoreText = new StringBuffer().append("").append(gold).toString();
                                Painter.drawString(graphics, scoreText, x + contentWidth - Painter.stringWidth(null, scoreText),
                                        rowY - (rowHeight - lineHeight + 1 >> 1), 0);
                                setFont(textFont);
                                int nextY = rowY + rowHeight;
                                Painter.drawString(graphics, new StringBuffer().append("").append(HighScores.nameAt(rank)).toString(),
                                        x, nextY, 0);
                                String rankScore = new StringBuffer().append("").append(HighScores.scoreAt(rank)).toString();
                                Painter.drawString(graphics, rankScore, x + contentWidth - Painter.stringWidth(null, rankScore), nextY, 0);
                                rowY = nextY + rowHeight;
                                rows--;
                            } else {
                                Painter.drawString(graphics, new StringBuffer().append("").append(HighScores.nameAt(rank)).toString(),
                                        x, rowY, 0);
                                String rankScore = new StringBuffer().append("").append(HighScores.scoreAt(rank)).toString();
                                Painter.drawString(graphics, rankScore, x + contentWidth - Painter.stringWidth(null, rankScore), rowY, 0);
                                rowY += rowHeight;
                            }
                        }
                        break;
                    }
                case 21:
                    if (illustration != null) {
                        Painter.drawImage(graphics, illustration, contentX + (contentWidth - illustration.getWidth() >> 1), contentY, 0);
                    }
                    if (showIntroText) {
                        setFont(textFont);
                        textBox.paint(graphics, true, true);
                    }
                    break;
                case 22:
                    if (illustration != null) {
                        Painter.drawImage(graphics, illustration, contentX + (contentWidth - illustration.getWidth() >> 1), contentY, 0);
                    }
                    if (showEndText) {
                        setFont(textFont);
                        textBox.paint(graphics, true, true);
                    }
                    break;
                default:
                    break;
            }
        }
        // Font and clip are reset to the full screen, so later painting is not limited by the
        // dialog's clip.
        setFont(titleFont);
        setClip(graphics, 0, 0, screenWidth, screenHeight);
    }

    private static String techName(int tech) {
        return TextTable.get(new StringBuffer().append("tech").append(tech).toString());
    }

    private static String techDescription(int tech) {
        // The shared textBuffer is reused, so the returned String is built fresh by toString.
        // Nested calls must not share the buffer mid-build.
        textBuffer.setLength(0);
        textBuffer.append(TextTable.get(new StringBuffer().append("techDsc").append(tech).append("a").toString()));
        // These techs have a two-part text with the formatted techParam between the parts. Tech 16
        // puts no space between the value and its second part.
        if (tech == 2 || tech == 4 || tech == 10 || tech == 16 || tech == 17) {
            textBuffer.append(" ");
            textBuffer.append(formatValue(techParam));
            if (tech != 16) {
                textBuffer.append(" ");
            }
            textBuffer.append(TextTable.get(new StringBuffer().append("techDsc").append(tech).append("b").toString()));
        }
        return textBuffer.toString();
    }

    // maps each tech id to its era and slot in the tree
    private static void indexTechTree() {
        for (int era = 0; era < techTree.length; era++) {
            for (int tech = 0; tech < techTree[era].length; tech++) {
                techPositions[techTree[era][tech][0]][0] = era;
                techPositions[techTree[era][tech][0]][1] = tech;
            }
        }
    }

    private static void applyTech(int tech) {
        switch (tech) {
            case 0:
                bonuses[0]++;
                bonuses[1]++;
                return;
            case 1:
                // storageLevel is raised before indexing, so storageSteps needs an entry for each
                // storage tech past the starting level.
                storageLevel++;
                storageCapacity += storageSteps[storageLevel];
                return;
            case 2:
                bonuses[0]++;
                bonuses[1]++;
                return;
            case 3:
                defenceLevel++;
                return;
            case 4:
                storageLevel++;
                storageCapacity += storageSteps[storageLevel];
                return;
            case 5:
                bonuses[0]++;
                bonuses[1]++;
                return;
            case 6:
                bonuses[2]++;
                return;
            case 7:
                defenceLevel++;
                return;
            case 8:
                // The rate is recomputed from the civilisation's base each time, so multipliers do
                // not compound. The multiplier is a fraction over 128: a base of 40 with a
                // multiplier of 192 gives 60. rateLevel starts at -1, so the first purchase uses
                // entry 0.
                rateLevel++;
                rate = baseRateTable[civIndex];
                rate = rate * rateMultipliers[rateLevel] >> 7;
                return;
            case 9:
                bonuses[0]++;
                bonuses[1]++;
                range = rangeTable[civIndex];
                return;
            case 10:
                bonuses[4]++;
                return;
            case 11:
                bonuses[2]++;
                return;
            case 12:
                defenceLevel++;
                return;
            case 13:
                healBonus++;
                return;
            case 14:
                bonuses[0]++;
                bonuses[1]++;
                return;
            case 15:
                bonuses[4]++;
                return;
            case 16:
                bonuses[2]++;
                bonuses[3]++;
                return;
            case 17:
                // Armour and weapon techs set an absolute level of 3 rather than adding to it.
                armorLevel = 3;
                return;
            case 18:
                attackBonus++;
                return;
            case 19:
                bonuses[0]++;
                bonuses[1]++;
                return;
            case 20:
                bonuses[4]++;
                return;
            case 21:
                weaponLevel = 3;
                return;
            case 22:
                bonuses[2]++;
                bonuses[3]++;
                return;
            case 23:
                defenceLevel++;
                return;
            case 24:
                storageLevel++;
                storageCapacity += storageSteps[storageLevel];
                break;
            default:
                break;
        }
    }

    private static void handleTechTreeKey(int key) {
        if (Keys.isFire(key)) {
            // A point is spent only on an available tech. The state is marked researched before
            // applyTech. Spending the last point closes the tree.
            if (techPoints > 0 && techStatus(selectedEra, selectedTech) == 1) {
                int tech = techTree[selectedEra][selectedTech][0];
                techState[tech] = 2;
                applyTech(tech);
                techPoints--;
                if (techPoints == 0) {
                    closeDialog();
                    return;
                }
            }
        } else {
            if (Keys.isLeftSoft(key)) {
                closeDialog();
                return;
            }
            if (Keys.isLeft(key) && selectedEra > 0) {
                selectedEra--;
                eraPanelX = (screenWidth - eraPanelWidth >> 1) - eraPanelGap;
            }
            if (Keys.isRight(key) && selectedEra < techTree.length - 1) {
                selectedEra++;
                eraPanelX = (screenWidth - eraPanelWidth >> 1) + eraPanelWidth;
            }
            // Up and down are handled only when the panel sits at its target. This way a key that
            // also changes the era does not move the selection in the same event.
            if (eraPanelX == eraPanelTargetX) {
                if (Keys.isUp(key)) {
                    // Moving above the first visible row scrolls the window up with it. Moving
                    // below the last row scrolls it down.
                    if (firstVisibleTech == selectedTech) {
                        firstVisibleTech--;
                    }
                    selectedTech--;
                }
                if (Keys.isDown(key)) {
                    selectedTech++;
                    if (firstVisibleTech + visibleTechs <= selectedTech) {
                        firstVisibleTech++;
                    }
                }
            }
            eraPanelX = eraPanelTargetX;
            // The order matters: the selection is clamped to the era's list, then the window is
            // fitted to the list end. The final clamp to 0 covers eras with fewer techs than
            // visibleTechs, where the window start would go negative.
            if (selectedTech < 0) {
                selectedTech = 0;
            }
            if (selectedTech >= techTree[selectedEra].length) {
                selectedTech = techTree[selectedEra].length - 1;
            }
            if (firstVisibleTech + visibleTechs >= techTree[selectedEra].length) {
                firstVisibleTech = techTree[selectedEra].length - visibleTechs;
            }
            if (firstVisibleTech < 0) {
                firstVisibleTech = 0;
            }
            showTechInfo(selectedEra, selectedTech);
        }
    }

    /**
     * The era panel eases to its target the same way the dialog frame does. Scrolled tech text
     * moves 1 pixel per tick and restarts from textScrollStart after passing textScrollMin.
     */
    private static void updateTechTree() {
        if (eraPanelX != eraPanelTargetX) {
            if (Math.abs(eraPanelX - eraPanelTargetX) < 5) {
                eraPanelX = eraPanelTargetX;
            } else {
                eraPanelX -= (eraPanelX - eraPanelTargetX) / 2;
            }
        }
        if (textAutoScroll && --textScrollDelay < 0) {
            textScroll--;
            if (textScroll <= textScrollMin) {
                textScroll = textScrollStart;
            }
            textScrollDelay = 0;
            textBox.offset = textScroll;
        }
    }

    private static void showTechInfo(int era, int tech) {
        textBox.clear();
        textBox.append(techDescription(techTree[era][tech][0]));
        // For a locked tech, only unmet requirements are listed: each unresearched prerequisite,
        // plus the era if it is beyond the current one.
        if (techStatus(era, tech) == 0) {
            textBox.append(" ");
            textBox.append(TextTable.get("techUn"));
            textBox.append(" ");
            textBox.append(new StringBuffer().append(techName(techTree[era][tech][0])).append(" ").append(TextTable.get("req")).append(":")
                    .toString());
            if (techTree[era][tech][1] != -1
                    && techStatus(techPositions[techTree[era][tech][1]][0], techPositions[techTree[era][tech][1]][1]) != 2) {
                textBox.append(new StringBuffer().append("- ").append(techName(techTree[era][tech][1])).append(" -").toString());
            }
            if (techTree[era][tech][2] != -1
                    && techStatus(techPositions[techTree[era][tech][2]][0], techPositions[techTree[era][tech][2]][1]) != 2) {
                textBox.append(new StringBuffer().append("- ").append(techName(techTree[era][tech][2])).append(" -").toString());
            }
            if (era > GameScreen.era) {
                String line = new StringBuffer().append("- ").append(eraName(era)).toString();
                if (languageMode != 1) {
                    line = new StringBuffer().append(line).append(" ").append(TextTable.get("era")).toString();
                }
                String requirement = new StringBuffer().append(line).append(" -").toString();
                textBox.append(requirement);
            }
        }
        setFont(textFont);
        // Bounds are set first with a provisional height so lineCount is taken against
        // contentWidth. The final height is known only after that.
        setTextBounds(contentX, 0, contentWidth, 100);
        // This adds 3 pixels of padding top and bottom. For example, 4 lines of 12 pixels give a
        // height of 54.
        int textHeight = textBox.lineCount * lineHeight + 3 + 3;
        techTextY = contentY + techListHeight + techIconSprite.height + (borderSprite.height >> 1);
        // Text longer than visibleLines scrolls. It starts at offset 0, runs until fully above the
        // area, and then re-enters from the bottom at lineHeight × visibleLines.
        if (textBox.lineCount > visibleLines) {
            // too long to fit: scroll the text automatically
            textAutoScroll = true;
            textScrollDelay = 10;
            textScrollMin = -textBox.lineCount * lineHeight;
            textScrollStart = lineHeight * visibleLines;
            textScroll = 0;
        } else {
            // Short text is centred vertically in the text area. The shift applies to the
            // difference, because >> binds looser than -.
            techTextY += techTextAreaHeight - textHeight >> 1;
            textAutoScroll = false;
        }
        setTextBounds(contentX, techTextY, contentWidth, textHeight);
    }

    // 0 = locked, 1 = can be researched, 2 = researched
    private static int techStatus(int era, int tech) {
        // This era check comes first, so even a tech marked researched reports 0 while its era is
        // ahead.
        if (era > GameScreen.era) {
            return 0;
        }
        if (techState[techTree[era][tech][0]] == 2) {
            return 2;
        }
        if (era == 0) {
            return 1;
        }
        if (techTree[era][tech][1] != -1 && (techTree[era][tech][1] == -1 || techState[techTree[era][tech][1]] != 2)
                || techTree[era][tech][2] != -1 && (techTree[era][tech][2] == -1 || techState[techTree[era][tech][2]] != 2)) {
            return 0;
        }
        return 1;
    }
}
