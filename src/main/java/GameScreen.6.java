import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  private static GameState battle;
  // Layout
  private static int screenWidth;
  private static int screenHeight;
  private static StringBuffer textBuffer;
  private static int tickDelay;
  private static byte tickMode;
  private static final int[] scoreSteps = {0, 24895, 45955, 60060};
  private static int fontTitle = -1;
  public static int headerHeight;
  private static int fontBody = -1;
  public static int lineHeight;
  // Map rendering
  private static int mapCols = 10;
  private static int clipWidth;
  private static int halfCols;
  private static int culture;
  private static int enemyIndexBase;
  private static int stateBase;
  private static int viewX;
  private static int viewY;
  private static int viewColumn;
  private static int viewRow;
  private static int targetX;
  private static int targetY;
  private static int moveStep;
  private static int[] nodeSlimes = new int[200];
  private static int[] slimeToNode = new int[200];
  private static int slimeCount;
  private static Sprite mapSprite;
  private static int levelSpeed;
  private static int[] nodeDirX;
  private static int[] nodeDirY;
  private static int[] nodeCost;
  private static int[] nodeSwing;
  // Node layout: granaries, then 40 ant nodes, then the enemies, then 4 special nodes
  private static int nodeCount;
  private static int enemyNodeBase;
  private static int antNodeBase;
  private static int enemyNodeEnd;
  private static int specialNodeBase;
  private static int leftNode;
  private static int rightNode;
  private static int centerNode;
  private static int altNode;
  private static int[] activeSlots;
  private static int[] slotToNode;
  private static int[] nodeIndex;
  private static int activeCount = 0;
  private static int currentEra;
  private static int antIndex;
  private static int resourceCount;
  private static int unitCount;
  private static int spawnMin;
  private static int spawnMax;
  private static int delayMin;
  private static int delayMax;
  private static int speedMin;
  private static int speedMax;
  private static int rangeMin;
  private static int rangeMax;
  private static int[] tierValues;
  private static int actionPoints;
  private static int[] bonusValues;
  private static int bonusPoints;
  private static int enemiesLeft = 0;
  private static int queuedCount = 0;
  private static int waveSize = 10;
  private static int waveCounter = 0;
  private static int waveDelay = 10;
  private static boolean firstWaveDone = false;
  private static int levelIndex = 0;
  private static String cityName;
  private static Sprite antSprite = null;
  private static final int[] ageDurations;
  private static final int[] ageIndexMap;
  private static final int[] levelAges;
  private static int[] rowMap;
  private static int antLimit;
  private static int[][] levelData;
  private static final int[] antSlots;
  private static final int[] slotAnts;
  private static int antStep;
  private static int antOffsetX;
  private static int antOffsetY;
  private static int antSpeed;
  private static boolean musicOn;
  private static int enemyCapacity;
  private static int[] enemyX;
  private static int[] enemyY;
  private static int[] enemyDX;
  private static int[] enemyDY;
  private static int[] enemyType;
  private static int[] enemyState;
  private static int[] enemyTimer;
  private static int[] enemyHealth;
  private static int[] enemyTarget;
  private static int[] enemyFrame;
  private static int[][] enemyPath;
  private static int[] enemySpeed;
  private static int[] enemyStep;
  private static int[] alphaLevels;
  private static int[] spawnWeights;
  private static int[][] levelTable;
  private static int startValue;
  private static int[][] pointPairs;
  private static int[] extraValues;
  private static int[][] unitData;
  private static Image backgroundImage;
  private static int granaryCount;
  private static int[] granaryX;
  private static int[] granaryY;
  private static int[] granaryStock;
  private static int[] granaryLevel;
  private static int[] granaryTimer;
  private static int[] granaryState;
  private static int[] granaryOwner;
  private static int[] granaryFrame;
  private static Sprite frameSprite;
  private static boolean confirmed;
  private static boolean dialShown;
  private static TextBox messageBox;
  private static int currentCiv;
  private static int targetSlot;
  private static int actionType;
  private static int currentState;
  private static int currentParam;
  private static boolean currentFlag;
  private static int dialogX;
  private static int dialogY;
  private static int dialogWidth;
  private static int dialogHeight;
  private static final int[][] colorSchemes;
  private static final int[] barWidths;
  private static Image cellImage;
  private static int scrollPos;
  private static int scrollMin;
  private static int scrollMax;
  private static boolean scrollEnabled;
  private static int scrollDelay;
  private static Sprite hudIcons;
  private static Sprite hudBar;
  private static int barFill;
  private static int hudWidth;
  private static int hudHeight;
  private static int bottomBarHeight;
  private static final int[] colorRamp;
  private static int flashIndex;
  private static int dirtyMask;
  private static int[] gameParams;
  private static Sprite buttonSprite;
  private static boolean paused;
  private static int resultTimer;
  private static int contentTop;
  private static int contentHeight;
  private static int textTop;
  private static int textHeight;
  private static int backupState;
  private static int backupParam;
  private static boolean backupFlag;
  private static int tileCount;
  private static boolean musicFlag;
  private static boolean soundFlag;
  private static DataInputStream saveInput;
  private static ByteArrayInputStream saveBytes;
  private static boolean saveLoaded;

  private static String getCivName(int civIndex) {
    return TextTable.get("civ" + civIndex);
  }

  private static String getEndingText(int endingIndex) {
    return TextTable.get("en" + endingIndex);
  }

  private static String describeEventI(int id) {
    // All text builders share textBuffer, so only the returned String survives the next call.
    textBuffer.setLength(0);
    textBuffer.append(TextTable.get("eI" + id + "a"));
    // Only ids 0 and 5 insert the civilization name. After it, id 5 adds a space before the b text
    // and id 0 joins the b text directly.
    if (id == 0 || id == 5) {
      textBuffer.append(" ");
      textBuffer.append(getCivName(currentCiv));
      if (id != 0) {
        textBuffer.append(" ");
      }
      textBuffer.append(TextTable.get("eI" + id + "b"));
    }
    return textBuffer.toString();
  }

  private static String describeEventL(int id) {
    textBuffer.setLength(0);
    textBuffer.append(TextTable.get("eL" + id + "a"));
    if (id == 2 || id == 3 || id == 5) {
      textBuffer.append(" ");
      textBuffer.append(getCivName(currentCiv));
      if (id == 2) {
        textBuffer.append(" ");
      }
      textBuffer.append(TextTable.get("eL" + id + "b"));
    }
    return textBuffer.toString();
  }

  private static String describeEventW(int id) {
    textBuffer.setLength(0);
    // Id 2 has no a text and starts with the name. Id 5 puts a space before the name but none
    // after it.
    if (id != 2) {
      textBuffer.append(TextTable.get("eW" + id + "a"));
    }
    if (id == 2 || id == 5) {
      if (id != 2) {
        textBuffer.append(" ");
      }
      textBuffer.append(getCivName(currentCiv));
      if (id != 5) {
        textBuffer.append(" ");
      }
      textBuffer.append(TextTable.get("eW" + id + "b"));
    }
    return textBuffer.toString();
  }

  private static String describeGainI() {
    textBuffer.setLength(0);
    textBuffer.append(TextTable.get("gIa"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(" ");
    textBuffer.append(TextTable.get("gIb"));
    return textBuffer.toString();
  }

  private static String describeGainL() {
    textBuffer.setLength(0);
    textBuffer.append(TextTable.get("gLa"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(TextTable.get("gLb"));
    return textBuffer.toString();
  }

  private static String describeGainW() {
    textBuffer.setLength(0);
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(" ");
    textBuffer.append(TextTable.get("gWb"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(" ");
    textBuffer.append(TextTable.get("gWc"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(TextTable.get("gWd"));
    return textBuffer.toString();
  }

  private static void setCityIndex(int index) {
    targetSlot = index;
    openMenu(9, -1, true);
  }

  private static final String getTutorialText(int id) {
    textBuffer.setLength(0);
    switch (id) {
      case 2:
        textBuffer.append(TextTable.get("tut0"));
        break;
      case 4:
        textBuffer.append(TextTable.get("tut1a"));
        if (musicOn) {
          textBuffer.append(" " + TextTable.get("tut1b"));
        }
        break;
      case 8:
        textBuffer.append(TextTable.get("tut2"));
        break;
      // Ids other than 2, 4 and 8 yield an empty string.
      default:
        break;
    }
    return textBuffer.toString();
  }

  private static void showDialog(int action, boolean animate) {
    actionType = action;
    confirmed = true;
    openMenu(10, -1, animate);
  }

  private static String getSacrificeText(int id) {
    textBuffer.setLength(0);
    switch (id) {
      case 0:
        int total = queuedCount + enemiesLeft;
        int multiplier = levelData[levelIndex][10];
        textBuffer.append(TextTable.get("sacr0") + " ");
        textBuffer.append(multiplier);
        // The multiplier picks between the two sacr1 texts, one for a value above 1 and one for
        // any other.
        if (multiplier > 1) {
          textBuffer.append(" " + TextTable.get("sacr1a"));
        } else {
          textBuffer.append(" " + TextTable.get("sacr1b"));
        }
        textBuffer.append(" " + TextTable.get("sacr2"));
        int product;
        // With multiplier 2 and 7 enemies pending the cost is 14; against 10 action points this
        // shows the sacr3 text instead of the number.
        if ((product = multiplier * total) >= actionPoints) {
          textBuffer.append(" " + TextTable.get("sacr3"));
        } else {
          textBuffer.append(" " + product);
        }
        textBuffer.append(
            " " + TextTable.get("sacr4") + " " + actionPoints + " " + TextTable.get("sacr5"));
        break;
      default:
        break;
    }
    return textBuffer.toString();
  }

  private static String getResultText() {
    textBuffer.setLength(0);
    // Three outcomes: points left with a bonus, points left without one, or no points left.
    if (actionPoints > 0) {
      if (bonusPoints > 0) {
        textBuffer.append(TextTable.get("end0a") + " " + bonusPoints + " " + TextTable.get("end0b"));
      } else {
        textBuffer.append(TextTable.get("end1"));
      }
    } else {
      textBuffer.append(TextTable.get("end2"));
    }
    return textBuffer.toString();
  }

  private static void setBarWidths(int normalWidth, int selectedWidth) {
    barWidths[0] = normalWidth;
    barWidths[1] = selectedWidth;
  }

  private static void drawBar(Graphics graphics, int scheme, int x, int y, int height, boolean selected) {
    // barWidths[0] is the normal width and barWidths[1] the selected one; the height comes from
    // the caller.
    int index = selected ? 1 : 0;
    int width = barWidths[index];
    Painter.setColor(graphics, colorSchemes[scheme][1]);
    Painter.fillRect(graphics, x, y, width, height);
  }

  // Fills the flash colours from dark to bright red
  private static void initColorRamp() {
    int red = 150;
    int green = 16;
    // Index 5 is the brightest, (150, 16, 0), and each lower index loses 25 red and 2 green, down
    // to (25, 6, 0) at index 0. colorRamp needs at least 6 entries.
    for (int step = 5; step >= 0; step--) {
      colorRamp[step] = red << 16 | green << 8 | 0;
      red -= 25;
      green -= 2;
    }
  }

  // Draws the parts of the top bar flagged in dirtyMask (-1 redraws everything)
  private static void drawHud(Graphics graphics) {
    Painter.setColor(graphics, 0);
    // The header is split into four columns, each 2 * columnWidth wide, with centres at
    // columnWidth, 3, 5 and 7 times columnWidth; a 240-pixel header gives 30, 90, 150 and 210.
    int columnWidth = hudWidth / 8;
    int bottom = 0 + hudHeight;
    // Bits: 1 bottom bar and borders, 2 fill bar, 4 points, 8 units, 0x10 resources. -1 sets every
    // bit and also repaints the black background, the icons and the separators.
    if (dirtyMask == -1) {
      setClip(graphics, 0, 0, hudWidth, hudHeight);
      Painter.fillRect(graphics, 0, 0, screenWidth, hudHeight);
      int iconX = columnWidth - (hudIcons.width >> 1);
      hudIcons.setFrame(0);
      hudIcons.setPosition(iconX, 0);
      hudIcons.paint(graphics);
      int secondIconX = iconX + (columnWidth << 1);
      hudIcons.setFrame(1);
      hudIcons.setPosition(secondIconX, 0);
      hudIcons.paint(graphics);
      int thirdIconX = secondIconX + (columnWidth << 1);
      hudIcons.setFrame(3);
      hudIcons.setPosition(thirdIconX, 0);
      hudIcons.paint(graphics);
    }
    int valueY = hudIcons.height + 2;
    if ((dirtyMask & 2) != 0) {
      int barX = columnWidth - (hudBar.width >> 1);
      hudBar.setFrame(0);
      hudBar.setPosition(barX, valueY);
      if (dirtyMask == -1) {
        Painter.setColor(graphics, 0);
        Painter.fillRect(graphics, barX, valueY, hudBar.width, hudBar.height);
      }
      hudBar.paint(graphics);
      if (barFill > 0) {
        // Only the first barFill + 1 pixels of the filled frame show over the empty one.
        setClip(graphics, barX, valueY, barFill + 1, hudBar.height);
        hudBar.setFrame(1);
        hudBar.paint(graphics);
        setClip(graphics, 0, 0, screenWidth, screenHeight);
      }
    }
    setFont(fontBody);
    int unitX = columnWidth + (columnWidth << 1);
    if ((dirtyMask & 8) != 0) {
      // On a partial redraw the old number is blanked first, 2 pixels inside each column edge so
      // the separators stay.
      if (dirtyMask != -1) {
        Painter.setColor(graphics, 0);
        Painter.fillRect(graphics, unitX - columnWidth + 2, valueY, (columnWidth << 1) - 4, lineHeight);
      }
      textBuffer.setLength(0);
      textBuffer.append(unitCount);
      Painter.drawString(graphics, textBuffer.toString(),
          unitX - (Painter.stringWidth(null, textBuffer.toString()) >> 1), valueY, 0);
    }
    int resourceX = unitX + (columnWidth << 1);
    if ((dirtyMask & 0x10) != 0) {
      if (dirtyMask != -1) {
        Painter.setColor(graphics, 0);
        Painter.fillRect(graphics, resourceX - columnWidth + 2, valueY, (columnWidth << 1) - 4, lineHeight);
      }
      textBuffer.setLength(0);
      textBuffer.append(resourceCount);
      Painter.drawString(graphics, textBuffer.toString(),
          resourceX - (Painter.stringWidth(null, textBuffer.toString()) >> 1), valueY, 0);
    }
    int pointsX = resourceX + (columnWidth << 1);
    // While a flash is running the points column is redrawn every call, and each call steps one
    // entry down the ramp until flashIndex reaches -1.
    if (flashIndex >= 0) {
      dirtyMask |= 4;
    }
    if ((dirtyMask & 4) != 0) {
      if (flashIndex >= 0) {
        Painter.setColor(graphics, colorRamp[flashIndex]);
        Painter.fillRect(graphics, hudWidth - (columnWidth << 1) + 2, 0, columnWidth << 1, hudHeight - 2);
        flashIndex--;
      }
      hudIcons.setFrame(4);
      hudIcons.setPosition(hudWidth - columnWidth - (hudIcons.width >> 1), 0);
      hudIcons.paint(graphics);
      textBuffer.setLength(0);
      textBuffer.append(actionPoints);
      Painter.drawString(graphics, textBuffer.toString(),
          pointsX - (Painter.stringWidth(null, textBuffer.toString()) >> 1), valueY, 0);
    }
    // Keeps the separators inside the header.
    setClip(graphics, 0, 0, hudWidth, hudHeight);
    if (dirtyMask == -1) {
      Painter.setColor(graphics, 10921638);
      int lineX = columnWidth << 1;
      for (int column = 0; column < 3; column++) {
        Painter.drawLine(graphics, lineX, 0, lineX, bottom);
        lineX += columnWidth << 1;
      }
    }
    setClip(graphics, 0, 0, screenWidth, screenHeight);
    // Two-pixel border lines run just above the play area (hudHeight - 1 and - 2) and along the
    // top of the bottom bar.
    if ((dirtyMask & 1) != 0) {
      int barTop = screenHeight - bottomBarHeight;
      Painter.setColor(graphics, 0);
      Painter.fillRect(graphics, 0, barTop, screenWidth, bottomBarHeight);
      int top = hudHeight;
      Painter.setColor(graphics, 16751701);
      Painter.fillRect(graphics, 0, top - 1, screenWidth, 1);
      Painter.fillRect(graphics, 0, barTop, screenWidth, 1);
      Painter.setColor(graphics, 14380329);
      Painter.fillRect(graphics, 0, top - 2, screenWidth, 1);
      Painter.fillRect(graphics, 0, barTop + 1, screenWidth, 1);
    }
  }

  // Reads the unit, level and tuning tables from /params.bin
  private static void loadParams() {
    try {
      InputStream resourceAsStream = GameCore.instance.getClass().getResourceAsStream("/params.bin");
      DataInputStream stream;
      short unitRows;
      // The file is a run of big-endian signed 16-bit values in this order: unit table (count,
      // then 9 per row), level table (count, then 12 per row), level table with its own row and
      // column counts, point pairs, row map, extra values, then the tuning list.
      unitData = new int[unitRows = (stream = new DataInputStream(resourceAsStream)).readShort()][9];
      for (int row = 0; row < unitRows; row++) {
        for (int col = 0; col < 9; col++) {
          unitData[row][col] = stream.readShort();
        }
      }
      short levelRows;
      levelData = new int[levelRows = stream.readShort()][12];
      for (int row = 0; row < levelRows; row++) {
        for (int col = 0; col < 12; col++) {
          levelData[row][col] = stream.readShort();
        }
      }
      short tableRows = stream.readShort();
      short tableCols = stream.readShort();
      levelTable = new int[tableRows][tableCols];
      for (int row = 0; row < tableRows; row++) {
        for (int col = 0; col < tableCols; col++) {
          levelTable[row][col] = stream.readShort();
        }
      }
      short pairCount;
      pointPairs = new int[pairCount = stream.readShort()][2];
      for (int row = 0; row < pairCount; row++) {
        pointPairs[row][0] = stream.readShort();
        pointPairs[row][1] = stream.readShort();
      }
      short rowMapSize;
      rowMap = new int[rowMapSize = stream.readShort()];
      for (int index = 0; index < rowMapSize; index++) {
        rowMap[index] = stream.readShort();
      }
      short extraSize;
      extraValues = new int[extraSize = stream.readShort()];
      for (int index = 0; index < extraSize; index++) {
        extraValues[index] = stream.readShort();
      }
      short paramCount;
      gameParams = new int[paramCount = stream.readShort()];
      for (int index = 0; index < paramCount; index++) {
        gameParams[index] = stream.readShort();
      }
      // The tuning list must hold at least 32 values: 0-1 speed, 2-5 bonuses, 6-7 delay, 8-9
      // range, 10-12 tiers, 13-14 spawn, 15-23 node directions and costs, 24 swing, 25-26 spawn
      // weights, 27 alpha, 28 start value, 29 ant limit, 30 enemy capacity, 31 granary count.
      bonusValues = new int[4];
      for (int index = 0; index < 4; index++) {
        bonusValues[index] = gameParams[2 + index];
      }
      nodeDirX = new int[3];
      nodeDirY = new int[3];
      nodeCost = new int[3];
      for (int index = 0; index < 3; index++) {
        nodeDirX[index] = gameParams[15 + index];
        nodeDirY[index] = gameParams[18 + index];
        nodeCost[index] = gameParams[21 + index];
      }
      // The third y direction is always -1, whatever the file holds.
      nodeDirY[2] = -1;
      nodeSwing = new int[] {gameParams[24]};
      spawnWeights = new int[2];
      spawnWeights[0] = gameParams[25];
      spawnWeights[1] = gameParams[26];
      alphaLevels = new int[] {128, 0};
      alphaLevels[1] = gameParams[27];
      speedMax = gameParams[1];
      speedMin = gameParams[0];
      delayMax = gameParams[7];
      delayMin = gameParams[6];
      rangeMax = gameParams[9];
      rangeMin = gameParams[8];
      tierValues = new int[3];
      for (int index = 0; index < 3; index++) {
        tierValues[index] = gameParams[10 + index];
      }
      spawnMax = gameParams[14];
      spawnMin = gameParams[13];
      startValue = gameParams[28];
      antLimit = gameParams[29];
      enemyCapacity = gameParams[30];
      enemyX = new int[enemyCapacity];
      enemyY = new int[enemyCapacity];
      enemyDX = new int[enemyCapacity];
      enemyDY = new int[enemyCapacity];
      enemyType = new int[enemyCapacity];
      enemyState = new int[enemyCapacity];
      enemyTimer = new int[enemyCapacity];
      enemyHealth = new int[enemyCapacity];
      enemyTarget = new int[enemyCapacity];
      enemyFrame = new int[enemyCapacity];
      enemyPath = new int[enemyCapacity][200];
      enemySpeed = new int[enemyCapacity];
      enemyStep = new int[enemyCapacity];
      granaryCount = gameParams[31];
      granaryX = new int[granaryCount];
      granaryY = new int[granaryCount];
      granaryStock = new int[granaryCount];
      granaryLevel = new int[granaryCount];
      granaryTimer = new int[granaryCount];
      granaryState = new int[granaryCount];
      granaryOwner = new int[granaryCount];
      granaryFrame = new int[granaryCount];
      // With 6 granaries and 20 enemies: ants at 6-45, enemies at 46-65, the four special nodes at
      // 66-69, 70 nodes in all.
      nodeCount = granaryCount + 40 + enemyCapacity + 4;
      antNodeBase = granaryCount;
      enemyNodeBase = antNodeBase + 40;
      enemyNodeEnd = enemyNodeBase + enemyCapacity;
      specialNodeBase = enemyNodeEnd;
      leftNode = specialNodeBase;
      rightNode = specialNodeBase + 1;
      centerNode = specialNodeBase + 2;
      altNode = specialNodeBase + 3;
      activeSlots = new int[nodeCount];
      slotToNode = new int[nodeCount];
      nodeIndex = new int[nodeCount];
      return;
    } catch (Exception e1) {
      return;
    }
  }

  private static void prepareMenu() {
    requestTasks(963162277377L, true, true, false);
    sendCommand(76);
  }

  private static String getCivDescription(int civIndex) {
    return TextTable.get("civd" + civIndex);
  }

  // Lays out the civilization dialog: icon rows on top, the description text below
  private static void layoutCivDialog(int civIndex) {
    int rows = 5;
    int textLines;
    // Starts at 4 icon rows and drops one row per pass until at least 2 text lines fit below them;
    // below 4 rows the buttons take space as well.
    do {
      rows--;
      // Rows are separated by 2-pixel gaps: 20-pixel cells in 4 rows give 20 * 4 + 2 * 3 = 86.
      contentHeight = cellImage.getHeight() * rows + 2 * (rows - 1);
      if (rows < 4) {
        // The shift binds after the addition, so this adds (buttonSprite.height + 2) * 2 for the
        // button row; a 10-pixel button adds 24.
        contentHeight += buttonSprite.height + 2 << 1;
      }
      textHeight = dialogHeight - (contentHeight + headerHeight + frameSprite.height + 3 + 3);
      textLines = textHeight / lineHeight;
      textHeight += 6;
    } while (textLines < 2);
    if (textLines > 7) {
      textLines = 7;
    }
    reserveSpace(contentHeight + headerHeight + frameSprite.height + 3 + 3 + textLines * lineHeight);
    textHeight = textLines * lineHeight + 3 + 3;
    contentTop = dialogY + headerHeight + (frameSprite.height >> 1);
    setFont(fontBody);
    messageBox.clear();
    messageBox.setText(getCivDescription(civIndex));
    setTextBounds(0, 0, dialogWidth, 10);
    int boxHeight = messageBox.lineCount * lineHeight + 3 + 3;
    textTop = contentTop + contentHeight + (frameSprite.height >> 1);
    if (messageBox.lineCount > textLines) {
      scrollEnabled = true;
      scrollDelay = 10;
      // Integer division leaves a delay of 3.
      scrollDelay /= 3;
      // The text can scroll from one window height below the top edge until its last line has gone
      // out above the top.
      scrollMin = -messageBox.lineCount * lineHeight;
      scrollMax = lineHeight * textLines;
      scrollPos = 0;
      int visibleHeight = textLines * lineHeight + 3 + 3;
      // By precedence this is (textHeight - visibleHeight) >> 1, which centres the scrolling
      // window in the space left over.
      textTop += textHeight - visibleHeight >> 1;
      textHeight = visibleHeight;
      boxHeight = messageBox.lineCount * lineHeight + 3 + 3;
    } else {
      textTop += textHeight - boxHeight >> 1;
      scrollEnabled = false;
    }
    setTextBounds(dialogX, textTop, dialogWidth, boxHeight);
    tileCount = 0;
    int tileX = dialogX;
    int right = dialogX + dialogWidth;
    // Counts frame tiles needed to cover the dialog width, rounding up: 200 pixels of 16-pixel
    // tiles gives 13. A frame width of 0 would never end the loop.
    for (; tileX < right; tileX += frameSprite.width) {
      tileCount++;
    }
  }

  private static void pauseGame() {
    // A second pause while already paused keeps the first backup, so the pause menu state never
    // overwrites what resumeGame restores.
    if (!paused) {
      paused = true;
      backupState = currentState;
      backupParam = currentParam;
      backupFlag = currentFlag;
      openPauseMenu();
    }
  }

  private static void resumeGame() {
    paused = false;
    dialShown = false;
    currentState = backupState;
    currentParam = backupParam;
    currentFlag = backupFlag;
    // Music chooses the sound state; the sound timer restarts if either music or sound is on.
    if (musicFlag) {
      GameCore.soundState = 1;
    } else {
      GameCore.soundState = 0;
    }
    if (musicFlag || soundFlag) {
      GameCore.soundTimer = 0;
    }
  }

  private static void openPauseMenu() {
    openMenu(12, -1, true);
  }

  private static void startLevel(int level) {
    levelIndex = level;
    firstWaveDone = false;
    // Level columns used here and elsewhere: 1 enemy total, 2 wave size, 3 row map index for the
    // wave delay, 4 ant speed, 7 level speed, 10 sacrifice multiplier.
    enemiesLeft = levelData[levelIndex][1];
    queuedCount = 0;
    waveSize = levelData[levelIndex][2];
    waveCounter = 0;
    waveDelay = rowMap[levelData[levelIndex][3]];
    cityName = getLevelName(levelIndex);
    // The level 0 guard keeps levelAges from being read at index -1; tasks are swapped only when
    // the age changes between consecutive levels.
    if (levelIndex > 0 && levelAges[levelIndex - 1] != levelAges[levelIndex]) {
      clearTasks(8589934592L);
      requestTasks(8070450807125704342L, true, true, false);
    }
    levelSpeed = levelData[levelIndex][7];
  }

  private static void resetLevel() {
    flashIndex = -1;
    // Each occupied slot is unlinked in both directions and its node leaves the active list, so
    // activeCount drops once per ant freed.
    for (int slot = 0; slot < 40; slot++) {
      int ant;
      if ((ant = slotAnts[slot]) >= 0) {
        antSlots[ant] = -1;
        slotAnts[slot] = -1;
        activeSlots[nodeIndex[antNodeBase + ant]] = -1;
        activeCount--;
      }
    }
    resetUnits();
    bonusPoints = 0;
    // 655360 is 10 << 16, so both operands carry the same 16-bit shift.
    antStep = fixedDiv(655360, levelData[levelIndex][4] << 16);
    // By precedence this is ((width - 12) >> 1) - (width >> 1); a 20-pixel sprite gives 4 - 10 =
    // -6.
    antOffsetX = (antSprite.width - 12 >> 1) - (antSprite.width >> 1);
    antOffsetY = -antSprite.height - 3 - 1;
    // Integer arithmetic: a level value of 5 gives a speed of 1.
    antSpeed = levelData[levelIndex][4] * 3 / 10;
    setSelection(0, -1);
    setPhase(1, 0);
  }

  private static void finishGame() {
    resultTimer = 51;
    // With resourceCount at 1 or -1 sound 92 always plays; otherwise it has a 1 in |resourceCount|
    // chance.
    if (GameCore.random.nextInt(Math.abs(resourceCount)) == 0) {
      GameCore.prepareSound(false, 0, 92, GameCore.soundLevel);
    } else {
      GameCore.prepareSound(false, 0, 93, GameCore.soundLevel);
    }
    GameCore.startSound();
    if (!musicFlag) {
      GameCore.soundState = 0;
    }
    requestTasks(413406463489L, false, false, false);
  }

  private static void setTickRate(int mode) {
    // Mode 1 and above only slows the tick; tickMode and the timer are left as they are.
    if (mode >= 1) {
      tickDelay = 100;
      return;
    }
    tickDelay = 1;
    tickMode = 1;
    resetTimer();
  }

  // Opens the saved game record and keeps its stream for the later reads
  private static void loadSavedGame() {
    byte[] data;
    if ((data = Painter.loadRecord("SvG")) == null) {
      return;
    }
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    DataInputStream input = new DataInputStream(stream);
    try {
      // The record starts with two ints, era then ant index. saveLoaded is set only once both are
      // read, and the stream stays open for later reads.
      currentEra = input.readInt();
      antIndex = input.readInt();
      saveLoaded = true;
      saveInput = input;
      saveBytes = stream;
    } catch (Exception e1) {}
    // A failed read closes both streams; a missing record returns before anything is touched.
    if (!saveLoaded) {
      try {
        input.close();
      } catch (Exception e1) {}
      try {
        stream.close();
        return;
      } catch (Exception e1) {
        return;
      }
    }
  }
}
