import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Towers, enemies and projectiles share one isometric tile grid, and world
 * coordinates use 128 units per tile.
 */
public final class GameScreen {
    private static GameState battle;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    private static final String[] playerNames = {"Quark", "Bolt", "Pixel", "Nova", "Rusty", "Echo", "Flint", "Moss", "Ziggy", "Orbit"};
    private static byte dirtyFlag;
    private static byte cursorMode = 0;
    private static Image backImage = null;
    private static final int[] angleTable = {0, 24895, 45955, 60060};
    private static int fontTitle = -1;
    private static int fontBody = -1;
    private static int editMode;
    private static int gridWidth = 10;
    private static int mapCols = 10;
    /**
     * Cell bits: 0 blocks selection, 1 and 2 block building, 3 to 7 are path directions, 10 marks
     * a tower, 11 to 17 hold its slot.
     */
    private static int[][] cellData = (int[][]) null;
    private static int isoScale;
    private static int originX;
    private static int originY;
    private static int clipBottom;
    private static int viewLeft;
    private static int viewTop;
    private static int clipWidth;
    private static int clipHeight;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    /**
     * These hold the column and row of each path tile, from endTile up to battleTimer.
     */
    private static int[] itemWidths = new int[200];
    private static int[] cityStates = new int[200];
    private static int battleTimer;
    private static int endTile;
    private static int angleMask = 127;
    private static int boxWidth;
    private static int halfCols2;
    private static int halfRows;
    private static Image backBuffer = null;
    private static int[] ammoTable;
    private static int[] damageTable;
    private static int enemyIndexBase;
    private static int enemyOffset;
    private static int[] activeSlots;
    private static int[] depthKey;
    private static int[] orderIndex;
    private static int activeCount = 0;
    public static int culledCount;
    private static int earnedGold;
    private static int foodCount;
    private static int enemiesLeft = 0;
    private static int queuedCount = 0;
    private static int baseSpeed = 10;
    private static int levelIndex = 0;
    private static final int[] ageDurations;
    private static final int[] ageIndexMap;
    private static int[][] antFrames;
    private static final int[] enemyFacing;
    private static final int[] enemyType;
    private static final int[] enemyActive;
    private static final int[] enemyFraction;
    private static final int[] enemyHealth;
    private static final int[] enemyBarWidth;
    private static final int[] enemyOrder;
    private static final int[] enemyNodeA;
    private static final int[] enemyNodeB;
    private static final int[] enemyLastDamage;
    private static final int[] enemyLastHit;
    private static final int[] enemyFlash;
    private static int healthScale;
    private static Sprite cellSprite;
    private static Sprite menuPanel;
    private static int activeMap;
    private static int[][][] animCells;
    private static int highlightX;
    private static int centerY;
    private static int curRow;
    private static int curCol;
    private static int activeRow;
    private static int activeCol;
    private static int stateIdle;
    private static int stateSelectTile;
    private static int stateBuild;
    private static int state;
    private static int iconIndex;
    private static Sprite cursorSprite;
    private static boolean musicFlag;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorDrawX;
    private static int cursorDrawY;
    private static int costLimit;
    /**
     * Per tower slot, armyDefense/armySpeed hold world x,y, and armyDefense -1 means free.
     * armyHp/armyAttack hold the tile, armyX the level, armyY the building id, armyStates the
     * range level, armyUpkeep the cooldown ticks and armyTargets the firing frame.
     */
    private static int[] armyOwner;
    private static int[] armyX;
    private static int[] armyY;
    private static int[] armyHp;
    private static int[] armyAttack;
    private static int[] armyDefense;
    private static int[] armySpeed;
    private static int[] armyRange;
    private static int[] armyCost;
    private static int[] armyUpkeep;
    private static int[][] armyPaths;
    private static int[] armyTargets;
    private static int[] armyStates;
    private static int enemyCount;
    private static int eventCount;
    private static int[] cityOffsets;
    private static int eventFlag;
    private static int[] cityBounds;
    private static final int[][] buildingIds;
    private static int[] buildLevels;
    private static int[][] damageMatrix;
    private static int lastShotTime;
    private static int[][] cooldownTable;
    private static int[] hitRadii;
    private static int[][] buildingStats;
    private static Image enemyImage;
    private static byte[] spriteData;
    private static final int[] buildingIcons;
    private static final int[] radiusLevels;
    private static final int[] rangeSquared;
    private static final int[] spriteWidths;
    private static final int[] spriteHeights;
    private static int fillColor;
    private static int arcAngle;
    private static int maxBuildings;
    /**
     * In the projectile pool, buildQueue/buildTimers hold the position, and buildQueue -1 means
     * free. buildOwners/buildTypes hold the step, buildSlots/buildStates the target, buildTargets
     * the moves left and buildCosts the building id.
     */
    private static int[] buildQueue;
    private static int[] buildTimers;
    private static int[] buildCosts;
    private static int[] buildOwners;
    private static int[] buildTypes;
    private static int[] buildSlots;
    private static int[] buildStates;
    private static int[] buildTargets;
    private static Sprite arrowSprite;
    private static Cursor menu;
    private static int dirtyFlags;

