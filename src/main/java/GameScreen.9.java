import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static layout and drawing state for the menu and the in-game dialogs. Every field is static, so
 * only one screen layout exists at a time.
 */
public final class GameScreen {

    private static GameState battle;

    private static int screenWidth;
    private static int screenHeight;
    private static StringBuffer textBuffer;
    private static int lastIndex = -1;
    public static int count;
    private static int lastFocus = -1;
    public static int lineHeight;
    private static int mapWidthPx;
    private static int viewTop;
    private static int cityLimit;
    private static int halfCols;
    private static int[] itemWidths = new int[200];
    private static int[] enemySlotByRing = new int[200];
    private static int boxWidth;
    private static int boxHeight;
    private static int halfCols2;
    private static int[] unitMoves;
    private static int[] depthKey;
    private static int[] orderIndex;
    private static int currentEra;
    private static int antIndex;
    private static int[] progressTable;
    private static int[] citadelCosts;
    private static int levelIndex = 0;
    private static String cityName;
    private static Sprite antSprite = null;
    private static final int[] ageDurations;
    private static final int[] colorTable;
    private static final int[] ageIndexMap;
    private static int[][][] animCells;
    private static boolean musicOn;
    private static boolean musicFlag;
    private static boolean inputReady;
    private static Image enemyImage;
    private static byte[] spriteData;
    private static Sprite arrowSprite;
    private static boolean confirmed;
    private static boolean finishing;
    private static boolean animating;
    private static boolean closing;
    private static int panelX;
    private static int panelY;
    private static int targetWidth;
    private static int panelRemaining;
    private static int currentWidth;
    private static int currentHeight;
    private static int itemSpan;
    private static int panelHeight;
    private static Cursor menu;
    private static int flagBits;
    private static int cityIndex;
    private static int actionType;
    private static int currentState;
    private static int currentParam;
    private static boolean currentFlag;
    private static int footerHeight;
    private static int scrollBaseY;
    private static int scrollOffset2;
    private static int scrollMin2;
    private static int scrollStep;
    private static int scrollTimer;
    private static int labelX2;
    private static int labelY;
    private static int headerX;
    private static int headerY;
    private static int mapX;
    private static int mapY;
    private static int statX;
    private static int statStartY;
    private static int flags;
    private static int lastTargetY;
    private static int dialogY;
    private static int dialogX;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int viewHeight;
    private static final int[][][] cells;
    private static final int visibleThreshold;
    private static int selectedRow;
    private static int selectedCol;
    private static int currentIndex;
    private static int itemStep;
    private static int areaHeight;
    private static int targetIndex;
    private static int areaY;
    private static Image cellImage;
    private static Sprite[] borderSprites;
    private static int rowGap;
    private static int visibleLines;
    private static int visibleCount;
    private static int firstVisible;
    private static Sprite counterSprite;
    private static int barHeight;
    private static byte[] frameData;
    private static Sprite arrowSprite2;
    private static boolean hasSave;
    private static boolean isoMode;
    private static boolean fullscreenEnabled;
    private static boolean cursorMode2;
    private static Sprite countryIconsSprite;
    private static int dialogTextY;
    private static int dialogContentH;
    private static int introX;
    private static int introY;
    private static int iconCount;
    private static int continueIndex;
    private static boolean firstRun;
    public static int firstVisibleIndex;
    public static int visibleCount2;
    public static int hiddenCountTotal;
    private static boolean musicOn2;
    private static boolean menuHeld;
    private static String goalText;
    private static String fallbackUrl;
    private static String altGoalText;
    private static String introImageName;
    private static boolean loaded;
    private static boolean fallbackBlocked;
    private static Image bannerImage;

