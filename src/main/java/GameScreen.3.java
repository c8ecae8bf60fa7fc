import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private static GameState battle;
    private static int screenWidth;
    private static int screenHeight;
    private static int gameSpeed;
    private static byte cursorMode = 0;
    private static int fontTitle  = -1;
    private static int fontBody   = -1;
    private static int editMode;
    private static int mapCols = 10;
    private static int[][] cellData = (int[][]) null;
    private static int mapOffsetX;
    private static int mapWidthPx;
    private static int rowCount;
    private static int originX;
    private static int originY;
    private static int cellSize;
    private static int viewTop;
    private static int cityLimit;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int[] itemWidths = new int[200]; // grid column (x cell) of each path step
    private static int[] cityStates = new int[200]; // grid row (y cell) of each path step
    /**
     * Per path step, the enemy furthest into it or -1; moveEnemies rebuilds it every tick.
     */
    private static int[] enemySlotByRing = new int[200];
    private static int battleTimer;
    private static int endTile;
    private static int angleMask = 127;
    private static Sprite cursorSprite;
    private static int halfCols2;
    private static int halfRows;
    private static int altX;
    private static int altY;
    private static int pointX;
    private static int pointY;
    private static int accumulator;
    private static int[] levelGold;
    private static int[] ammoTable;
    private static int[] damageTable;
    private static int selectedTower = 0;
    private static int cursorIndex = -1;

    private static int[] unitMoves;
    private static int gateRepRequired;

    private static int currentWeight;
    private static int ammo = -1;
    private static Image atlasImage;
    private static byte[]  atlasData;
    private static int animFrame;
    private static int nodeCount;
    private static int enemyIndexBase;
    private static int enemyOffset;
    private static int cityBase;
    private static int leftNode;
    private static int rightNode;
    private static int centerNode;
    private static int altNode;
    /**
     * Draw list of slot ids in ascending depthKey. -1 marks a removed entry until sortDrawOrder
     * compacts it.
     */
    private static int[] activeSlots;
    private static int[] depthKey;             // slot idx -> packed depth key
    private static int[] orderIndex;           // slot idx -> position inside activeSlots
    private static int activeCount = 0;
    public static int culledCount;

    private static int earnedGold;

    private static int foodCount;

    private static int actionPoints;

    private static int citadelIndex;
    private static int[] citadelCosts;

    private static int bonusPoints;
    private static int fatigueTimer;

    private static int cooldown;

    private static int enemiesLeft = 0;

    private static int queuedCount = 0;
    private static int baseSpeed = 10;
    private static boolean firstWaveDone = false;
    private static int levelIndex = 0;
    private static Sprite antSprite = null;

    private static final int[] ageDurations;

    private static final int[] colorTable;

    private static final int[] ageIndexMap;

    private static int maxCities;

    private static int[][] antFrames;
    private static final int[] enemyScreenX;
    private static final int[] enemyScreenY;
    private static final int[] enemyFacing;
    private static final int[] enemyType;
    private static final int[] enemyActive;
    private static final int[] enemyFraction;
    private static final int[] enemyHealth;
    private static final int[] enemyBarWidth;
    private static final int[] enemyOrder;
    private static final int[] enemyProgress;
    private static final int[] enemyNodeA;
    private static final int[] enemyNodeB;
    private static final int[] enemyLastDamage;
    private static final int[] enemyLastHit;
    private static final int[] moveTimer;
    private static final int[] enemyFlash;
    private static int healthScale;
    private static int labelOffsetX;
    private static int labelOffsetY;
    private static int lowHpThreshold;
    private static int animFrame3;
    private static int animDelay;
    private static Sprite menuPanel;
    private static int blinkPhase2;
    private static int blinkTimer;
    private static int buildEnabled;
    private static int pulseTimer;
    private static int panelHeight2;
    private static int panelHeight3;
    private static int panelDrawY;
    private static int panelTargetY;
    private static int panelX2;
    private static final int[] cellType;     // per menu entry: 0 disabled, 1 enabled, 2 unavailable
    private static int activeMap;
    private static int[][][] animCells;
    private static final int[][] gridTemplate;
    private static int curRow;
    private static int curCol;
    private static int activeRow;
    private static int activeCol;
    private static int savedRow;
    private static int savedCol;
    private static final int[] labelX;
    private static final int[] labelWidth;
    private static boolean musicOn;
    private static int costLimit;
    private static int[] armyOwner;
    private static int[] armyX;
    private static int[] armyY;
    private static int enemyCount;
    private static int eventCount;
    private static int[] cityOffsets;
    private static final int[][] buildingIds;
    private static int[] buildLevels;
    private static int[][] buildingStats;
    private static int maxBuildings;
    private static final int[] tutorialSteps;
    private static int flashTimer;
    private static int barHeight;
    private static int dirtyMask;
    private static int dirtyFlags;
    private static int digitMode;

    private static void addIsoNodes() {
        // project tile centres into isometric screen space and register the marker nodes
        int px = (itemWidths[endTile] << 7) + 64;
        int py = (cityStates[endTile] << 7) + 64;
        int s = px + py;
        int d = px - py;
        int hp = s >> 1;
        depthKey[centerNode] = (hp << 8) + d;
        orderIndex[centerNode] = activeCount;
        activeSlots[activeCount++] = centerNode;
        pointX = (d * mapOffsetX) >> 16;
        pointY = (hp * mapOffsetX) >> 16;
        // leftNode and rightNode take their depth from the tiles one row below and above so they
        // sort against what stands there. drawAll places them at pointX/pointY shifted by
        // halfCols2/halfRows, not at a projection of their own.
        px = (itemWidths[endTile] << 7) + 64;
        py = ((cityStates[endTile] + 1) << 7) + 64;
        depthKey[leftNode] = (((px + py) >> 1) << 8) + (px - py);
        orderIndex[leftNode] = activeCount;
        activeSlots[activeCount++] = leftNode;
        px = (itemWidths[endTile] << 7) + 64;
        py = ((cityStates[endTile] - 1) << 7) + 64;
        depthKey[rightNode] = (((px + py) >> 1) << 8) + (px - py);
        orderIndex[rightNode] = activeCount;
        activeSlots[activeCount++] = rightNode;
        // altNode sits one column and one row past path step battleTimer and keeps its own screen
        // offset in altX/altY.
        px = ((itemWidths[battleTimer] + 1) << 7) + 64;
        py = ((cityStates[battleTimer] + 1) << 7) + 64;
        s = px + py;
        d = px - py;
        hp = s >> 1;
        depthKey[altNode] = (hp << 8) + d;
        orderIndex[altNode] = activeCount;
        activeSlots[activeCount++] = altNode;
        altX = (d * mapOffsetX) >> 16;
        altY = (hp * mapOffsetX) >> 16;
    }

    private static void drawAtlasFrame(Graphics g, int slot, int ax, int ay) {
        draw(g, atlasData, atlasImage, slot, ax, ay);
    }

    private static void sortDrawOrder() {
        // insertion sort of active slots by depth, compacting removed (-1) entries
        int seen = 0;
        // Ascending depthKey means smaller keys are drawn first, i.e. behind. The scan stops once
        // all activeCount live entries were seen. Every move also updates orderIndex, because
        // moveEnemies finds an entry through it when removing an enemy.
        for (int j = 0; j < nodeCount && seen < activeCount; j++) {
            if (activeSlots[j] < 0) {
                continue;
            } else {
                seen++;
            }
            for (int k = j - 1; k >= 0; k--) {
                if (activeSlots[k] < 0) {
                    // A hole moves the live entry down one place and the hole up, so repeated
                    // sorts compact the list toward index 0.
                    int slot = activeSlots[k] = activeSlots[k + 1];
                    activeSlots[k + 1] = -1;
                    orderIndex[slot]--;
                } else if (depthKey[activeSlots[k]] > depthKey[activeSlots[k + 1]]) {
                    int tmp = activeSlots[k];
                    activeSlots[k] = activeSlots[k + 1];
                    activeSlots[k + 1] = tmp;
                    orderIndex[tmp]++;
                    orderIndex[activeSlots[k]]--;
                } else
                    break;
            }
        }
    }

    private static void drawAll(Graphics g) {
        culledCount = 0;
        // Ids below maxBuildings are skipped here. Ids up to enemyIndexBase are enemy slots
        // registered by spawnEnemy, ids up to cityBase go to drawEnemy2, and the rest are marker
        // nodes. Removed entries (-1) fall under the first test.
        for (int j = 0; j < activeCount; j++) {
            int slotId;
            if ((slotId = activeSlots[j]) < maxBuildings) {
                continue;
            } else if (slotId < enemyIndexBase) {
                drawEnemy(g, slotId - enemyOffset);
            } else if (slotId < cityBase) {
                drawEnemy2(g, slotId - enemyIndexBase);
            } else if (slotId == centerNode) {
                int ddx = pointX + originX;
                int ddy = pointY + originY;
                if (ddx < boundsLeft || ddx > boundsRight || ddy < boundsTop || ddy > boundsBottom) {
                    culledCount++;
                } else
                    drawFrame(g, atlasData, atlasImage, selectedTower, animFrame, ddx, ddy);
                continue;
            } else {
                int px;
                int py;
                if (slotId == altNode) {
                    px = altX + originX;
                    py = altY + originY;
                } else {
                    px = pointX + originX;
                    py = pointY + originY;
                }

                if (slotId == leftNode) {
                    px -= halfCols2;
                    py += halfRows;
                } else if (slotId == rightNode) {
                    px += halfCols2;
                    py -= halfRows;
                }
                if (px < boundsLeft || px > boundsRight || py < boundsTop || py > boundsBottom) {
                    culledCount++;
                } else
                    drawAtlasFrame(g, selectedTower, px, py);
            }
        }
    }

    /**
     * Buys one action point for citadelCosts[citadelIndex] food, so citadelIndex must be >= 0.
     * Menu entry 11 is only enabled then. While cooldown is positive, each time it counts down to
     * 0 an extra point is added and it restarts at 3. At zero or below no extra point ever comes.
     */
    private static void applyRegen() {
        actionPoints++;
        foodCount -= citadelCosts[citadelIndex];
        dirtyFlags |= 12;
        if (cooldown <= 0)
            return;
        if (--cooldown == 0) {
            cooldown = 3;
            actionPoints++;
        }
    }

    /**
     * Charges the loss for an enemy of this type leaving the path. Columns 8, 9 and 10 of its
     * antFrames row are gold, food and action-point losses, and the lost points are added to
     * bonusPoints. Returns true when action points end at 0, which makes moveEnemies switch to
     * state 3.
     */
    private static boolean decayUnit(int unitIndex) {
        dirtyMask = 5;
        earnedGold -= antFrames[unitIndex][8];
        foodCount -= antFrames[unitIndex][9];
        actionPoints -= antFrames[unitIndex][10];
        bonusPoints += antFrames[unitIndex][10];
        dirtyFlags |= 28;
        // Each 3 points of loss refund one point. Example: fatigueTimer 2 and loss 5 give -3; two
        // passes refund 2 points and leave it at 3. Clamping comes after the refund.
        if (fatigueTimer > 0) {
            fatigueTimer -= antFrames[unitIndex][10];
            while (fatigueTimer <= 0) {
                fatigueTimer += 3;
                actionPoints++;
                bonusPoints--;
            }
        }
        if (foodCount < 0)
            foodCount = 0;
        if (earnedGold < 0)
            earnedGold = 0;
        if (actionPoints < 0)
            actionPoints = 0;
        if (actionPoints == 0)
            return true;
        return false;
    }

    private static String enemyName(int slot) {
        return Lang.lookup("enemNa" + colorTable[slot]);
    }

    private static String enemySpeedKey(int type) {
        return Lang.lookup("enSpeed" + type);
    }

    private static String enemyTypeKey(int slot) {
        return Lang.lookup("enType" + slot);
    }

    /**
     * Takes the first of the 40 enemy slots with negative enemyActive and starts it on path step 0
     * at spawn health. Fraction and progress start at -baseSpeed, so the first full-speed tick
     * brings them to 0. The draw-list entry is appended unsorted, and sortDrawOrder places it by
     * depth.
     */
    private static void spawnEnemy(int type) {
        int s = 0;
        int i = queuedCount;
        while (s < 40 && enemyActive[s] >= 0)
            s++;
        enemyActive[s] = 0;
        if (enemySlotByRing[0] < 0)
            enemySlotByRing[0] = s;
        enemyType[s] = type;
        enemyFlash[s] = -1;
        moveTimer[s] = maxCities;
        enemyHealth[s] = antFrames[type][4];
        enemyBarWidth[s] = 10;
        enemyLastHit[s] = 0;
        enemyFraction[s] = -baseSpeed;
        enemyLastHit[s] = 0;
        enemyProgress[s] = enemyFraction[s];
        for (enemyOrder[i] = s, i--; i >= 0 && enemyProgress[enemyOrder[i]] < enemyProgress[enemyOrder[i + 1]]; i--) {
            int key = enemyProgress[enemyOrder[i]];
            enemyProgress[enemyOrder[i]] = enemyProgress[enemyOrder[i + 1]];
            enemyProgress[enemyOrder[i + 1]] = key;
        }
        // orderIndex must be set together with the draw-list entry so moveEnemies can blank this
        // entry later.
        activeSlots[activeCount] = s + enemyOffset;
        orderIndex[s + enemyOffset] = activeCount;
        activeCount++;
    }

    private static void drawEnemy(Graphics g, int type) {
        // Frame index = facing times frames per facing for this level, plus the shared walk frame.
        int ff = enemyFacing[type] * ageDurations[ageIndexMap[levelIndex]] + animFrame3;
        int dx = enemyScreenX[type] + originX;
        int dy = enemyScreenY[type] + originY;
        if (dx < boundsLeft || dx > boundsRight || dy < boundsTop || dy > boundsBottom) {
            culledCount++;
            return;
        }
        antSprite.setFrame(ff);
        antSprite.setPosition(dx, dy);
        antSprite.paint(g);
        int px = dx + labelOffsetX;
        int py = dy + labelOffsetY;
        // Health bar: a 12x3 black box with a 1-pixel bar up to 10 wide inside it. It is red at or
        // below lowHpThreshold, colour 52465 while a hit's slow lasts, and green otherwise.
        Gfx.setColor(g, 0);
        Gfx.fillRect(g, px, py, 12, 3);
        if (enemyHealth[type] <= lowHpThreshold) {
            Gfx.setRgb(g, 255, 0, 0);
        } else if (enemyLastHit[type] > 0) {
            Gfx.setColor(g, 52465);
        } else
            Gfx.setRgb(g, 0, 255, 0);
        px++;
        py++;
        Gfx.fillRect(g, px, py, enemyBarWidth[type], 1);
    }

    /**
     * Rebuilds depth keys and screen offsets of listed enemies from stored world positions without
     * moving them. The offsets scale with mapOffsetX, so they go stale when it changes.
     */
    private static void updateNodePositions() {
        for (int i = 0; i < 40; i++) {
            int offset;
            if ((offset = enemyOrder[i]) < 0) {
                continue;
            }
            int dx = enemyNodeA[offset];
            int dy = enemyNodeB[offset];
            int s = dx + dy;
            int u = dx - dy;
            int v = s >> 1;
            depthKey[offset + enemyOffset] = (v << 8) + u;
            enemyScreenX[offset] = (u * mapOffsetX) >> 16;
            enemyScreenY[offset] = (v * mapOffsetX) >> 16;
        }
    }

    private static void moveEnemies() {
        int dx = 0;
        int lx = 0;
        int ly = 0;
        // animDelay cycles 1, 0, so the walk frame advances every second call and wraps at the
        // frame count per facing.
        if (--animDelay < 0) {
            if (++animFrame3 >= ageDurations[ageIndexMap[levelIndex]])
                animFrame3 = 0;
            animDelay = 1;
        }
        for (int i = 0; i < 200; i++) {
            enemySlotByRing[i] = -1;
        }
        boolean bonus = false;
        // Set only once no more enemies are due, in mode 2. It is cleared again in this same tick
        // if any enemy still stands at or before endTile.
        if (!firstWaveDone && enemiesLeft == 0 && gameSpeed == 2) {
            bonus = true;
            firstWaveDone = true;
        }
        for (int orderIdx = 0; orderIdx < 40; orderIdx++) {
            int k;
            if ((k = enemyOrder[orderIdx]) < 0) {
                continue;
            }
            int frame = enemyActive[k];
            int speed = baseSpeed;
            // A recent hit slows the enemy by enemyLastDamage for enemyLastHit ticks, capped so
            // speed never drops below 0.
            if (enemyLastHit[k] > 0) {
                speed -= enemyLastDamage[k] > baseSpeed ? baseSpeed : enemyLastDamage[k];
                enemyLastHit[k]--;
            }
            enemyProgress[k] += speed;
            // the fraction within a path step wraps every 128 units
            int attemptedMove = speed + enemyFraction[k];
            int p = attemptedMove;
            // Bit 7 set means fraction plus speed reached 128, so the enemy crossed into the next
            // path step, and masking with angleMask (127 as initialised) keeps the remainder.
            // Example: fraction 120 plus speed 10 gives 130, so the step advances and the fraction
            // becomes 2. At most one step is taken per tick.
            attemptedMove &= 128;
            if (attemptedMove != 0) {
                enemyActive[k]++;
                frame++;
                p &= angleMask;
            }
            enemyFraction[k] = p;
            // Regenerating types (column 11 > 0) heal that much every maxCities + 1 ticks, capped
            // at column 4, the spawn health. Bar width is healthScale * health >> 16 with a
            // minimum of 1, and snaps to the full 10 at max health.
            if (antFrames[enemyType[k]][11] > 0 && --moveTimer[k] < 0) {
                moveTimer[k] = maxCities;
                enemyHealth[k] += antFrames[enemyType[k]][11];
                if (enemyHealth[k] > antFrames[enemyType[k]][4]) {
                    enemyHealth[k] = antFrames[enemyType[k]][4];
                }
                if (enemyHealth[k] < antFrames[enemyType[k]][4]) {
                    if ((enemyBarWidth[k] = healthScale * enemyHealth[k] >> 16) <= 0) {
                        enemyBarWidth[k] = 1;
                    }
                } else
                    enemyBarWidth[k] = 10;
            }
            // battleTimer is the last path step an enemy can stand on; past it the enemy is
            // removed below.
            if (frame <= battleTimer) {
                int n = p;
                // Keeps enemyOrder in descending progress, leader first. The current entry bubbles
                // past slower ones and fills emptied (-1) entries ahead of it.
                for (int mi = orderIdx - 1; mi >= 0; mi--) {
                    if (enemyOrder[mi] < 0) {
                        enemyOrder[mi] = enemyOrder[mi + 1];
                        enemyOrder[mi + 1] = -1;
                    } else if (enemyProgress[enemyOrder[mi]] < enemyProgress[enemyOrder[mi + 1]]) {
                        int tmp = enemyOrder[mi];
                        enemyOrder[mi] = enemyOrder[mi + 1];
                        enemyOrder[mi + 1] = tmp;
                    } else
                        break;
                }
                int head;
                // Records the enemy furthest into this step.
                if ((head = enemySlotByRing[frame]) < 0 || head >= 0 && p > enemyFraction[head]) {
                    enemySlotByRing[frame] = k;
                }
                int col = itemWidths[frame];
                int row = cityStates[frame];
                int tileData = cellData[col][row];
                int mask = tileData & 248;
                int dir;
                // Which direction bits apply depends on the half of the tile the enemy is in. When
                // fraction bit 64 (positions 64..127) agrees with tile bit 128, bits 32/64 give
                // the heading; otherwise bits 8/16 do. If the chosen pair is empty, the whole
                // masked value is tried, and that only matches a case when it holds a single one
                // of 8, 16, 32 or 64.
                if ((n & 64) == 0 && (mask & 128) == 0 || (n & 64) != 0 && (mask & 128) != 0) {
                    dir = mask & 96;
                } else
                    dir = mask & 24;
                if (dir == 0) {
                    dir = mask;
                }
                // Each heading fixes one axis at the tile centre (64) and runs the other across
                // the tile with the fraction. Headings 8 and 32 run it backwards as 127 - n. dx
                // becomes the facing 0..3 that drawEnemy multiplies by the frames per facing.
                switch (dir) {
                    default:
                        break;

                    case 64:
                        lx = 64;
                        ly = n;
                        dx = 2;
                        break;

                    case 8:
                        lx = 127 - n;
                        ly = 64;
                        dx = 1;
                        break;

                    case 16:
                        lx = n;
                        ly = 64;
                        dx = 0;
                        break;

                    case 32:
                        lx = 64;
                        ly = 127 - n;
                        dx = 3;
                        break;
                }
                enemyFacing[k] = dx;
                // World position is 128 units per tile. Example: col 3, row 2, heading 16, n 40
                // gives px = 40 + 384 = 424 and py = 64 + 256 = 320.
                int px = lx + (col << 7);
                int py = ly + (row << 7);
                enemyNodeA[k] = px;
                enemyNodeB[k] = py;
                int s = px + py;
                lx = px - py;
                ly = s >> 1;
                depthKey[k + enemyOffset] = (ly << 8) + lx;
                enemyScreenX[k] = (lx * mapOffsetX) >> 16;
                enemyScreenY[k] = (ly * mapOffsetX) >> 16;
                if (gameSpeed == 0 && frame == endTile) {
                    setState(1, -1);
                }
                if (bonus && frame <= endTile) {
                    bonus = false;
                    firstWaveDone = false;
                }
                continue;
            }
            // Leaving the path frees the slot and punches a -1 hole into activeSlots through
            // orderIndex; sortDrawOrder compacts it later. Mode 3 skips the loss and end checks.
            enemyActive[k] = -1;
            enemyOrder[orderIdx] = -1;
            activeSlots[orderIndex[enemyOffset + k]] = -1;
            activeCount--;
            if (gameSpeed != 3) {
                boolean end = false;
                if (decayUnit(enemyType[k])) {
                    end = true;
                    clearSelection();
                    setState(3, -1);
                }
                // The last queued enemy leaving with none left to come ends with state 3. end
                // avoids a second setState when the loss already did it.
                if (--queuedCount == 0 && enemiesLeft == 0 && !end) {
                    clearSelection();
                    setState(3, -1);
                }
            }
        }
    }

    /**
     * Recomputes the 14 menu entries: 0 disabled, 1 enabled, 2 unavailable. The cell read is the
     * one the menu was opened on while editMode is 2. Entries 5 and 6 act on the army on that
     * cell.
     */
    private static void computeMenuState() {
        int row = curRow;
        int col = curCol;
        if (editMode == 2) {
            row = activeRow;
            col = activeCol;
        }

        for (int i = 0; i < 14; i++) {
            cellType[i] = 0;
        }
        cellType[12] = 1;
        int sel;
        // Bits 0x6 disable both army entries and bit 0x400 marks an army. The army index is bits
        // 11-17; the flag bit falls out in the shift.
        if (((sel = cellData[row][col]) & 0x6) != 0) {
            cellType[5] = cellType[6] = 0;
        } else if ((sel & 0x400) != 0) {
            cellType[6] = 1;
            int armySel = (sel & 261120) >> 11;
            int guard = armyOwner[armySel];
            if (armyX[armySel] + 1 > buildLevels[guard] && buildLevels[guard] + 1 < buildingIds[guard].length) {
                cellType[5] = 2;
            }else if ((buildingStats[armyY[armySel]][5] * cityOffsets[eventCount] >> 7) > foodCount || armyX[armySel] + 1 > buildLevels[guard]) {
                cellType[5] = 0;
            } else {
                cellType[5] = 1;
            }
        } else {
            cellType[5] = cellType[6] = 0;
        }
        for (int i = 0; i < 5; i++) {
            int idx = i - 0;
            if (buildLevels[idx] < 0) {
                cellType[i] = 2;
                continue;
            }
            // Levels 0 and 1 both read buildingIds[idx][0]; higher levels use level - 1.
            int promIdx;
            if ((promIdx = buildLevels[idx]) > 0) {
                promIdx--;
            }
            if (enemyCount < costLimit && buildingStats[buildingIds[idx][promIdx]][4] <= foodCount) {
                cellType[i] = 1;
            } else {
                cellType[i] = 0;
            }
        }

        cellType[7] = 1;
        if (gameSpeed == 0 || gameSpeed == 1) {
            cellType[10] = 1;
        } else
            cellType[10] = 0;
        // Entry 8 sets accumulator to gateRepRequired, so it stays disabled until accumulator
        // changes again.
        if ((gameSpeed == 0 || gameSpeed == 1 || firstWaveDone) && currentWeight <= foodCount && accumulator != gateRepRequired) {
            cellType[8] = 1;
        } else
            cellType[8] = 0;
        // Negative ammo means no further level. The entry is hidden unless tutorialSteps[9] is 2,
        // and then only disabled.
        if (ammo < 0 && tutorialSteps[9] != 2) {
            cellType[9] = 2;
        } else if (!(gameSpeed == 0 || gameSpeed == 1 || firstWaveDone) || ammo < 0 || ammo > foodCount) {
            cellType[9] = 0;
        } else {
            cellType[9] = 1;
        }
        if (citadelIndex < 0) {
            cellType[11] = 2;
        } else if (citadelCosts[citadelIndex] <= foodCount) {
            cellType[11] = 1;
        } else {
            cellType[11] = 0;
        }
        cellType[13] = 1;
    }

    private static void openMenu(int map) {
        activeMap = map;
        panelHeight2 = labelX[map];
        panelHeight3 = labelWidth[map];
        if (map == 0 || map == 1) {
            useFont(fontBody);
            // widen the panel so the icon plus a six or eight digit number fits
            int needed = 44 + menuPanel.width + 5 + (digitMode == 0 ? Gfx.stringWidth(null, "000000") : Gfx.stringWidth(null, "00000000"));
            if (needed > panelHeight3) {
                panelHeight3 = needed;
            }
        }
        // The panel starts 4 px past screenWidth and targets screenWidth - panelHeight3; the last
        // line snaps it in at once. panelX2 is centred in the viewTop/cityLimit band and kept 4 px
        // above the bottom bar.
        panelDrawY = screenWidth + 4;
        panelTargetY = screenWidth - panelHeight3;
        panelX2 = viewTop + (cityLimit - panelHeight2 >> 1);
        if (panelX2 + panelHeight2 + 4 >= screenHeight - barHeight) {
            panelX2 = screenHeight - barHeight - 4 - panelHeight2 - 1;
        }
        setMode(2, 0);
        // Keeps the map cell the menu was opened on; the cursor moves to menu entries next.
        activeRow = curRow;
        activeCol = curCol;
        // Must run before the initial selection, since map 1 checks cellType[5].
        computeMenuState();
        if (activeMap == 0) {
            selectCell2(savedRow, savedCol);
        } else if (activeMap == 1 && cellType[5] == 1) {
            selectCell2(0, 0);
        } else {
            selectCell2(gridTemplate[activeMap][0], gridTemplate[activeMap][1]);
        }
        panelDrawY = panelTargetY;
    }

    private static void updateMenuAnim() {
        if (panelTargetY != panelDrawY) {
            // Halves the remaining distance each tick and snaps under 5 px: 100, 50, 25, 13, 7, 4,
            // then 0.
            if (Math.abs(panelDrawY - panelTargetY) < 5) {
                panelDrawY = panelTargetY;
            } else
                panelDrawY -= (panelDrawY - panelTargetY) / 2;
        }
        // blinkTimer resets to 0, so blinkPhase2 flips between 1 and 2 every call; buildEnabled
        // flips every 11 calls.
        if (--blinkTimer < 0) {
            blinkPhase2 = (blinkPhase2 == 1) ? 2 : 1;
            blinkTimer = 0;
        }
        if (--pulseTimer < 0) {
            buildEnabled = buildEnabled == 0 ? 1 : 0;
            pulseTimer = 10;
        }
        computeMenuState();
    }

    /**
     * Arrow keys wrap and skip negative cells. Reaching the starting row or column ends the
     * search, so the cursor stays put when no other cell is valid. Fire only acts on entries
     * marked 1.
     */
    private static void handleKey2(int keyCode) {
        buildEnabled = 1;
        pulseTimer = 10;
        int row = curRow;
        int col = curCol;
        if (KeyInput.isUp(keyCode)) {
            while (true) {
                row--;
                if (row < 0) {
                    row = animCells[activeMap].length - 1;
                }
                if (animCells[activeMap][row][col] >= 0 || row == curRow) {
                    break;
                }
            }
            selectCell2(row, col);
        } else if (KeyInput.isDown(keyCode)) {
            while (true) {
                if (++row >= animCells[activeMap].length)
                    row = 0;
                if (animCells[activeMap][row][col] >= 0 || row == curRow) {
                    break;
                }
            }
            selectCell2(row, col);
        } else if (KeyInput.isLeft(keyCode)) {
            while (true) {
                col--;
                if (col < 0) {
                    col = animCells[activeMap][0].length - 1;
                }
                if (animCells[activeMap][row][col] >= 0 || col == curCol) {
                    break;
                }
            }
            selectCell2(row, col);
        } else if (KeyInput.isRight(keyCode)) {
            while (true) {
                col++;
                if (col >= animCells[activeMap][0].length) {
                    col = 0;
                }
                if (animCells[activeMap][row][col] >= 0 || col == curCol) {
                    break;
                }
            }
            selectCell2(row, col);
        } else if (KeyInput.isFire(keyCode)) {
            // -1 marks every dirty bit.
            dirtyFlags = -1;
            int sel = animCells[activeMap][curRow][curCol];

            if (cellType[sel] ==1)
                if (sel == 6) {
                    removeSlot((cellData[activeRow][activeCol] & 261120) >> 11);
                    setMode(1, 0);
                    curRow = activeRow;
                    curCol = activeCol;
                    selectCell2(curRow, curCol);
                } else if (sel == 5) {
                    advanceEnemy((cellData[activeRow][activeCol] & 261120) >> 11);
                    setMode(1, 0);
                    curRow = activeRow;
                    curCol = activeCol;
                    selectCell2(curRow, curCol);
                } else if (sel == 12) {
                    setMode(1, 0);
                    curRow = activeRow;
                    curCol = activeCol;
                    selectCell2(curRow, curCol);
                } else if (sel < 5) {
                    if (enemyCount < costLimit) {
                        // activeRow/activeCol now hold the chosen entry, and savedRow/savedCol
                        // keep it for reopening map 0. The cursor returns to the map cell. When
                        // musicOn is false the pending action is handled at once.
                        setMode(3, 0);
                        int rr = activeRow;
                        int rc = activeCol;
                        activeRow = curRow;
                        activeCol = curCol;
                        savedRow = activeRow;
                        savedCol = activeCol;
                        curRow = rr;
                        curCol = rc;
                        selectCell2(curRow, curCol);
                        if (!musicOn) {
                            handleKey(KeyInput.pollAction());
                        }
                    }
                } else if (sel == 7) {
                    showScreen(2, -1, true);
                } else if (sel == 10) {
                    accumulator = 0;
                    setState(2, -1);
                    setMode(1, 0);
                    curRow = activeRow;
                    curCol = activeCol;
                    selectCell2(curRow, curCol);
                } else if (sel == 8) {
                    foodCount -= currentWeight;
                    dirtyFlags |= 8;
                    accumulator = gateRepRequired;
                    flashTimer = 19;
                    dirtyFlags |= 2;
                    setMode(1, 0);
                    curRow = activeRow;
                    curCol = activeCol;
                    selectCell2(curRow, curCol);
                } else if (sel == 9) {
                    foodCount -= ammo;
                    dirtyFlags |= 8;
                    // Advances to the next level's tables; entry 9 is only enabled while ammo >=
                    // 0.
                    accumulator = gateRepRequired = levelGold[++selectedTower];
                    ammo = ammoTable[selectedTower];
                    currentWeight = damageTable[selectedTower];
                    dirtyFlags |= 2;
                    flashTimer = 19;
                    if (cursorIndex >= 0) {
                        // unitMoves scales the price in 1/128ths: 300 at 64 gives 150.
                        currentWeight = currentWeight * unitMoves[cursorIndex] >> 7;
                    }
                    setMode(1, 0);
                    curRow = activeRow;
                    curCol = activeCol;
                    selectCell2(curRow, curCol);
                } else if (sel == 11) {
                    // Buying a point keeps the menu open.
                    applyRegen();
                } else if (sel == 13) {
                    showDialog(0, false);
                }
        } else {
            if (KeyInput.isSoftKey(keyCode)) {
                handleKey(KeyInput.pollAction());
            } else if (KeyInput.isBack(keyCode)) {
                dirtyFlags = -1;
                setMode(1, 0);
                curRow = activeRow;
                curCol = activeCol;
                selectCell2(curRow, curCol);
            }
        }
    }
}