    private static void selectCell(int col, int row) {
        int cell;
        // -2 clears the highlight, and any other negative coordinate is ignored.
        if (col == -2) {
            highlightX = -1;
            return;
        } else if (col < 0 || row < 0) {
            return;
        }

        if (editMode == 2) {
            if (col < animCells[activeMap].length && row < animCells[activeMap][0].length && animCells[activeMap][col][row] >= 0) {
                // curRow takes the column and curCol the row, here and below.
                curRow = col;
                curCol = row;
                state = stateIdle;
            }
        } else if (col < gridWidth && row < mapCols) {
            if ((cellData[col][row] & 1) != 0) {
                return;
            }

            highlightX = cursorScreenX;
            centerY = cursorScreenY;
            cursorDrawX = (col - row) * halfCols2 + originX;
            cursorDrawY = (col + row + 1) * halfRows + originY;
            // The cursor jumps to the tile, then is clamped so the sprite stays within the view's
            // right and bottom edges.
            if (musicFlag) {
                cursorScreenX = highlightX = cursorDrawX;
                cursorScreenY = centerY = cursorDrawY;
                if (highlightX > viewLeft + clipWidth - cursorSprite.width) {
                    highlightX = viewLeft + clipWidth - cursorSprite.width;
                }

                if (centerY > viewTop + clipHeight - cursorSprite.height) {
                    centerY = viewTop + clipHeight - cursorSprite.height;
                }
            }

            curRow = col;
            curCol = row;
            if (editMode == 1) {
                // bit 0x400 marks a tower, bits 11 and up hold its slot
                if (((cell = cellData[curRow][curCol]) & 6) == 0 && (cell & 1024) != 0) {
                    state = stateSelectTile;
                    fillColor = 16777215;
                    // 261120 covers bits 10 to 17. Shifting by 11 drops the tower flag and leaves
                    // the slot, 0 to 127.
                    iconIndex = (cell & 261120) >> 11;
                } else {
                    state = stateIdle;
                }
            } else if (editMode == 3) {
                // state build
                if ((cellData[col][row] & 6) != 0 || (cellData[col][row] & 1024) != 0) {
                    fillColor = 11879985;
                } else {
                    fillColor = 13232433;
                }

                state = stateBuild;
                cell = animCells[0][activeRow][activeCol] - 0;
                int level;
                // A positive level is used one lower, and zero stays 0.
                if ((level = buildLevels[cell]) > 0) {
                    --level;
                }

                iconIndex = buildingIds[cell][level];
            } else {
                state = stateIdle;
            }
        }
    }

