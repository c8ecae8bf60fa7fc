import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    private static GameState battle;
    private static StringBuffer textBuffer;
    private static int fontTitle = -1;
    public static int count;
    private static int fontBody = -1;
    public static int lineHeight;
    private static int[] valueTable = new int[200];
    private static int[] indexTable = new int[200];
    private static int currentEra;
    private static final int[] ageIndexMap;
    private static Sprite arrowSprite;
    private static Cursor menu;
    private static int dialogY;
    private static int dialogWidth;
    private static int footerY;
    private static int viewHeight;
    private static final int[][][] cells;
    private static final int GRID_WIDTH_DEFAULT;
    private static final int[][] neighbors;
    private static int selectedRow;
    private static int selectedCol;
    private static int currentIndex;
    private static int itemStep;
    private static int areaHeight;
    private static int targetIndex;
    private static int areaY;
    private static int bonusCount;
    private static Image cellImage;
    private static Sprite[] borderSprites;
    private static Image markImage;
    private static Image flagImage;
    private static Sprite iconSprite;
    private static int rowGap;
    private static int visibleCount;
    private static int firstVisible;
    private static boolean scrollable;
    private static Sprite counterSprite;
    private static Sprite scrollArrowSprite;
    private static long lastTick;

    /**
     * Draws one column of cells for the given era, with connectors to the
     * neighbouring eras when requested.
     */
    private static void drawBoardRow(Graphics g, int rowX, int rowY, int era, boolean compact)
    {
        // Callers pass selectedRow - 1 while sliding, which is -1 from the first era; nothing is
        // drawn then.
        if (era < 0)
        {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int segCount = Math.min(cells[era].length, visibleCount);
        int boxH = segCount * cellImage.getHeight() + (segCount - 1) * rowGap;
        // Subtraction binds tighter than >>, so this is (areaHeight - boxH) / 2, which centres the
        // visible cells. For example, 3 cells of 20 px with rowGap 4 give boxH 68, and in an
        // areaHeight of 100 the column starts 16 px down.
        int drawY = rowY + (areaHeight - boxH >> 1);
        int drawX = rowX + 2 + borderSprites[0].width + borderSprites[1].width;
        int colHeight = cellImage.getHeight() - 2;
        for (int ci = firstVisible; ci < firstVisible + segCount; ci++)
        {
            boolean highlighted = false;
            int segX = drawX + 4;
            // The low two bits give the base frame and the remaining bits the advanced one. Equal
            // values mean one full-height tile; otherwise base fills the top half and advanced the
            // bottom half.
            int base = cells[era][ci][3] & 3;
            int advanced = cells[era][ci][3] >> 2;
            int segBase = base;
            int segAdv = advanced;
            int textY;
            if (getTechStatus(era, ci) == 0)
            {
                flushScreen(fontBody);
                textY = cellImage.getHeight() - lineHeight >> 1;
                if (base == advanced)
                {
                    // While status is 0, frame 4 replaces the stored frames. For split cells, each
                    // half switches only when the cell it links to in the previous era also has
                    // status 0.
                    segBase = segAdv = 4;
                }
                else
                {
                    if (getTechStatus(era - 1, neighbors[cells[era][ci][1]][1]) == 0)
                    {
                        segBase = 4;
                    }
                    if (getTechStatus(era - 1, neighbors[cells[era][ci][2]][1]) == 0)
                    {
                        segAdv = 4;
                    }
                }
            }
            else
            {
                flushScreen(fontTitle);
                textY = cellImage.getHeight() - count >> 1;
            }
            String txt = techName(cells[era][ci][0]);
            int txtW = Painter.stringWidth(null, txt);
            int drawTy = drawY + textY;
            int drawTx = drawX + cellImage.getWidth() - 4 - 4 - txtW - 3;
            // The selected cell is drawn at full width without the inward pinch. Its text
            // therefore moves 6 px right and 1 px up, and its tiles keep a 4 px inset instead of
            // 8.
            if (ci == selectedCol && era == selectedRow)
            {
                highlighted = true;
                drawTy--;
                drawTx += 6;
            }
            else
            {
                segX += 4;
            }
            if (base == advanced)
            {
                drawTile(g, segBase, segX, drawY + 1, colHeight, highlighted);
                drawTile(g, segBase, drawX + (cellImage.getWidth() >> 1), drawY + 1, colHeight, highlighted);
            }
            else
            {
                drawTile(g, segBase, segX, drawY + 1, colHeight >> 1, highlighted);
                drawTile(g, segBase, drawX + (cellImage.getWidth() >> 1), drawY + 1, colHeight >> 1, highlighted);
                drawTile(g, segAdv, segX, drawY + 1 + (colHeight >> 1), colHeight >> 1, highlighted);
                drawTile(g, segAdv, drawX + (cellImage.getWidth() >> 1), drawY + 1 + (colHeight >> 1),
                        colHeight >> 1, highlighted);
            }
            Painter.drawString(g, txt, drawTx, drawTy, 0);
            if (highlighted)
            {
                Painter.drawImage(g, cellImage, drawX, drawY, 0);
            }
            if (compact && era > 0)
            {
                if (base == advanced)
                {
                    borderSprites[1].setPosition(drawX - borderSprites[1].width - 1, drawY
                            + (cellImage.getHeight() - borderSprites[1].height >> 1));
                    borderSprites[1].setFrame(segBase);
                    borderSprites[1].paint(g);
                    // Two adjacent cells that share the same first link and have no second link
                    // (-1) are joined. The upper cell draws a connector centred on the gap between
                    // them, and the lower one draws only the lower cap (segBase + 5). The check
                    // uses the full era length, so the partner may lie outside the visible window.
                    if (ci < cells[era].length - 1 && cells[era][ci][1] == cells[era][ci + 1][1]
                            && cells[era][ci][2] == -1 && cells[era][ci + 1][2] == -1)
                    {
                        if (segBase != 4)
                        {
                            // The joint takes the base frame of the linked cell, found through
                            // neighbors as an [era, index] pair, unless this cell already shows
                            // frame 4.
                            segAdv = cells[neighbors[cells[era][ci][1]][0]][neighbors[cells[era][ci][1]][1]][3] & 3;
                        }
                        borderSprites[0].setPosition(drawX - borderSprites[0].width - borderSprites[1].width - 1, drawY
                                + ((cellImage.getHeight() << 1) + rowGap - borderSprites[0].height >> 1));
                        borderSprites[0].setFrame(segAdv);
                        borderSprites[0].paint(g);
                        borderSprites[2].setPosition(drawX - borderSprites[1].width - 1 - borderSprites[2].width, drawY
                                + (cellImage.getHeight() - borderSprites[1].height >> 1) + 2);
                        borderSprites[2].setFrame(segBase);
                        borderSprites[2].paint(g);
                    }
                    else if (ci > 0 && cells[era][ci][1] == cells[era][ci - 1][1]
                            && cells[era][ci][2] == -1 && cells[era][ci - 1][2] == -1)
                    {
                        borderSprites[2].setPosition(drawX - borderSprites[1].width - 1 - borderSprites[2].width, drawY
                                + (cellImage.getHeight() + borderSprites[1].height >> 1) - 2 - borderSprites[2].frameHeight);
                        borderSprites[2].setFrame(segBase + 5);
                        borderSprites[2].paint(g);
                    }
                    else
                    {
                        borderSprites[0].setPosition(drawX - borderSprites[0].width - borderSprites[1].width - 1, drawY
                                + (cellImage.getHeight() - borderSprites[0].height >> 1));
                        borderSprites[0].setFrame(segBase);
                        borderSprites[0].paint(g);
                    }
                }
                else
                {
                    // Split cells draw the back connector twice: clipped to the upper half in the
                    // base frame, then to the lower half in the advanced frame. The saved clip is
                    // restored in between so the second clip starts from the caller's area.
                    clipRect(g, clipX, drawY + (cellImage.getHeight() >> 1) - borderSprites[1].height + 2, clipW, borderSprites[1].height - 2);
                    borderSprites[1].setPosition(drawX - borderSprites[1].width - 1, drawY
                            + (cellImage.getHeight() >> 1) - borderSprites[1].height + 2);
                    borderSprites[1].setFrame(segBase);
                    borderSprites[1].paint(g);
                    borderSprites[0].setPosition(drawX - borderSprites[0].width - borderSprites[1].width - 1, drawY
                            + (cellImage.getHeight() >> 1) - borderSprites[0].height);
                    borderSprites[0].setFrame(segBase);
                    borderSprites[0].paint(g);
                    setClip(g, clipX, clipY, clipW, clipH);
                    clipRect(g, clipX, drawY + (cellImage.getHeight() >> 1), clipW, borderSprites[1].height);
                    borderSprites[1].setPosition(drawX - borderSprites[1].width - 1, drawY
                            + (cellImage.getHeight() >> 1) - 2);
                    borderSprites[1].setFrame(segAdv);
                    borderSprites[1].paint(g);
                    borderSprites[0].setPosition(drawX - borderSprites[0].width - borderSprites[1].width - 1, drawY
                            + (cellImage.getHeight() >> 1));
                    borderSprites[0].setFrame(segAdv);
                    borderSprites[0].paint(g);
                    setClip(g, clipX, clipY, clipW, clipH);
                }
            }
            // connector towards the next era
            if (compact && era != 5)
            {
                // The forward connector keeps its frame only for eras before currentEra whose cell
                // has status 2; otherwise it uses frame 4.
                if (era >= currentEra || getTechStatus(era, ci) != 2)
                {
                    segBase = 4;
                }
                borderSprites[0].setPosition(drawX + cellImage.getWidth() + 1, drawY + (cellImage.getHeight() - borderSprites[0].height >> 1));
                borderSprites[0].setFrame(segBase);
                borderSprites[0].paint(g);
                borderSprites[1].setPosition(drawX + cellImage.getWidth() + 1 + borderSprites[0].width, drawY
                        + (cellImage.getHeight() - borderSprites[1].height >> 1));
                borderSprites[1].setFrame(segBase);
                borderSprites[1].paint(g);
            }
            drawY += cellImage.getHeight() + rowGap;
        }
        // The previous loop advanced drawY, so each pass restarts at the top of the column.
        drawY = rowY + (areaHeight - boxH >> 1);
        // This pass is clipped to the left half of the cell image. A status 2 cell gets its icon;
        // any other cell gets the mark, plus the flag when its status is 0.
        clipRect(g, drawX, drawY, cellImage.getWidth() >> 1, boxH);
        for (int ci = firstVisible; ci < firstVisible + segCount; ci++)
        {
            if (ci == selectedCol && era == selectedRow)
            {
                if (getTechStatus(era, ci) != 2)
                {
                    Painter.drawImage(g, markImage, drawX, drawY, 0);
                    if (getTechStatus(era, ci) == 0)
                    {
                        Painter.drawImage(g, flagImage, drawX + 4, drawY + (markImage.getHeight() - flagImage.getHeight() >> 1), 0);
                    }
                }
                else
                {
                    iconSprite.setFrame(cells[era][ci][0]);
                    iconSprite.setPosition(drawX + 4 + 5, drawY + (markImage.getHeight() - iconSprite.height >> 1));
                    iconSprite.paint(g);
                }
            }
            else
            {
                Painter.drawImage(g, cellImage, drawX + 4, drawY, 0);
                if (getTechStatus(era, ci) != 2)
                {
                    Painter.drawImage(g, markImage, drawX + 4, drawY, 0);
                    if (getTechStatus(era, ci) == 0)
                    {
                        Painter.drawImage(g, flagImage, drawX + 4 + 4, drawY + (markImage.getHeight() - flagImage.getHeight() >> 1), 0);
                    }
                }
                else
                {
                    iconSprite.setFrame(cells[era][ci][0]);
                    iconSprite.setPosition(drawX + 4 + 4 + 5, drawY + (markImage.getHeight() - iconSprite.height >> 1));
                    iconSprite.paint(g);
                }
            }
            drawY += cellImage.getHeight() + rowGap;
        }
        drawY = rowY + (areaHeight - boxH >> 1);
        setClip(g, clipX, clipY, clipW, clipH);
        // Unselected cells are drawn as two clipped halves shifted 4 px inward: the left half is
        // drawn at +4 and the right half at -4, so the 8 middle columns are dropped. With a 60 px
        // image, an unselected cell spans drawX+4 to drawX+56, while the selected cell is drawn
        // whole in the first pass.
        clipRect(g, drawX + (cellImage.getWidth() >> 1), drawY, cellImage.getWidth() >> 1, boxH);
        for (int ci = firstVisible; ci < firstVisible + segCount; ci++)
        {
            if (ci != selectedCol || era != selectedRow)
            {
                Painter.drawImage(g, cellImage, drawX - 4, drawY, 0);
            }
            drawY += cellImage.getHeight() + rowGap;
        }
        setClip(g, clipX, clipY, clipW, clipH);
    }

    private static void drawSelectorPanel(Graphics g)
    {
        flushScreen(fontTitle);
        boolean compact = visibleCount >= GRID_WIDTH_DEFAULT;
        // While currentIndex differs from targetIndex the board is sliding. The neighbouring era
        // is drawn one itemStep away, the previous era on the left when currentIndex is greater
        // and the next era on the right otherwise, then the selected era at currentIndex.
        if (currentIndex != targetIndex)
        {
            if (currentIndex > targetIndex)
            {
                drawBoardRow(g, currentIndex - itemStep, areaY, selectedRow - 1, compact);
            }
            else
            {
                drawBoardRow(g, currentIndex + itemStep, areaY, selectedRow + 1, compact);
            }
            drawBoardRow(g, currentIndex, areaY, selectedRow, compact);
        }
        else
        {
            // Once settled, the row is always drawn with connectors; scroll arrows appear only
            // when not compact.
            drawBoardRow(g, currentIndex, areaY, selectedRow, true);
            if (!compact)
            {
                if (firstVisible > 0)
                {
                    scrollArrowSprite.setFrame(0);
                    scrollArrowSprite.setPosition(currentIndex + (itemStep - scrollArrowSprite.width >> 1), areaY);
                    scrollArrowSprite.paint(g);
                }
                // The down arrow shows only while cells remain below the visible window of the
                // selected era.
                if (firstVisible + visibleCount < cells[selectedRow].length)
                {
                    scrollArrowSprite.setFrame(1);
                    scrollArrowSprite.setPosition(currentIndex + (itemStep - scrollArrowSprite.width >> 1), areaY + areaHeight - 2);
                    scrollArrowSprite.paint(g);
                }
            }
        }
        // The counter is centred on targetIndex rather than currentIndex, so it stays still during
        // a slide. The bonus count sits to its right, vertically centred against the sprite.
        int markX = targetIndex + (itemStep - counterSprite.width >> 1);
        int markY = areaY + areaHeight + (arrowSprite.height >> 2);
        counterSprite.setFrame(2);
        counterSprite.setPosition(markX, markY);
        counterSprite.paint(g);
        markX += counterSprite.width;
        markY += counterSprite.height - lineHeight >> 1;
        flushScreen(fontBody);
        Painter.drawString(g, "" + bonusCount, markX, markY, 0);
        markY = areaY + areaHeight + counterSprite.height;
        markX = dialogY;
        int endX = dialogY + dialogWidth;
        arrowSprite.setFrame(4);
        // Tiles are placed while markX <= endX, so the last tile can reach up to one tile width
        // past dialogY + dialogWidth.
        while (markX <= endX)
        {
            arrowSprite.setPosition(markX, markY);
            arrowSprite.paint(g);
            markX += arrowSprite.width;
        }
        if (scrollable)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The menu is clipped 3 px inside the top and bottom of the view, and the caller's
            // clip is restored afterwards.
            clipRect(g, dialogY, footerY + 3, dialogWidth, viewHeight - 3 - 3);
            menu.paint(g, true, true);
            setClip(g, clipX, clipY, clipW, clipH);
        }
        else
        {
            menu.paint(g, true, true);
        }
    }

}