    /**
     * Ids 101 to 105 map to entries 0 to 4 of TextTable.getLines(), ids 52 to 55 map to getCivName
     * 0 to 3, and any id not listed returns "G".
     */
    public static String getMenuText(int id) {
        if (id > 100 && id <= 105) return (String) TextTable.getLines().elementAt(id - 101);
        switch (id) {
            // This case and id 64 build into the shared textBuffer. toString returns a new String,
            // so clearing the buffer later does not alter a label already returned.
            case 10: textBuffer.setLength(0); textBuffer.append(TextTable.lookup("mmu")).append(": "); return textBuffer.append(musicOn2 ? TextTable.lookup("on") : TextTable.lookup("off")).toString();
            case 60: return TextTable.lookup("mopt");
            case 64: textBuffer.setLength(0); textBuffer.append(TextTable.lookup("mso")).append(": "); return textBuffer.append(menuHeld ? TextTable.lookup("on") : TextTable.lookup("off")).toString();
            case 83: return TextTable.lookup("mghe");
            case 92: return TextTable.lookup("msc");
            case 61: return TextTable.lookup("mma") + ": " + (isoMode ? TextTable.lookup("miso") : TextTable.lookup("mcro"));
            case 62: return TextTable.lookup("mcu") + ": " + (cursorMode2 ? TextTable.lookup("mcuS") : TextTable.lookup("mcuC"));
            case 63: return TextTable.lookup("mtut") + ": " + (fullscreenEnabled ? TextTable.lookup("on") : TextTable.lookup("off"));
            case 99: return TextTable.lookup("mqu");
            case 4: return TextTable.lookup("mre");
            case 72: return TextTable.lookup("pause");
            case 73: return TextTable.lookup("mm");
            case 80: return TextTable.lookup("mhe");
            case 81: return TextTable.lookup("mint");
            case 82: return TextTable.lookup("mco");
            case 84: return TextTable.lookup("mabo");
            case 90: return TextTable.lookup("mlo");
            case 96: return getLinkLabel();
            case 100: return TextTable.lookup("mla");
            case 51: return TextTable.lookup("mst");
            case 52: case 53: case 54: case 55: return getCivName(id - 52);
        }
        return "G";
    }

    /**
     * Returns true when the menu entry at {@code index} is hidden: negative
     * entries, entry 4 while {@code Game.antFrames} is zero, and entry 96
     * when no menu link is available.
     */
    private static boolean isHidden(int index) {
        return (Game.animCells[index] < 0)
                || (((Game.animCells[index] == 4) && (Game.antFrames == 0)))
                || ((Game.animCells[index] == 96) && (!hasMenuLink()));
    }

    /**
     * Scans forward from {@code firstVisibleIndex} counting entries for
     * which {@link #isHidden} returns false. Stops early when the count
     * reaches {@code visibleCount2} and returns the index at that point.
     * Falls back to {@code firstVisibleIndex + visibleCount2} if the full
     * range is exhausted without reaching the limit.
     */
    private static final int countVisibleBefore() {
        int visibleFound = 0;
        for (int i = firstVisibleIndex; i < Game.animCells.length; ++i) {
            if (!isHidden(i)) {
                ++visibleFound;
                // A visibleCount2 of zero or less never matches here, so the fallback is returned;
                // that fallback counts hidden entries too and can exceed the array length.
                if (visibleFound == visibleCount2) return i;
            }
        }
        return firstVisibleIndex + visibleCount2;
    }

    /**
     * Sets {@code hiddenCountTotal} to the number of menu entries that
     * are not hidden.
     */
    private static void countVisibleItems() {
        hiddenCountTotal = 0;
        for (int i = 0; i < Game.animCells.length; i++) {
            if (!isHidden(i)) {
                hiddenCountTotal++;
            }
        }
    }

    /**
     * Returns the index of the first non-hidden entry in the menu. Scans
     * forward from index 0 and stops at the first entry for which
     * {@link #isHidden} returns false.
     */
    private static int findFirstVisible() {
        int idx;
        // The loop has no upper bound, so at least one entry must be visible or the index runs
        // past the array.
        for (idx = 0; isHidden(idx); idx++) ;
        return idx;
    }

    /**
     * Scans backward from the end of the menu (index 0 excluded) and returns
     * the {@code visibleCount2}-th visible entry from the bottom, or the last
     * visible entry found if there are fewer.
     */
    private static int findLastVisible() {
        int idx = 0;
        int trackVisibleCount = 0;
        // Index 0 is never a match. With visibleCount2 3 and visible entries 2, 5, 7 and 9, the
        // scan meets 9, 7, 5 and returns 5. It returns 0 when nothing from index 1 up is visible.
        for (int i = Game.animCells.length - 1; i > 0; i--) {
            if (!isHidden(i)) {
                idx = i;
                trackVisibleCount++;
                if (trackVisibleCount == visibleCount2) {
                    return idx;
                }
            }
        }
        return idx;
    }