    private static void drawCursor(Graphics graphics) {
        cursorSprite.setPosition(highlightX, centerY);
        cursorSprite.setFrame(0);
        cursorSprite.paint(graphics);
    }

    private static void drawBuildHint(Graphics graphics) {
        if (state == stateBuild) {
            drawTowerFrame(graphics, buildingIcons[iconIndex], 0, cursorDrawX, cursorDrawY);
        }

    }

    private static void drawTileState(Graphics graphics) {
        if (state == stateSelectTile) {
            drawCooldownArc(graphics, armyStates[iconIndex], armyRange[iconIndex] + originX, armyCost[iconIndex] + originY);
        } else if (state == stateBuild) {
            drawCooldownArc(graphics, buildingStats[iconIndex][6], cursorDrawX, cursorDrawY);
        }

    }

    private static String getTowerName(int index) {
        return TextTable.lookup("towNa" + index);
    }

    private static String getFireRateLabel(int index) {
        return TextTable.lookup("firRat" + index);
    }

    private static String getTowerType(int index) {
        return TextTable.lookup("towType" + index);
    }

    private static String getRangeLabel(int index) {
        return TextTable.lookup("range" + index);
    }

    private static void initRangeTables() {
        for(int level = 0; level < 4; ++level) {
            // Range is whole tiles plus half a tile. 2 tiles gives 320, squared 102400 for
            // isInRange.
            int radius = radiusLevels[level] * 128 + 64;
            rangeSquared[level] = radius * radius;
            int scaled;
            // The width is (2r + 1) * 2 * (boxWidth >> 2), scaled by angleTable[2] through
            // mulShift in 16.16. Shifting one bit further makes the height half the width.
            int width = (scaled = mulShift(((radiusLevels[level] << 1) + 1 << 1) * (boxWidth >> 2) << 16, angleTable[2])) >> 16;
            scaled >>= 17;
            spriteWidths[level] = width;
            spriteHeights[level] = scaled;
        }

    }

    private static int getSpriteWidth(int level) {
        return spriteWidths[level];
    }

    private static int getSpriteHeight(int level) {
        return spriteHeights[level];
    }

    private static void drawCooldownArc(Graphics graphics, int level, int centerX, int centerYPos) {
        // the sign of arcAngle tells whether the arc is growing or shrinking
        if (arcAngle >= 0) {
            if ((arcAngle += 18) > 360) {
                arcAngle = -18;
            }
        } else if ((arcAngle -= 18) < -360) {
            arcAngle = 18;
        }

        int width = getSpriteWidth(level);
        int height = getSpriteHeight(level);
        int left = centerX - (width >> 1);
        int top = centerYPos - (height >> 1);
        Painter.setColor(graphics, fillColor);
        if (arcAngle >= 0) {
            graphics.drawArc(left, top, width, height, 0, arcAngle);
            // A 10-degree filled wedge marks the moving end.
            graphics.fillArc(left, top, width, height, arcAngle, 10);
            return;
        }

        graphics.drawArc(left, top, width, height, -arcAngle, 360 + arcAngle);
        graphics.fillArc(left, top, width, height, -arcAngle, 10);
    }

    private static void drawTower(Graphics graphics, int tower) {
        int x = armyRange[tower] + originX;
        int y = armyCost[tower] + originY;
        // Towers outside the bounds are skipped and counted in culledCount.
        if (x >= boundsLeft && x <= boundsRight && y >= boundsTop && y <= boundsBottom) {
            drawTowerFrame(graphics, buildingIcons[armyY[tower]], armyTargets[tower], x, y);
            return;
        }

        ++culledCount;
    }

    private static void drawTowerFrame(Graphics graphics, int sprite, int frame, int x, int y) {
        // The sprite is drawn 27 pixels above the tile point.
        drawFrame(graphics, spriteData, enemyImage, sprite, frame, x, y - 27);
    }

