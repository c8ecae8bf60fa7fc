import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static: the isometric map cursor, its scrolling, and the option panel for the
 * selected map cell.
 */
public final class GameScreen {
    private static int gameSpeed;
    private static byte cursorMode = 0;
    private static Image backImage = null;
    private static int fontTitle = -1;
    private static int fontBody = -1;
    public static int lineHeight;
    private static int mapCols = 10;
    private static int[][] cellData = (int[][]) null;
    private static int originX;
    private static int originY;
    private static int minOriginX;
    private static int maxOriginX;
    private static int minOriginY;
    private static int maxOriginY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] enemySlotByRing = new int[200];
    private static int boxWidth;
    private static int boxHeight;
    private static int halfTileWidth;
    private static int halfTileHeight;
    private static int accumulator;
    private static int[] damageTable;
    private static int gateRepRequired;
    private static int gateRepairCost;
    /**
     * A negative value marks gates as fully upgraded; the panel shows "gateMax" while it stays -1.
     */
    private static int gateUpgradeCost = -1;
    private static int citadelIndex;
    private static int[] citadelCosts;
    private static boolean firstWaveDone = false;
    private static Sprite iconSprite;
    private static Sprite cellSprite;
    private static Sprite statIconSprite;
    private static int selectedCellFrame;
    private static int buildEnabled;
    private static int panelHeight;
    private static int panelWidth;
    private static int panelX;
    private static int panelY;
    private static int animTick;
    private static int popupOffsetX;
    private static int popupOffsetY;
    private static final int[] cellType;
    private static int activeMenu;
    private static int[][][] menuLayouts;
    private static final int[][] gridTemplate;
    private static int cursorAnchorX;
    private static int cursorAnchorY;
    private static int curRow;
    private static int curCol;
    private static int activeRow;
    private static int activeCol;
    private static Sprite cursorSprite;
    private static boolean snapToCells;
    private static int cursorX;
    private static int cursorY;
    private static int lastInput;
    private static int velX;
    private static int velY;
    private static int cellScale;
    /**
     * Defaults to false, so the fast-forward key has no effect until this is set true.
     */
    private static boolean fastForwardReady;
    private static int repeatCount;
    private static int maxTowers;
    private static int[] towerKinds;
    private static int[] towerLevels;
    private static int[] towerBuildingIds;
    private static int towerCount;
    private static int upgradePriceIndex;
    private static int[] upgradePriceFactors;
    private static int sellPriceIndex;
    private static int[] sellPriceFactors;
    private static final int[][] buildingIds;
    private static int[] buildLevels;
    private static int[][] buildingStats;
    private static final int[] buildingIcons;
    private static Sprite arrowSprite;
    private static Image flagImage;

    /**
     * Draws the active menu's option grid, a separator and the details of the highlighted option.
     * curRow and curCol must index menuLayouts[activeMenu]; cases 5 and 6 also read the tower slot
     * of cellData[activeRow][activeCol].
     */
    private static void drawSelectionPanel(Graphics g) {
        flushScreen(fontBody);

        drawPanel(g, panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8);

        int rows = menuLayouts[activeMenu].length;
        int cols = menuLayouts[activeMenu][0].length;
        // The first menuLayouts index runs across and the second down; this centres the grid:
        // panelWidth 176 with 4 across of width 40 gives (176-160)>>1 = 8.
        int mapX = panelWidth - (rows * cellSprite.width) >> 1;
        Painter.setColor(g, 0, 255, 0);

        int baseX = mapX + panelX;
        int baseY = panelY;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                if (menuLayouts[activeMenu][row][col] >= 0) {
                    int iconIdx = menuLayouts[activeMenu][row][col];
                    iconSprite.setFrame(iconIdx);
                    iconSprite.setPosition(baseX + popupOffsetX, baseY + popupOffsetY);
                    iconSprite.paint(g);

                    // Any option type other than 1 gets icon frame 14 drawn over it; type 2 also
                    // gets the flag at the icon's bottom-right corner.
                    if (cellType[iconIdx] != 1) {
                        iconSprite.setFrame(14);
                        iconSprite.setPosition(baseX + popupOffsetX, baseY + popupOffsetY);
                        iconSprite.paint(g);
                        if (cellType[iconIdx] == 2) { // unavailable option
                            Painter.drawImage(g, GameScreen.flagImage, baseX + popupOffsetX + iconSprite.width - flagImage.getWidth(), baseY + popupOffsetY + iconSprite.height - flagImage.getHeight(), 0);
                        }
                    }
                    // Only the highlighted cell uses selectedCellFrame; negative entries leave a
                    // gap but still advance the position.
                    int blink = curRow == row && curCol == col ? selectedCellFrame : 0;
                    cellSprite.setFrame(blink);
                    cellSprite.setPosition(baseX, baseY);
                    cellSprite.paint(g);
                }
                baseY += cellSprite.height;
            }
            baseX += cellSprite.width;
            baseY = panelY;
        }

        int step = panelX;
        baseY = panelY + (cellSprite.height * cols) - (arrowSprite.height >> 2);

        // separator line under the option grid
        arrowSprite.setFrame(4);
        // The separator runs from panelX to the view's right edge, a quarter arrow height above
        // the grid's bottom.
        for (int endIdx = viewLeft + viewWidth; step < endIdx; step += arrowSprite.width) {
            arrowSprite.setPosition(step, baseY);
            arrowSprite.paint(g);
        }

        // Details start half an arrow height below the grid; height2 is what is left of the panel.
        baseY = panelY + (((cellSprite.height * cols)) + ((arrowSprite.height >> 1)));
        int height2 = panelHeight - (((cellSprite.height * cols)) + ((arrowSprite.height >> 1)));
        int baseX2 = panelX;
        int cellId;
        // An empty highlighted slot shows no details; grid and separator are already drawn.
        if ((cellId = menuLayouts[activeMenu][curRow][curCol]) < 0) {
            return;
        }
        // Type 2 shows only the centred "unav" text and never reaches the per-option cases.
        if (cellType[cellId] == 2) {
            int remHeight = ((height2 - lineHeight) >> 1);
            String infoText = Texts.get("unav");
            int tw = Painter.stringWidth(null, infoText);
            Painter.drawString(g, infoText, baseX2 + ((panelWidth - tw) >> 1), baseY + remHeight, 0);
            return;
        }
        switch (cellId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                if (cellType[cellId] == 2) {
                    return;
                }
                // Level to buildingIds index: level 3 gives 2, while levels 1 and 0 both give 0.
                int offIdx = ((buildLevels[cellId]) > (0)) ? ((buildLevels[cellId]) - (1)) : buildLevels[cellId];
                // The tower name shows for type 1, or type 0 with buildEnabled 0; otherwise
                // "maxTow" once towerCount reaches maxTowers, else "noGold".
                String buildStr = (cellType[cellId] != 1 && (cellType[cellId] != 0 || buildEnabled != 0)) ? (towerCount >= maxTowers ? Texts.get("maxTow") : Texts.get("noGold")) : getTowerName(buildingIds[cellId][offIdx]);
                int bw = Painter.stringWidth(null, buildStr);
                Painter.drawString(g, buildStr, baseX2 + ((panelWidth - bw) >> 1), baseY, 0);
                baseY += (lineHeight + 1);
                offIdx = ((buildLevels[cellId]) > (0)) ? ((buildLevels[cellId]) - (1)) : buildLevels[cellId];
                int bType = buildingIds[cellId][offIdx];
                // animTick advances once per draw and steps the building icon's animation; the
                // stat column then starts 47 pixels in.
                drawFrame(g, buildingIcons[bType], ++animTick, baseX2 + 22, panelY + panelHeight - halfTileHeight);
                baseX2 += 47;
                // Offset that centres a text line on a stat icon: icon height 16 with lineHeight
                // 12 gives 2.
                int piW = statIconSprite.height - lineHeight >> 1;
                statIconSprite.setFrame(0);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                String statStr = new StringBuffer().append("").append(buildingStats[bType][2]).toString();
                bw = Painter.stringWidth(null, statStr);
                // Values are right-aligned 2 pixels inside the panel's right edge.
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(2);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getFireRateLabel(buildingStats[bType][1]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(1);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getRangeLabel(buildingStats[bType][6]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(3);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = (new StringBuffer().append("").append((buildingStats[bType][4])).append("$").toString());
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(6);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getTowerType(buildingStats[bType][0]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                break;
            }
            case 5: { // Upgrade tower
                // The active map cell's tower slot is read as (cell & 261120) >> 11, which is at
                // most 127. towerLevels, towerKinds and towerBuildingIds are all indexed by it.
                // maxTower is true when the kind has no building id past the current level, so the
                // next-level lookups below are not made.
                boolean maxTower = (towerLevels[((cellData[activeRow][activeCol]) & (261120)) >> 11]) + (1) >= buildingIds[towerKinds[((cellData[activeRow][activeCol]) & (261120)) >> 11]].length;
                String upgrStr = maxTower || cellType[cellId] == 1 || (cellType[cellId] == 0 && buildEnabled == 0) ?
                        (maxTower ? Texts.get("maxUpgr") : (Texts.get("upgr")) + (": ") + getTowerName(buildingIds[towerKinds[((cellData[activeRow][activeCol]) & (261120)) >> 11]][(towerLevels[((cellData[activeRow][activeCol]) & (261120)) >> 11]) + (1)])) :
                        Texts.get("noGold");
                int bw = Painter.stringWidth(null, upgrStr);
                Painter.drawString(g, upgrStr, baseX2 + ((panelWidth - bw) >> 1), baseY, 0);
                baseY += (lineHeight + 1);
                // At max level the current building's stats are shown, otherwise the next level's.
                int bType = buildingIds[towerKinds[((cellData[activeRow][activeCol]) & (261120)) >> 11]][maxTower ? towerLevels[((cellData[activeRow][activeCol]) & (261120)) >> 11] : (towerLevels[((cellData[activeRow][activeCol]) & (261120)) >> 11]) + (1)];
                drawFrame(g, buildingIcons[bType], ++animTick, baseX2 + 22, panelY + panelHeight - halfTileHeight);
                baseX2 += 47;
                int piW = statIconSprite.height - lineHeight >> 1;
                statIconSprite.setFrame(0);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                String statStr = new StringBuffer().append("").append(buildingStats[bType][2]).toString();
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += (statIconSprite.height + 1);
                statIconSprite.setFrame(2);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getFireRateLabel(buildingStats[bType][1]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(1);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getRangeLabel(buildingStats[bType][6]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(5);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                // Upgrade price is the current building's stat 5 scaled by a factor in 1/128
                // units: stat 200 with factor 96 gives 200*96>>7 = 150. It uses the current
                // level's building, not the next-level bType drawn above.
                statStr = maxTower ? Texts.get("max") : (new StringBuffer().append("").append((((buildingStats[buildingIds[towerKinds[((cellData[activeRow][activeCol]) & (261120)) >> 11]][towerLevels[((cellData[activeRow][activeCol]) & (261120)) >> 11]]][5])) * ((((upgradePriceFactors[upgradePriceIndex]))))) >> 7).append("$").toString());
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(6);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getTowerType(buildingStats[bType][0]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                break;
            }
            case 6: { // Sell tower
                // Sell reads the slot's building id directly, not kind plus level.
                int bType = towerBuildingIds[((cellData[activeRow][activeCol]) & (261120)) >> 11];
                String sellStr = (Texts.get("sell")) + (" ") + getTowerName(bType);
                int bw = Painter.stringWidth(null, sellStr);
                Painter.drawString(g, sellStr, baseX2 + ((panelWidth - bw) >> 1), baseY, 0);
                baseY += (lineHeight + 1);
                drawFrame(g, buildingIcons[bType], ++animTick, baseX2 + 22, panelY + panelHeight - halfTileHeight);
                baseX2 += 47;
                int piW = statIconSprite.height - lineHeight >> 1;
                statIconSprite.setFrame(0);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                String statStr = new StringBuffer().append("").append(buildingStats[bType][2]).toString();
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += (statIconSprite.height + 1);
                statIconSprite.setFrame(2);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getFireRateLabel(buildingStats[bType][1]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(1);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getRangeLabel(buildingStats[bType][6]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(4);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                // Sell price is stat 4 scaled in 1/128 units: 100 with factor 64 gives 100*64>>7 =
                // 50.
                statStr = (new StringBuffer().append("").append((((buildingStats[bType][4])) * ((((sellPriceFactors[sellPriceIndex]))))) >> 7).append("$").toString());
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                baseY += statIconSprite.height;
                statIconSprite.setFrame(6);
                statIconSprite.setPosition(baseX2, baseY);
                statIconSprite.paint(g);
                statStr = getTowerType(buildingStats[bType][0]);
                bw = Painter.stringWidth(null, statStr);
                Painter.drawString(g, statStr, ((panelX) + (panelWidth)) - (bw) - (2), (baseY) + (piW), 0);
                break;
            }
            case 7: { // Tech tree
                int remHeight = ((height2 - lineHeight) >> 1);
                String infoText = Texts.get("techtree");
                int tw = Painter.stringWidth(null, infoText);
                Painter.drawString(g, infoText, baseX2 + ((panelWidth - tw) >> 1), baseY + remHeight, 0);
                break;
            }
            case 8: { // Repair gate
                // Type 1, or type 0 with buildEnabled 0, shows "repGate". Otherwise, with
                // gameSpeed 0 or 1 or firstWaveDone set, "gateRep" when accumulator equals
                // gateRepRequired, else "noGold"; failing that, "repNot".
                String repStr = cellType[cellId] != 1 && (cellType[cellId] != 0 || buildEnabled != 0) ? ((gameSpeed == 0 || gameSpeed == 1 || firstWaveDone) ? (accumulator == gateRepRequired ? Texts.get("gateRep") : Texts.get("noGold")) : Texts.get("repNot")) : Texts.get("repGate");
                int bw = Painter.stringWidth(null, repStr);
                Painter.drawString(g, repStr, baseX2 + ((panelWidth - bw) >> 1), baseY, 0);
                // Centres the cost icon in the space under the title line.
                baseY += (lineHeight + ((height2 - lineHeight - statIconSprite.height >> 1)));
                repStr = ((" ") + (gateRepairCost) + ("$"));
                bw = Painter.stringWidth(null, repStr);
                // Icon and cost text are centred together as one unit.
                int xo = baseX2 + (((panelWidth - ((statIconSprite.width) + (bw))) >> 1));
                statIconSprite.setFrame(3);
                statIconSprite.setPosition(xo, baseY);
                statIconSprite.paint(g);
                Painter.drawString(g, repStr, xo + statIconSprite.width, baseY + (((statIconSprite.height - lineHeight) >> 1)), 0);
                break;
            }
            case 9: { // Upgrade gates
                boolean capped = gateUpgradeCost < 0;
                String upgStr = capped || cellType[cellId] == 1 || (cellType[cellId] == 0 && buildEnabled == 0) ?
                        (capped ? Texts.get("gateMax") : Texts.get("gateUpgr")) :
                        ((gameSpeed == 0 || gameSpeed == 1 || firstWaveDone) ? Texts.get("noGold") : Texts.get("gateUpgrNot"));
                int bw = Painter.stringWidth(null, upgStr);
                Painter.drawString(g, upgStr, baseX2 + ((panelWidth - bw) >> 1), baseY, 0);
                baseY += (lineHeight + ((height2 - lineHeight - statIconSprite.height >> 1)));
                String blockStr = capped ? ("  ") + (Texts.get("max")) : (("  ") + (gateUpgradeCost) + ("$"));
                bw = Painter.stringWidth(null, blockStr);
                int xo = baseX2 + (((panelWidth - ((statIconSprite.width) + (bw))) >> 1));
                statIconSprite.setFrame(3);
                statIconSprite.setPosition(xo, baseY);
                statIconSprite.paint(g);
                Painter.drawString(g, blockStr, xo + statIconSprite.width, baseY + (((statIconSprite.height - lineHeight) >> 1)), 0);
                break;
            }
            case 10: { // Destroy gate
                int remHeight = ((height2 - lineHeight) >> 1);
                String infoText = Texts.get("desGate");
                int tw = Painter.stringWidth(null, infoText);
                Painter.drawString(g, infoText, baseX2 + ((panelWidth - tw) >> 1), baseY + remHeight, 0);
                break;
            }
            case 11: { // Buy citadel
                String citStr = (cellType[cellId] == 1 || (cellType[cellId] == 0 && buildEnabled == 0)) ?
                        Texts.get("citBuy") : Texts.get("noGold");
                int bw = Painter.stringWidth(null, citStr);
                Painter.drawString(g, citStr, baseX2 + ((panelWidth - bw) >> 1), baseY, 0);
                baseY += (lineHeight + ((height2 - lineHeight - statIconSprite.height >> 1)));
                // citadelIndex must stay within citadelCosts.
                citStr = (("  ") + (citadelCosts[citadelIndex]) + ("$"));
                bw = Painter.stringWidth(null, citStr);
                int xo = baseX2 + (((panelWidth - ((statIconSprite.width) + (bw))) >> 1));
                statIconSprite.setFrame(3);
                statIconSprite.setPosition(xo, baseY);
                statIconSprite.paint(g);
                Painter.drawString(g, citStr, xo + statIconSprite.width, baseY + (((statIconSprite.height - lineHeight) >> 1)), 0);
                break;
            }
            case 12: { // MCA
                int remHeight = ((height2 - lineHeight) >> 1);
                String infoText = Texts.get("mca");
                int tw = Painter.stringWidth(null, infoText);
                Painter.drawString(g, infoText, baseX2 + ((panelWidth - tw) >> 1), baseY + remHeight, 0);
                break;
            }
            case 13: { // Sacrifice
                int remHeight = ((height2 - lineHeight) >> 1);
                String infoText = Texts.get("sacr");
                int tw = Painter.stringWidth(null, infoText);
                Painter.drawString(g, infoText, baseX2 + ((panelWidth - tw) >> 1), baseY + remHeight, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Centres the view on cell (newRow, newCol) by moving the map origin, kept within its bounds.
     */
    private static void selectCell(int newRow, int newCol) {
        cursorAnchorX = (viewWidth >> 1) + viewLeft;
        cursorAnchorY = (viewHeight >> 1) + viewTop;
        curRow = newRow;
        curCol = newCol;
        // Places the origin so cell (curRow, curCol) lies under the anchor: x steps by (row - col)
        // half-tile widths, y by (row + col) half-tile heights. With anchorX 120, row 3, col 1 and
        // halfTileWidth 16, originX = 120 - 2*16 = 88.
        originX = cursorAnchorX - (curRow - curCol) * halfTileWidth;
        originY = cursorAnchorY - (curRow + curCol) * halfTileHeight;
        cursorX = cursorAnchorX;
        // The cursor sits half a tile below the anchor so its point falls inside the cell rather
        // than on its corner, where flooring in updateCursor would tip into a neighbour for any
        // upward offset.
        cursorY = cursorAnchorY + halfTileHeight;
        // keep the map origin inside its bounds, moving the cursor instead
        if (originY > maxOriginY) {
            cursorY -= originY - maxOriginY;
            if (cursorY < viewTop) {
                cursorY = viewTop;
            }
            originY = maxOriginY;
        }
        if (originY < minOriginY) {
            cursorY += minOriginY - originY;
            int maxY = viewTop + viewHeight - cursorSprite.boundHeight;
            if (cursorY > maxY) {
                cursorY = maxY;
            }
            originY = minOriginY;
        }
        if (originX > maxOriginX) {
            cursorX -= originX - maxOriginX;
            if (cursorX < viewLeft) {
                cursorX = viewLeft;
            }
            originX = maxOriginX;
        }
        if (originX < minOriginX) {
            cursorX += minOriginX - originX;
            int maxX = viewLeft + viewWidth - cursorSprite.boundWidth;
            if (cursorX > maxX) {
                cursorX = maxX;
            }
            originX = minOriginX;
        }
        updateCursor();
    }

    /**
     * Per-frame key handling: picks one input, sets a velocity, then moves the cursor or scrolls
     * the map and reselects the cell under the cursor.
     */
    private static void processInput() {
        // Key repeat: the first frame of a new input acts at once, the next two frames with the
        // same keys return early, then every frame acts. lastInput holds a single bit, so holding
        // two keys never matches: the count resets and every frame acts.
        if (lastInput != 0 && (Input.heldKeys | Input.pressedKeys) == lastInput) {
            if (++repeatCount < 3) {
                return;
            }
        } else {
            repeatCount = 0;
        }
        // Fast-forward takes priority; then only one direction is handled per frame, in the order
        // 1, 2, 8, 4.
        if (((Input.heldKeys | Input.pressedKeys) & 0x8000) == 32768 && fastForwardReady) {
            Input.pressedKeys &= ~0x8000;
            // Cleared during the five extra updates so that reaching this code again inside them
            // cannot start another burst. lastInput is reset to 0, so a held key bursts every
            // frame with no repeat delay.
            fastForwardReady = false;
            for (int step = 0; step < 5; ++step) {
                updateFrame();
            }
            fastForwardReady = true;
            lastInput = 0;
            velX = 0;
            velY = 0;
        } else if (((Input.heldKeys | Input.pressedKeys) & 1) == 1) {
            // In snap mode each key moves one cell: in selectCell's mapping +halfTileWidth,
            // -halfTileHeight is one column back, and key 8's +halfTileWidth, +halfTileHeight is
            // one row forward.
            if (snapToCells) {
                velX = halfTileWidth;
                velY = -halfTileHeight;
            } else {
                velX = 0;
                // Free movement starts at 4 pixels and doubles on each acting frame while the same
                // key stays down, capped at 39: 4, 8, 16, 32, 39.
                velY = lastInput != 1 ? -4 : 2 * velY;
                if (velY < -39) {
                    velY = -39;
                }
            }
            lastInput = 1;
            // Clearing the pressed bit consumes a tap once; a held key still shows in heldKeys.
            Input.pressedKeys &= ~1;
        } else if (((Input.heldKeys | Input.pressedKeys) & 2) == 2) {
            if (snapToCells) {
                // A neighbour whose low cell bit is set is stepped over by a whole box size
                // instead of half a tile; at the last column the cursor stays put.
                if (curCol < mapCols - 1 && (cellData[curRow][curCol + 1] & 1) != 0) {
                    velX = -boxWidth;
                    velY = boxHeight;
                } else if (curCol != mapCols - 1) {
                    velX = -halfTileWidth;
                    velY = halfTileHeight;
                } else {
                    velX = 0;
                    velY = 0;
                }
            } else {
                velX = 0;
                velY = lastInput != 2 ? 4 : 2 * velY;
                if (velY > 39) {
                    velY = 39;
                }
            }
            lastInput = 2;
            Input.pressedKeys &= ~2;
        } else if (((Input.heldKeys | Input.pressedKeys) & 8) == 8) {
            if (snapToCells) {
                velX = halfTileWidth;
                velY = halfTileHeight;
            } else {
                velY = 0;
                velX = lastInput != 8 ? 4 : 2 * velX;
                if (velX > 39) {
                    velX = 39;
                }
            }
            lastInput = 8;
            Input.pressedKeys &= ~8;
        } else if (((Input.heldKeys | Input.pressedKeys) & 4) == 4) {
            if (snapToCells) {
                // Same rule for the row above; at row 0 nothing moves.
                if (curRow > 0 && (cellData[curRow - 1][curCol] & 1) != 0) {
                    velX = -boxWidth;
                    velY = -boxHeight;
                } else if (curRow != 0) {
                    velX = -halfTileWidth;
                    velY = -halfTileHeight;
                } else {
                    velX = 0;
                    velY = 0;
                }
            } else {
                velY = 0;
                velX = lastInput != 4 ? -4 : 2 * velX;
                if (velX < -39) {
                    velX = -39;
                }
            }
            lastInput = 4;
            Input.pressedKeys &= ~4;
        } else if (lastInput != 0) {
            lastInput = 0;
            velX = 0;
            velY = 0;
        }

        if (lastInput != 0) {
            // move the cursor; near the view edge scroll the map instead
            if (velY < 0) {
                // Within 30 pixels of an edge the map scrolls instead: with viewTop 0, cursorY 40
                // and velY -16 the cursor pins at 30 and originY rises by 6. Any excess past
                // maxOriginY goes back to the cursor, clamped to the view top.
                int limit = viewTop + 30;
                if (cursorY + velY < limit) {
                    originY += limit - (cursorY + velY);
                    cursorY = limit;
                    if (originY > maxOriginY) {
                        cursorY -= originY - maxOriginY;
                        if (cursorY < viewTop) {
                            cursorY = viewTop;
                        }
                        originY = maxOriginY;
                    }
                } else {
                    cursorY += velY;
                }
            } else if (velY > 0) {
                int limit = viewTop + viewHeight - 30;
                if (cursorY + velY > limit) {
                    originY += limit - (cursorY + velY);
                    cursorY = limit;
                    if (originY < minOriginY) {
                        cursorY += minOriginY - originY;
                        int maxY = viewTop + viewHeight - cursorSprite.height;
                        if (cursorY > maxY) {
                            cursorY = maxY;
                        }
                        originY = minOriginY;
                    }
                } else {
                    cursorY += velY;
                }
            }
            if (velX < 0) {
                int limit = viewLeft + 30;
                if (cursorX + velX < limit) {
                    originX += limit - (cursorX + velX);
                    cursorX = limit;
                    if (originX > maxOriginX) {
                        cursorX -= originX - maxOriginX;
                        if (cursorX < viewLeft) {
                            cursorX = viewLeft;
                        }
                        originX = maxOriginX;
                    }
                } else {
                    cursorX += velX;
                }
            } else if (velX > 0) {
                int limit = viewLeft + viewWidth - 30;
                if (cursorX + velX > limit) {
                    originX += limit - (cursorX + velX);
                    cursorX = limit;
                    if (originX < minOriginX) {
                        cursorX += minOriginX - originX;
                        int maxX = viewLeft + viewWidth - cursorSprite.width;
                        if (cursorX > maxX) {
                            cursorX = maxX;
                        }
                        originX = minOriginX;
                    }
                } else {
                    cursorX += velX;
                }
            }
            updateCursor();
        }
    }

    /**
     * Maps the cursor's offset from the map origin to a cell and passes it to selectCell2.
     */
    private static void updateCursor() {
        int dx = cursorX - originX;
        int dy = cursorY - originY;
        // screen offset to isometric row/column, in 16.16 fixed point
        int row = (dy << 1) + dx >> 1;
        int col = row - dx;
        selectCell2(row * cellScale >> 16, col * cellScale >> 16);
    }
}