    /**
     * Recomputes the menu area's position and the number of rows shown at
     * once, which is at most 3.
     */
    private static void updateLayout() {
        if (animating) {
            if (currentState == 13) {
                introX = dialogTextY;
                introY = dialogContentH;
            } else if ((currentState == 12) || (currentState == 23)) {
                introX = (dialogX + count + (arrowSprite.height >> 2) + (arrowSprite.height >> 1));
                introY = (dialogHeight - count - arrowSprite.height);
            }
        } else {
            // Outside animation the area is four cells plus 6 px tall and ends 3 px above the
            // screen bottom.
            introY = cellImage.getHeight() * 4 + 6;
            introX = screenHeight - introY;
            introX -= 3;
        }
        visibleCount2 = 1;
        // Each row after the first needs the cell height plus a 2 px gap. Cell height 20 and
        // introY 86 give 1 + 66 / 22 = 4, which is capped to 3. Division truncates toward zero, so
        // an introY slightly below one cell still yields 1.
        visibleCount2 += (introY - cellImage.getHeight()) / (cellImage.getHeight() + 2);
        if (visibleCount2 > 3) {
            visibleCount2 = 3;
        }
    }

    /**
     * Replaces the menu's entry array with {@code items}, recomputes the
     * layout, and optionally selects the first entry whose value matches
     * {@code selected}, or the first non-hidden entry if no match is found.
     *
     * @param items    the new entry array
     * @param selected the entry ID to select, or a negative value to skip selection
     */
    private static void setMenuData(byte[] items, int selected) {
        Game.animCells = items;
        // The recount comes before any search that uses isHidden, so hiddenCountTotal matches the
        // new array.
        countVisibleItems();
        if (selected >= 0) {
            boolean found = false;
            int index = 0;
            while ((index < Game.animCells.length) && (!found)) {
                if (Game.animCells[index] == selected) {
                    found = true;
                    // The continue leaves index on the match, and the found flag then ends the
                    // loop.
                    continue;
                }
                index++;
            }
            // With no match, the selection falls back to the first visible entry, or to the array
            // length if every entry is hidden. A negative selected leaves Game.selected unchanged.
            if (!found) {
                for (index = 0; (index < Game.animCells.length) && (isHidden(index)); index++)
                    ;
            }
            Game.selected = index;
        }
        updateLayout();
    }