    private static void updateEnemyTargets() {
        int enemyPathPos = -1;

        for(int tower = 0; tower < costLimit; ++tower) {
            if (armyDefense[tower] >= 0) {
                // armyTargets above zero is the firing frame. It returns to 0 one frame before the
                // sprite's frame count.
                if (armyTargets[tower] > 0 && ++armyTargets[tower] == readFrameCount(spriteData, buildingIcons[armyY[tower]]) - 1) {
                    armyTargets[tower] = 0;
                }

                if (armyUpkeep[tower] <= 0) {
                    int enemySlot = 0;
                    int segment = 0;
                    int segmentPos = armyPaths[tower][0];
                    int enemy;
                    boolean searching;
                    if ((enemy = enemyOrder[0]) >= 0) {
                        enemyPathPos = enemyActive[enemy];
                        searching = true;
                    } else {
                        searching = false;
                    }

                    // walk the enemy list and the in-range path segments side by side
                    while (searching) {
                        if (enemyPathPos > segmentPos) {
                            if (++enemySlot < 40 && (enemy = enemyOrder[enemySlot]) >= 0) {
                                enemyPathPos = enemyActive[enemy];
                            } else {
                                searching = false;
                            }
                        } else if (enemyPathPos == segmentPos) {
                            if (damageMatrix[antFrames[enemyType[enemy]][0]][buildingStats[armyY[tower]][0]] > 0 && isInRange(enemy, tower)) {
                                launchProjectile(tower, enemy);
                                armyUpkeep[tower] = cooldownTable[buildingStats[armyY[tower]][1]][0];
                                // A zero in column 8 fires once per cooldown. Otherwise the tower
                                // fires at every matching enemy in the same tick.
                                if (buildingStats[armyY[tower]][8] == 0) {
                                    searching = false;
                                    continue;
                                }
                            }

                            if (++enemySlot < 40 && (enemy = enemyOrder[enemySlot]) >= 0) {
                                enemyPathPos = enemyActive[enemy];
                            } else {
                                searching = false;
                            }
                        } else if (++segment >= 200 || (segmentPos = armyPaths[tower][segment]) < 0) {
                            searching = false;
                        }
                    }

                    continue;
                }

                --armyUpkeep[tower];
            }
        }

    }

    private static boolean isInRange(int enemy, int tower) {
        int type = enemyType[enemy];
        int halfWidth;
        int halfHeight;
        // From twice ageDurations[ageIndexMap[levelIndex]] upward, enemyFacing swaps the two half
        // extents.
        if (enemyFacing[enemy] < ageDurations[ageIndexMap[levelIndex]] << 1) {
            halfWidth = unitBounds[ageIndexMap[type]][0];
            halfHeight = unitBounds[ageIndexMap[type]][1];
        } else {
            halfWidth = unitBounds[ageIndexMap[type]][1];
            halfHeight = unitBounds[ageIndexMap[type]][0];
        }

        int dx;
        // Per axis, this is the distance to the nearest edge of the enemy box, or zero inside it.
        // Tower x 320, enemy x 500 and half width 20 give 160.
        if ((dx = armyDefense[tower] - enemyNodeA[enemy]) < 0) {
            dx = -dx;
        }

        if (dx > halfWidth) {
            dx -= halfWidth;
        } else {
            dx = 0;
        }

        int dy;
        if ((dy = armySpeed[tower] - enemyNodeB[enemy]) < 0) {
            dy = -dy;
        }

        if (dy > halfHeight) {
            dy -= halfHeight;
        } else {
            dy = 0;
        }

        return dx * dx + dy * dy <= rangeSquared[armyStates[tower]];
    }

    private static void upgradeTower(int tower) {
        if (armyDefense[tower] >= 0 && armyX[tower] < buildLevels[armyOwner[tower]]) {
            int level = ++armyX[tower];
            int kind = armyOwner[tower];
            // Time already spent cooling down carries over. An old cooldown of 30 with 10 ticks
            // left and a new one of 24 leaves 4. A result of zero or below fires on the next
            // check. This line and the next read the old building through armyY, so they must stay
            // before armyY is reassigned.
            armyUpkeep[tower] = cooldownTable[buildingStats[buildingIds[kind][level]][1]][0] - (cooldownTable[buildingStats[armyY[tower]][1]][0] - armyUpkeep[tower]);
            // The cost is column 5 of the old building's stats scaled by cityOffsets[eventCount],
            // where 128 means full price.
            foodCount -= buildingStats[armyY[tower]][5] * cityOffsets[eventCount] >> 7;
            dirtyFlags |= 8;
            armyY[tower] = buildingIds[kind][level];
            armyStates[tower] = buildingStats[armyY[tower]][6];
            updateTargetPath(tower);
        }

    }

    private static void placeTower(int kind, int level, int col, int row) {
        placeSlot(kind, level, col, row);
        foodCount -= buildingStats[buildingIds[kind][level]][4];
        dirtyFlags |= 8;
    }

    private static void placeSlot(int kind, int level, int col, int row) {
        // Kind 5 and up, or all costLimit slots taken, places nothing.
        if (kind >= 5 || enemyCount >= costLimit) {
            return;
        }

        int slot;
        for(slot = 0; slot < costLimit && armyDefense[slot] >= 0; ++slot) {
            ;
        }

        ++enemyCount;
        // Bit 0x400 flags the tower and bits 11 to 17 hold the slot. A slot must stay below 128 to
        // fit the mask read in selectCell and cleared in removeSlot.
        cellData[col][row] |= slot << 11 | 1024;
        armyHp[slot] = col;
        armyAttack[slot] = row;
        armyUpkeep[slot] = cooldownTable[buildingStats[buildingIds[kind][level]][1]][0];
        armyOwner[slot] = kind;
        armyX[slot] = level;
        armyY[slot] = buildingIds[kind][level];
        armyStates[slot] = buildingStats[armyY[slot]][6];
        // Tile centres sit at +64. Col 3, row 2 gives x 448, y 320.
        int x = (col << 7) + 64;
        int y = (row << 7) + 64;
        armyDefense[slot] = x;
        armySpeed[slot] = y;
        // isometric projection of the tile centre, also used as draw depth
        int isoX = x - y;
        int isoY = x + y >> 1;
        // isoY outweighs isoX in the key. For the example above, isoX is 128, isoY 384 and the key
        // 98432.
        depthKey[slot + enemyIndexBase] = (isoY << 8) + isoX;
        // activeSlots and orderIndex point at each other, so removeSlot can blank the entry
        // without a search.
        activeSlots[activeCount] = enemyIndexBase + slot;
        orderIndex[enemyIndexBase + slot] = activeCount;
        ++activeCount;
        sortDrawOrder();
        // isoScale is 16.16 fixed point. The result is the screen offset from originX/originY that
        // drawTower uses.
        armyRange[slot] = isoX * isoScale >> 16;
        armyCost[slot] = isoY * isoScale >> 16;
        // This runs last because it reads armyStates, armyHp and armyAttack set above.
        updateTargetPath(slot);
    }

    private static void removeSlot(int tower) {
        armyDefense[tower] = -1;
        // -261121 is the complement of 261120. It clears the tower flag and slot bits and keeps
        // the path and blocking bits.
        cellData[armyHp[tower]][armyAttack[tower]] &= -261121;
        // The refund uses column 4, the price placeTower charges, scaled by cityBounds[eventFlag]
        // over 128.
        foodCount += buildingStats[armyY[tower]][4] * cityBounds[eventFlag] >> 7;
        dirtyFlags |= 8;
        --enemyCount;
        // The draw entry is blanked with -1 rather than removed.
        activeSlots[orderIndex[tower + enemyIndexBase]] = -1;
        --activeCount;
        sortDrawOrder();
    }