    /**
     * Draws the visible menu rows centred horizontally inside the given
     * area, keeping the selected entry in view. Unselected rows are drawn as
     * two offset halves of {@code cellImage}; scroll arrows are shown above
     * and below when not all entries fit.
     *
     * @param graphics  the drawing context
     * @param top       top of the menu area in pixels
     * @param height    height of the menu area in pixels
     */
    private static final void paintMenu(Graphics graphics, int top, int height) {
        // A zero total means the entry array changed without a recount, so the window restarts at
        // the selection.
        if ((Game.animCells != null) && (hiddenCountTotal == 0)) {
            countVisibleItems();
            firstVisibleIndex = Game.selected;
        } else if ((Game.animCells != null) && (isHidden(firstVisibleIndex))) {
            firstVisibleIndex = findFirstVisible();
        }
        if (firstVisibleIndex > Game.selected) {
            while (firstVisibleIndex > Game.selected) {
                firstVisibleIndex--;
            }
        } else {
            // Advances the window until the visibleCount2-th visible entry from its start is at or
            // past the selection. The fallback of countVisibleBefore grows with firstVisibleIndex,
            // so this loop always ends.
            while (countVisibleBefore() < Game.selected) {
                firstVisibleIndex++;
            }
        }
        // When the selection is the top row, an earlier visible entry is pulled in above it. Index
        // 0 is never used for this.
        if ((firstVisibleIndex == Game.selected) && (visibleCount2 > 1)) {
            int scan = firstVisibleIndex - 1;
            while ((scan > 0) && (isHidden(scan))) {
                scan--;
            }
            if (scan > 0) {
                firstVisibleIndex = scan;
            }
        }
        // When the selection is the bottom row and a visible entry follows it, the window moves so
        // that entry shows below. With visibleCount2 3, selected 4 and entries 3 to 5 visible,
        // backScan counts 4 and stops at 3, giving rows 3, 4 and 5. With visibleCount2 2 the count
        // loop is skipped and the window starts one below the following entry.
        if ((countVisibleBefore() == Game.selected) && (visibleCount2 > 1)) {
            int scan = Game.selected + 1;
            while ((scan < Game.animCells.length) && (isHidden(scan))) {
                scan++;
            }
            if (scan < Game.animCells.length) {
                int backCount = visibleCount2 - 2;
                int backScan = scan - 1;
                while (backCount != 0) {
                    if (!isHidden(backScan)) {
                        backCount--;
                    }
                    backScan--;
                }
                firstVisibleIndex = backScan;
            }
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The number of rows is capped by the number of visible entries, and the block is centred.
        // For example, height 100, cell height 20 and 3 rows leave (100 - 60 - 4) >> 1 = 18 px
        // above the first row.
        int min = Math.min(visibleCount2, hiddenCountTotal);
        int rowY = top + ((height - (min * cellImage.getHeight())
                - (min - 1) * 2) >> 1);
        int rowStart = 0;
        int index = 0;
        int shown = 0;
        // The up arrow shows only when entries overflow the rows and a visible entry lies above
        // the window. It is drawn 2 px above the first row.
        if ((hiddenCountTotal > visibleCount2) && (firstVisibleIndex > findFirstVisible())) {
            arrowSprite2.setFrame(0);
            arrowSprite2.setPosition((screenWidth - arrowSprite2.width) >> 1, rowY - arrowSprite2.height - 2);
            arrowSprite2.paint(graphics);
        }
        while ((shown < min) && (index + firstVisibleIndex < Game.animCells.length)) {
            // Hidden entries take no row.
            while ((index + firstVisibleIndex < Game.animCells.length) && (isHidden(index + firstVisibleIndex))) {
                index++;
            }
            if (index + firstVisibleIndex < Game.animCells.length) {
                int left = (screenWidth - cellImage.getWidth()) >> 1;
                int textX = left + 4;
                int tileH = cellImage.getHeight() - 2;
                if (index + firstVisibleIndex == Game.selected) {
                    drawTile(graphics, 0, textX, rowY + 1, tileH, true);
                    drawTile(graphics, 0, left + (cellImage.getWidth() >> 1), rowY + 1, tileH, true);
                    Gfx.drawImage(graphics, cellImage, left, rowY, 0);
                } else {
                    textX += 4;
                    drawTile(graphics, 4, textX, rowY + 1, tileH, false);
                    drawTile(graphics, 4, left + (cellImage.getWidth() >> 1), rowY + 1, tileH, false);
                    clipRect(graphics, left, 0, (cellImage.getWidth() >> 1), screenHeight);
                    Gfx.drawImage(graphics, cellImage, left + 4, rowY, 0);
                    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                    clipRect(graphics, left + (cellImage.getWidth() >> 1), 0, (cellImage.getWidth() >> 1), screenHeight);
                    Gfx.drawImage(graphics, cellImage, left - 4, rowY, 0);
                    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                }
                if (Game.mode == 51) {
                    // The icon frame is the entry index minus one, so entry 1 uses frame 0.
                    // Unselected icons move right 4 px along with the inset row.
                    countryIconsSprite.setFrame((index + firstVisibleIndex) - 1);
                    if (index + firstVisibleIndex == Game.selected) {
                        countryIconsSprite.setPosition(left + 4 + 5, rowY + ((cellImage.getHeight() - countryIconsSprite.height) >> 1));
                    } else {
                        countryIconsSprite.setPosition(left + 4 + 4 + 5, rowY + ((cellImage.getHeight() - countryIconsSprite.height) >> 1));
                    }
                    countryIconsSprite.paint(graphics);
                }
                byte item = Game.animCells[(index + firstVisibleIndex)];
                String label = Game.getItemText(item);
                int labelW = Gfx.stringWidth(Game.font, label);
                // The label is centred horizontally on screen and vertically using count as the
                // text height.
                Gfx.drawString(graphics, label, (screenWidth - labelW) >> 1, rowY + ((cellImage.getHeight() - count) >> 1), 0);
            }
            rowY += cellImage.getHeight() + 2;
            shown++;
            index++;
        }
        if (hiddenCountTotal > visibleCount2) {
            // The down arrow sits right below the last row while the window starts before the
            // index given by findLastVisible.
            if (firstVisibleIndex < findLastVisible()) {
                arrowSprite2.setFrame(1);
                arrowSprite2.setPosition((screenWidth - arrowSprite2.width) >> 1, rowY);
                arrowSprite2.paint(graphics);
            }
        }
    }

    public static final void readSettings(DataInputStream stream) {
        try {
            // The field order must match writeSettings: one int, then five booleans.
            continueIndex = stream.readInt();
            musicOn2 = stream.readBoolean();
            menuHeld = stream.readBoolean();
            // musicFlag mirrors isoMode, and musicOn mirrors cursorMode2.
            musicFlag = (isoMode = stream.readBoolean());
            musicOn = (cursorMode2 = stream.readBoolean());
            fullscreenEnabled = stream.readBoolean();
            // Bit 0 of flagBits is kept as the inverse of fullscreenEnabled.
            if (fullscreenEnabled) {
                flagBits = (flagBits & (~1));
            } else {
                flagBits = flagBits | 1;
            }
            firstRun = true;
        } catch (java.lang.Exception exception) {
            // On a read failure, fields already read keep their new values, while the rest and
            // firstRun stay as they were.
            return;
        }
    }

    public static final void writeSettings(DataOutputStream stream) {
        try {
            stream.writeInt(continueIndex);
            stream.writeBoolean(musicOn2);
            stream.writeBoolean(menuHeld);
            stream.writeBoolean(isoMode);
            stream.writeBoolean(cursorMode2);
            stream.writeBoolean(fullscreenEnabled);
        } catch (java.lang.Exception exception) {
        }
    }

    /**
     * Shrinks the dialog to {@code needed} pixels when that fits and moves it
     * accordingly; returns whether it was shrunk.
     */
    private static boolean reserveSpace(int needed) {
        boolean moved = false;
        // When the request fits, the dialog shrinks to exactly needed pixels and its top moves
        // down by the amount removed, so its bottom edge stays put. For example, dialogHeight 100
        // and needed 60 remove 40 and add 40 to dialogX. A request taller than the dialog changes
        // nothing here and returns false.
        if (needed <= dialogHeight) {
            // From here needed holds the amount removed, not the request, and the finishing branch
            // below lifts the dialog by half of it.
            needed = dialogHeight - needed;
            panelRemaining -= needed;
            dialogHeight -= needed;
            dialogX += needed;
            moved = true;
        }
        // This lift runs on every call, shrunk or not. While the panel is shorter than cityLimit
        // outside finishing mode, it raises dialogX by half the shortfall.
        if ((panelRemaining < cityLimit) && (!finishing)) {
            dialogX -= (cityLimit - panelRemaining) >> 1;
        } else if (finishing && (moved)) {
            dialogX -= needed >> 1;
        }
        return moved;
    }

    private static void layoutFooter() {
        // Shift binds looser than minus, so this is (screenWidth - currentWidth) >> 1, which
        // centres the panel horizontally.
        panelX = screenWidth - currentWidth >> 1;
        if ((panelRemaining < cityLimit) && (!finishing)) {
            panelY = viewTop + ((cityLimit - currentHeight) >> 1) - 1;
        } else if (finishing) {
            // Finishing panels are centred in the screen height above the bar.
            panelY = screenHeight - 1 - currentHeight >> 1;
            panelY -= barHeight >> 1;
        } else {
            // Otherwise the panel ends one pixel above the bar; with currentHeight equal to
            // panelRemaining this is that bottom minus the panel height.
            panelY = (screenHeight - barHeight) - 1 - (panelRemaining + currentHeight >> 1);
        }
    }

    /**
     * Sets up the dialog for state. It resets the flags, sizes the dialog from itemSpan and
     * panelHeight, reserves the space that state needs, then sizes and positions the panel.
     * Negative states are ignored.
     */
    private static void openMenu(int state, int param, boolean keepOpen) {
        if (state < 0) return;
        confirmed = true;
        finishing = false;
        animating = true;
        closing = false;
        currentWidth = arrowSprite.width << 1;
        currentHeight = arrowSprite.height << 1;
        targetWidth = itemSpan;
        panelRemaining = panelHeight;
        // The dialog sits 4 px inside the panel on every side, with its bottom edge 4 px above the
        // bar.
        dialogY = (screenWidth - itemSpan >> 1) + 4;
        dialogWidth = itemSpan - 8;
        dialogHeight = panelHeight - 8;
        dialogX = screenHeight - 1 - barHeight - 4 - dialogHeight;
        currentState = state;
        currentParam = param;
        currentFlag = keepOpen;
        flushScreen(lastFocus);
        switch (currentState) {
            case 0: case 4: case 5: case 7: case 8: case 9: case 10: case 11: case 14: case 15: case 17: case 18: {
                flushScreen(lastFocus);
                menu.clear();
                switch (currentState) {
                    case 0: menu.add(describeGainI()); break;
                    case 4: menu.add(describeEventW(currentEra)); break;
                    case 5: menu.add(describeEventL(currentEra)); break;
                    case 7: menu.add(describeGainW()); break;
                    case 8: menu.add(describeGainL()); break;
                    case 9: menu.add(getTutorialText(cityIndex)); break;
                    case 10: menu.add(getSacrificeText(actionType)); break;
                    case 11: menu.add(describeOutcome()); break;
                    case 14:
                        // The second exit line is added only when antIndex is positive.
                        menu.add(antIndex > 0
                                ? TextTable.lookup("exitqA") + " " + TextTable.lookup("exitqB")
                                : TextTable.lookup("exitqA"));
                        break;
                    case 15:
                        menu.add(TextTable.lookup("exitqA"));
                        finishing = true;
                        break;
                    case 17:
                        menu.add(TextTable.lookup("qso"));
                        finishing = true;
                        break;
                    case 18:
                        menu.add(getAboutText());
                        if (!hasSave) {
                            finishing = true;
                        }
                        break;
                }
                flushScreen(lastFocus);
                // The sizing call at 0,0 comes before menu.count is used for the height; the later
                // call places the text at the dialog's real position.
                updateProgress(0, 0, dialogWidth, 10);
                int needed = menu.count * lineHeight;
                // This adds 3 px of padding above and below the text. If that does not fit, the
                // text gets the whole dialog height.
                needed += 6;
                int height;
                if (reserveSpace(needed)) {
                    height = menu.count * lineHeight + 3 + 3;
                } else {
                    height = dialogHeight;
                }
                int startY = dialogX;
                flushScreen(lastFocus);
                updateProgress(dialogY, startY, dialogWidth, height);
                break;
            }
            case 2: {
                rowGap = ((2 + borderSprites[2].height) << 1) - borderSprites[1].height - cellImage.getHeight();
                // Starts one above visibleThreshold so the first pass tries visibleThreshold rows.
                visibleCount = visibleThreshold + 1;
                int messageLines;
                do {
                    visibleCount--;
                    itemStep = cellImage.getWidth() + (2 + borderSprites[0].width + borderSprites[1].width << 1);
                    areaHeight = (cellImage.getHeight() * visibleCount) + ((visibleCount - 1) * rowGap);
                    if (visibleCount < visibleThreshold) {
                        // With fewer rows than visibleThreshold, room for two arrows is added:
                        // (arrow height + 2) * 2.
                        areaHeight += arrowSprite2.height + 2 << 1;
                    }
                } while ((messageLines = (dialogHeight - (areaHeight + (arrowSprite.height >> 1) + counterSprite.height + 3 + 3)) / lineHeight) < 2);
                // Text is capped at 5 lines plus 3 px of padding top and bottom.
                visibleLines = Math.min(messageLines, 5);
                viewHeight = (visibleLines * lineHeight) + 3 + 3;
                reserveSpace(areaHeight + (arrowSprite.height >> 1) + counterSprite.height + viewHeight);
                targetIndex = dialogY + (dialogWidth - itemStep >> 1);
                areaY = dialogX;
                firstVisible = 0;
                selectedRow = currentEra;
                // The remembered column resets to 0 when the row is shorter or the column would
                // fall outside the shown columns.
                if (selectedCol >= cells[selectedRow].length) {
                    selectedCol = 0;
                }
                if (selectedCol >= visibleCount) {
                    selectedCol = 0;
                }
                currentIndex = (screenWidth - itemSpan >> 1) + itemSpan;
                currentIndex = targetIndex;
                showTechDetail(selectedRow, selectedCol);
                break;
            }
            case 3: {
                requestTasks(8070450807125704342L, true, true, false);
                menu.clear();
                menu.add(describeEventI(currentEra));
                updateProgress(0, 0, dialogWidth, 10);
                // Reserves one count-high row above the text. Without room, the text gets what is
                // left below that row.
                int needed = menu.count * lineHeight + (count + 3 + 3);
                int height;
                if (reserveSpace(needed)) {
                    height = (menu.count * lineHeight) + 3 + 3;
                } else {
                    height = dialogHeight - count;
                }
                labelX2 = dialogY;
                labelY = dialogX;
                int startY = labelY + count;
                updateProgress(dialogY, startY, dialogWidth, height);
                break;
            }
            case 6: {
                loadStage(antIndex);
                flushScreen(lastFocus);
                flags = 0;
                boolean split = false;
                int savedRemaining = 0;
                int savedHeight = 0;
                int savedX = 0;
                int textHeight = boxHeight << 1;
                boolean minTextHeight = false;
                // The text area height is the largest of twice boxHeight, boxHeight plus the
                // level's table value, and four lines.
                if (textHeight < boxHeight + levelTable[ageIndexMap[levelIndex]][1]) {
                    textHeight = boxHeight + levelTable[ageIndexMap[levelIndex]][1];
                }
                if (textHeight < lineHeight * 4) {
                    textHeight = lineHeight * 4;
                    minTextHeight = true;
                }
                int needed;
                // When a count-high label, a header and the text all fit, one box holds them.
                // Otherwise the first box gets only the label row and the rest goes into a second
                // box.
                if ((count << 1) + textHeight < dialogHeight) {
                    flags = 3;
                    needed = (count << 1) + textHeight;
                } else {
                    flags = 1;
                    split = true;
                    needed = count;
                    savedRemaining = panelRemaining;
                    savedHeight = dialogHeight;
                    savedX = dialogX;
                }
                reserveSpace(needed);
                labelX2 = dialogY;
                labelY = dialogX;
                int textY = labelY + count;
                headerX = dialogY;
                if (split) {
                    // The second box is laid out from the panel state before the first one was placed.
                    int firstRemaining = panelRemaining;
                    panelRemaining = savedRemaining;
                    int firstHeight = dialogHeight;
                    dialogHeight = savedHeight;
                    int firstX = dialogX;
                    dialogX = savedX;
                    reserveSpace(count + textHeight);
                    lastTargetY = panelRemaining;
                    headerY = dialogX;
                    panelRemaining = firstRemaining;
                    dialogHeight = firstHeight;
                    dialogX = firstX;
                } else {
                    headerY = textY;
                }
                if (!minTextHeight) {
                    // Without the minimum, the board is bottom-aligned in the text area and the
                    // four stat lines are centred. For example, textHeight 80 and lineHeight 12
                    // start the stats 16 px down.
                    mapY = headerY + count + textHeight - (boxHeight << 1);
                    statStartY = headerY + count + (textHeight - lineHeight * 4 >> 1);
                } else {
                    statStartY = headerY + count;
                    int boardHeight = boxHeight << 1;
                    if (boardHeight < boxHeight + levelTable[ageIndexMap[levelIndex]][1]) {
                        boardHeight = boxHeight + levelTable[ageIndexMap[levelIndex]][1];
                    }
                    // With the minimum, mapY moves up by half the spare space between textHeight
                    // and the recomputed board height.
                    mapY = statStartY + textHeight - (boxHeight << 1) - (textHeight - boardHeight >> 1);
                }
                mapX = dialogY;
                // Stats sit 4 px right of a span 2 * boxWidth wide.
                statX = dialogY + (boxWidth << 1) + 4;
                resetBoard();
                break;
            }
            case 12: // 'tseli'
            case 23: // 'tslej'
            {
                reserveSpace(cellImage.getHeight() * 4 + count + arrowSprite.height);
                iconCount = 0;
                int startX = dialogY;
                int endX = dialogY + dialogWidth;
                // Counts the arrowSprite widths needed to cover the dialog width, rounding up:
                // width 100 and sprite width 16 give 7. The sprite width must be positive for the
                // loop to end, and a dialog width of zero or less gives 0.
                for (; startX < endX; startX += arrowSprite.width) {
                    iconCount++;
                }
                break;
            }
            case 13: // 'tenotsli'
                finishing = true;
                layoutDialog(0);
                break;
            case 16: // 'teunits'
            {
                finishing = true;
                reserveSpace((count << 2) + arrowSprite.height);
                iconCount = 0;
                int startX = dialogY;
                int endX = dialogY + dialogWidth;
                for (; startX < endX; startX += arrowSprite.width) {
                    iconCount++;
                }
                break;
            }
            case 20: {
                int totalHeight;
                if ((totalHeight = (battle.countUnits() + 1) * count) > dialogHeight) {
                    // The list does not fit, so state 16 opens instead. The nested call does the
                    // final sizing and layout, and this call returns before reaching them.
                    openMenu(16, -1, true);
                    return;
                }
            }
            // falls through
            case 19: {
                // Reached for state 19, or from state 20 when all unit rows plus one count-high
                // header row fit in dialogHeight.
                int totalHeight = (battle.countUnits() + 1) * count;
                finishing = true;
                reserveSpace(totalHeight);
                footerHeight = dialogHeight - count;
                scrollBaseY = dialogX + count;
                scrollOffset2 = 0;
                // This is the lowest scroll offset, negative when the unit rows exceed the footer.
                // For example, 10 units, count 12 and footerHeight 60 give -60; a list that fits
                // gives zero or above.
                scrollMin2 = -(battle.countUnits() * count - footerHeight);
                scrollStep = -1;
                scrollTimer = 10;
                scrollTimer /= 3;
                break;
            }
            case 21: // 'thtemp'
            {
                int height = 0;
                finishing = true;
                if (introImageName != null) {
                    bannerImage = Gfx.loadImage(introImageName);
                    height = 0 + bannerImage.getHeight();
                }
                if (loaded) {
                    menu.clear();
                    if (altGoalText != null) {
                        menu.add(altGoalText);
                    } else {
                        menu.add(TextTable.lookup("gmt"));
                    }
                    updateProgress(0, 0, dialogWidth, 10);
                    int textHeight;
                    if (reserveSpace(height + (menu.count * lineHeight + 3 + 3))) {
                        textHeight = menu.count * lineHeight + 3 + 3;
                    } else {
                        textHeight = dialogHeight;
                        if (bannerImage != null) {
                            textHeight -= bannerImage.getHeight();
                        }
                    }
                    int startY = dialogX;
                    if (bannerImage != null) {
                        startY += bannerImage.getHeight();
                    }
                    updateProgress(dialogY, startY, dialogWidth, textHeight);
                    break;
                }
                reserveSpace(height);
                break;
            }
            case 22: // 'tlttemp'
            {
                int height = 0;
                finishing = true;
                if (fallbackUrl != null) {
                    bannerImage = Gfx.loadImage(fallbackUrl);
                    height = 0 + bannerImage.getHeight();
                }
                if (fallbackBlocked) {
                    menu.clear();
                    if (goalText != null) {
                        menu.add(goalText);
                    } else {
                        menu.add(TextTable.lookup("gma"));
                    }
                    updateProgress(0, 0, dialogWidth, 10);
                    int textHeight;
                    if (reserveSpace(height + (menu.count * lineHeight + 3 + 3))) {
                        textHeight = menu.count * lineHeight + 3 + 3;
                    } else {
                        textHeight = dialogHeight;
                        if (bannerImage != null) {
                            textHeight -= bannerImage.getHeight();
                        }
                    }
                    int startY = dialogX;
                    if (bannerImage != null) {
                        startY += bannerImage.getHeight();
                    }
                    updateProgress(dialogY, startY, dialogWidth, textHeight);
                    break;
                }
                reserveSpace(height);
                break;
            }
            default:
                break;
        }
        // The panel takes its final width and the height left after this state's reservation
        // before layoutFooter positions it.
        currentWidth = targetWidth;
        currentHeight = panelRemaining;
        showPrompt(currentState);
        layoutFooter();
    }
}