    private static void updateTargetPath(int tower) {
        int pathIndex = battleTimer;
        int range = radiusLevels[armyStates[tower]];
        int count = 0;

        // store the boundaries of the path stretches that lie within the tower's range
        for(boolean inRange = false; pathIndex >= endTile; --pathIndex) {
            if (Math.abs(armyHp[tower] - itemWidths[pathIndex]) <= range && Math.abs(armyAttack[tower] - cityStates[pathIndex]) <= range) {
                if (!inRange && pathIndex < battleTimer) {
                    armyPaths[tower][count++] = pathIndex + 1;
                }

                inRange = true;
                armyPaths[tower][count++] = pathIndex;
            } else if (inRange) {
                inRange = false;
                armyPaths[tower][count++] = pathIndex;
            }
        }

        // Unused entries are -1, which ends the search in updateEnemyTargets.
        while(count < 200) {
            armyPaths[tower][count++] = -1;
        }

    }

    private static void launchProjectile(int tower, int enemy) {
        armyUpkeep[tower] = cooldownTable[buildingStats[armyY[tower]][1]][0];
        int offsetX = 0;
        int offsetY = 0;
        int pathPos = enemyActive[enemy];
        int progress = enemyFraction[enemy] + unitBounds[ageIndexMap[enemyType[enemy]]][0];
        // aim ahead of the enemy, into the next path tile if needed
        if ((progress & 128) != 0) {
            ++pathPos;
            progress &= angleMask;
            if (pathPos > battleTimer) {
                progress = 128;
                pathPos = battleTimer;
            }
        }

        int col = itemWidths[pathPos];
        int row = cityStates[pathPos];
        // Bits 3 to 7 hold path directions. Bit 128, matched against the tile half the aim lies in
        // (bit 64 of progress), picks the 32/64 pair or the 8/16 pair. An empty pair falls back to
        // all bits.
        int directions = cellData[col][row] & 248;
        int direction;
        if ((progress & 64) == 0 && (directions & 128) == 0 || (progress & 64) != 0 && (directions & 128) != 0) {
            direction = directions & 96;
        } else {
            direction = directions & 24;
        }

        if (direction == 0) {
            direction = directions;
        }

        // 8 and 32 run toward lower x and y, 16 and 64 toward higher. A value matching no case,
        // such as several bits at once, leaves the aim at the tile corner.
        switch (direction) {
            case 8:
                offsetX = 127 - progress;
                offsetY = 64;
                break;
            case 16:
                offsetX = progress;
                offsetY = 64;
                break;
            case 32:
                offsetX = 64;
                offsetY = 127 - progress;
                break;
            case 64:
                offsetX = 64;
                offsetY = progress;
        }

        int targetX = offsetX + (col << 7);
        int targetY = offsetY + (row << 7);
        if (armyTargets[tower] == 0) {
            armyTargets[tower] = 1;
        }

        int startX = armyDefense[tower];
        int startY = armySpeed[tower];

        int slot;
        for(slot = 0; slot < maxBuildings && buildQueue[slot] >= 0; ++slot) {
            ;
        }

        // With every projectile slot busy the shot is dropped, but the cooldown set above still
        // runs.
        if (slot == maxBuildings) {
            return;
        }

        buildSlots[slot] = targetX;
        buildStates[slot] = targetY;
        int distX = Math.abs(targetX - startX);
        int distY = Math.abs(targetY - startY);
        int steps;
        // The step count is the longer axis divided by the speed in cooldownTable column 1. A
        // delta of 300 by 120 at speed 40 gives 7 steps of 42 by 17, counted as 6 moves before the
        // final snap. Under one step, the first update snaps straight to the target.
        if ((steps = (distX > distY ? distX : distY) / cooldownTable[buildingStats[armyY[tower]][1]][1]) != 0) {
            buildOwners[slot] = (targetX - startX) / steps;
            buildTypes[slot] = (targetY - startY) / steps;
            buildTargets[slot] = steps - 1;
        } else {
            buildOwners[slot] = targetX - startX;
            buildTypes[slot] = targetY - startY;
            buildTargets[slot] = 0;
        }

        buildQueue[slot] = startX;
        buildTimers[slot] = startY;
        buildCosts[slot] = armyY[tower];
    }

    private static void updateProjectiles() {
        for(int slot = 0; slot < maxBuildings; ++slot) {
            if (buildQueue[slot] >= 0) {
                // A negative counter means the projectile snapped to its exact target last update,
                // making up for rounded steps. It hits now and frees its slot.
                if (buildTargets[slot] < 0) {
                    damageEnemies(slot);
                    buildQueue[slot] = -1;
                } else if (--buildTargets[slot] < 0) {
                    buildQueue[slot] = buildSlots[slot];
                    buildTimers[slot] = buildStates[slot];
                } else {
                    buildQueue[slot] += buildOwners[slot];
                    buildTimers[slot] += buildTypes[slot];
                }
            }
        }

    }

    private static void damageEnemies(int projectile) {
        int enemySlot = 0;
        int missed = 0;
        int x = buildQueue[projectile];
        int y = buildTimers[projectile];
        int splash = 0;
        int radiusY;
        int radiusX;
        if (buildingStats[buildCosts[projectile]][7] < 0) {
            radiusY = 51;
            radiusX = 51;
        } else {
            splash = 1;
            radiusX = hitRadii[buildingStats[buildCosts[projectile]][7]];
            radiusY = hitRadii[buildingStats[buildCosts[projectile]][7]];
        }

        for(; enemySlot < 40; ++enemySlot) {
            if (enemyOrder[enemySlot] >= 0) {
                int enemy = enemyOrder[enemySlot];
                int type = enemyType[enemy];
                // Each axis tests overlap between the projectile square (radiusX/radiusY) and the
                // enemy's half extents from unitBounds, unswapped here unlike in isInRange.
                if ((x > enemyNodeA[enemy] ? x - radiusX <= enemyNodeA[enemy] + unitBounds[ageIndexMap[type]][0] : enemyNodeA[enemy] - unitBounds[ageIndexMap[type]][0] <= x + radiusX)
                        && (y > enemyNodeB[enemy] ? y - radiusY <= enemyNodeB[enemy] + unitBounds[ageIndexMap[type]][1] : enemyNodeB[enemy] - unitBounds[ageIndexMap[type]][1] <= y + radiusY)) {
                    int factor = damageMatrix[antFrames[type][0]][buildingStats[buildCosts[projectile]][0]];
                    // Factor 128 is full damage, so 40 base damage at factor 192 deals 60.
                    if ((enemyHealth[enemy] -= buildingStats[buildCosts[projectile]][2] * factor >> 7) > 0) {
                        // The slow is column 3 times baseSpeed times factor over 16384. Only a
                        // nonzero slow stamps lastShotTime.
                        enemyLastDamage[enemy] = buildingStats[buildCosts[projectile]][3] * baseSpeed * factor >> 14;
                        if (enemyLastDamage[enemy] > 0) {
                            enemyLastHit[enemy] = lastShotTime;
                        }

                        // Below antFrames column 4, the bar is health scaled by healthScale in
                        // 16.16, never under 1 while alive. Otherwise it is the full 10.
                        if (enemyHealth[enemy] < antFrames[type][4]) {
                            if ((enemyBarWidth[enemy] = healthScale * enemyHealth[enemy] >> 16) <= 0) {
                                enemyBarWidth[enemy] = 1;
                            }
                        } else {
                            enemyBarWidth[enemy] = 10;
                        }

                        if (enemyFlash[enemy] < 0) {
                            enemyFlash[enemy] = 0;
                        }
                    } else {
                        enemyActive[enemy] = -1;
                        earnedGold += antFrames[enemyType[enemy]][6];
                        foodCount += antFrames[enemyType[enemy]][5];
                        dirtyFlags |= 24;
                        // The round ends only when queuedCount drops to zero with enemiesLeft also
                        // zero.
                        if (--queuedCount == 0 && enemiesLeft == 0) {
                            endRound();
                            setState(3, -1);
                        }

                        enemyOrder[enemySlot] = -1;
                        // Enemies index the shared draw list from enemyOffset, towers from
                        // enemyIndexBase.
                        activeSlots[orderIndex[enemyOffset + enemy]] = -1;
                        --activeCount;
                    }

                    // Without splash, only the first enemy hit is damaged.
                    if (splash == 0) {
                        return;
                    }
                } else if (missed++ == queuedCount) {
                    return;
                }
            }
        }

    }

    private static void layoutTextBox(int x, int y, int width, int height) {
        int bottom;
        if (height >= 0) {
            bottom = y + height - 3;
        } else {
            bottom = y + 3;
        }

        menu.setArea(x + 2, y + 3, x + width - 10, bottom, 0);
        // Arrows show when the text fills or overflows the visible lines.
        if (menu.lineCount >= menu.visibleLines) {
            menu.arrowMode = 3;
            return;
        }

        menu.arrowMode = 0;
    }

    private static boolean drawPanel(Graphics graphics, int x, int y, int width, int height) {
        int innerX = x + 2;
        int innerY = y + 2;
        int innerWidth = width - 4;
        int innerHeight = height - 4;
        setClip(graphics, innerX, innerY, innerWidth, innerHeight);
        Painter.setColor(graphics, 0);
        Painter.fillRect(graphics, innerX, innerY, innerWidth, innerHeight);
        int edgeX = x + arrowSprite.width;
        int edgeWidth = width - (arrowSprite.width << 1);
        int bottomY = y + height - arrowSprite.height;
        // Each edge loop is clipped so its last tile cannot cover the corners. A side shorter than
        // twice the sprite leaves its loop empty.
        setClip(graphics, edgeX, y, edgeWidth, height);
        int edgeEndX = edgeX + edgeWidth;

        for(; edgeX < edgeEndX; edgeX += arrowSprite.width) {
            arrowSprite.setFrame(7);
            arrowSprite.setPosition(edgeX, y);
            arrowSprite.paint(graphics);
            arrowSprite.setFrame(8);
            arrowSprite.setPosition(edgeX, bottomY);
            arrowSprite.paint(graphics);
        }

        int rightX = x + width - arrowSprite.width;
        int edgeHeight = height - (arrowSprite.height << 1);
        int edgeY = y + arrowSprite.height;
        setClip(graphics, x, edgeY, width, edgeHeight);
        int edgeEndY = edgeY + edgeHeight;

        for(; edgeY < edgeEndY; edgeY += arrowSprite.height) {
            arrowSprite.setFrame(2);
            arrowSprite.setPosition(x, edgeY);
            arrowSprite.paint(graphics);
            arrowSprite.setFrame(3);
            arrowSprite.setPosition(rightX, edgeY);
            arrowSprite.paint(graphics);
        }

        setClip(graphics, 0, 0, screenWidth, screenHeight);
        int cornerX = x + width - arrowSprite.width;
        int cornerY = y + height - arrowSprite.height;
        arrowSprite.setFrame(0);
        arrowSprite.setPosition(x, y);
        arrowSprite.paint(graphics);
        arrowSprite.setFrame(1);
        arrowSprite.setPosition(cornerX, y);
        arrowSprite.paint(graphics);
        arrowSprite.setFrame(5);
        arrowSprite.setPosition(x, cornerY);
        arrowSprite.paint(graphics);
        arrowSprite.setFrame(6);
        arrowSprite.setPosition(cornerX, cornerY);
        arrowSprite.paint(graphics);
        return true;
    }
}
