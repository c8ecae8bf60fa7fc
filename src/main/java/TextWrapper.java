/*
 * Turns text with inline style marks into styled pieces, wraps them into rows that fit a
 * rectangle, and paints the visible rows with optional centring and a scroll bar. setText splits
 * the input into segments; layout measures those with the chosen font and fills lines with pieces
 * tagged by row; paint draws the rows from scrollOffset on. So setText must come before layout,
 * and layout before paint or scrolling. Segment flags use 1 for bold, 2 for italic and 4 for
 * underline, matching the Font style bits, plus 0x1000 for a segment that continues the current
 * row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper{

    /**
     * Styled runs from setText, each either text or a single "\n"; layout reads them without
     * changing them.
     */
    private Vector segments;
    /**
     * Wrapped pieces from layout in reading order; several pieces can share a row when the style
     * changes within it.
     */
    public Vector lines;

    private int fontSize;
    private int fontFace;

    public int lineHeight;
    public int scrollOffset;
    public int lineCount;
    public int visibleLines;

    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;

    /**
     * Set by layout when the base font is bold; setText then ignores %b, and paintLines forces the
     * bold bit.
     */
    private boolean bold;

    /**
     * Pixel shift added to every drawn string, leaving wrapping and clipping unchanged.
     */
    public int offsetX;
    public int offsetY;

    public int arrowMode;   // scroll arrows: 3 shown, 0 not

    public TextWrapper(){
        segments = new Vector(5, 3);
        lines = new Vector(5, 3);
    }

    private void addSegment(String text, int flags){
        if (text == null) return;

        TextLine segment = new TextLine(this);
        segment.text = text;
        // Only the style bits and the continuation bit survive the mask.
        segment.flags = flags & 0x1007;
        segment.width = 0;
        segment.row = 0;

        segments.addElement(segment);
    }

    public final void setText(String text){
        int flags = 0;      // no attributes on
        int prevFlags = 0;  // attributes of the pending text
        boolean newline = false;
        StringBuffer sb = new StringBuffer();

        if (text == null) return;

        for (int n = 0; n < text.length(); n++){
            char c;
            if ((c = text.charAt(n)) == '\n') newline = true;
            else {
                // A '%' that ends the text has no partner and is kept as plain text; %% gives one
                // '%', and unknown pairs such as %x keep both characters.
                if (c == '%' && n + 1 < text.length()){
                    char next;
                    switch(next = text.charAt(++n)){
                    case 'b':
                        if (bold == false) flags ^= 1;  // bold/plain
                        break;
                    case '%':
                        sb.append('%');
                        break;
                    case 'i':
                        flags ^= 2;                     // italic
                        break;
                    case 'u':
                        flags ^= 4;                     // underline
                        break;
                    default:
                        sb.append('%');
                        sb.append(next);
                    }
                } else sb.append(c);
            }
            // On a style change or line break the pending text is flushed with the style it was
            // written in, and the continuation bit keeps the next run on the same row. For
            // "a%bb%b", "a" goes out plain and "b" goes out bold with 0x1000.
            if (flags != prevFlags || newline == true){
                if (sb.length() > 0){
                    addSegment(sb.toString(), prevFlags);
                    sb.setLength(0);
                    flags |= 0x1000;    // later segments continue the current line
                }
                prevFlags = flags;
            }
            if (newline == true){
                // A newline becomes its own segment, which layout turns into a row break.
                addSegment("\n", 0);
                newline = false;
            }
        }
        if (sb.length() > 0) addSegment(sb.toString(), flags);
    }

    public final void clear(){
        bold = false;

        offsetX = 0;
        offsetY = 0;
        segments.removeAllElements();
        lines.removeAllElements();
    }
    public final void layout(int left, int top, int right, int bottom, int flags){

        Font font = null;
        int fontFlags =     0; // attributes of the current font
        int availWidth =    right - left;
        int availHeight =   bottom - top;
        int lineWidth =     0;
        boolean wrap =      true;   // true = wrap at word, false = wrap anywhere

        int row = -1;       // line index (0 for first line)

        // Flag 0x2000 turns off word wrapping, so rows break at whatever character overflows.
        if ((flags & 0x2000) != 0) wrap = false;

        if (!GraphicsUtil.isLoadedFontSelected()){
            // Masking with both face bits gives 0, 32 or 64 for a single face; both bits together,
            // 96, is not a valid face and falls back to system.
            fontFace = flags & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL);
            if ((fontFace != Font.FACE_SYSTEM) && (fontFace != Font.FACE_MONOSPACE)
                    && (fontFace != Font.FACE_PROPORTIONAL))
                    fontFace = Font.FACE_SYSTEM; // default

            // Likewise, both size bits together, 24, fall back to medium.
            fontSize = flags & (Font.SIZE_SMALL | Font.SIZE_LARGE);
            if ((fontSize != Font.SIZE_SMALL) && (fontSize != Font.SIZE_MEDIUM)
                    && (fontSize != Font.SIZE_LARGE))
                    fontSize = Font.SIZE_MEDIUM; // default
            if ((flags & Font.STYLE_BOLD) == Font.STYLE_BOLD){
                bold = true;
                font = GraphicsUtil.getFont(fontFace, Font.STYLE_BOLD, fontSize);
            } else {
                bold = false;
                font = GraphicsUtil.getFont(fontFace, Font.STYLE_PLAIN, fontSize);
            }
        }

        boundLeft = left;   boundTop = top;
        boundRight = right; boundBottom = bottom;
        scrollOffset = 0;

        lineHeight = GraphicsUtil.fontHeight(font);
        // Integer division drops a partly fitting row: a height of 50 with 16-pixel rows gives 3.
        visibleLines = availHeight / lineHeight;
        lines.removeAllElements();

        for (int i = 0; i < segments.size(); i++){
            String word = ((TextLine) segments.elementAt(i)).text;
            int segmentFlags = ((TextLine) segments.elementAt(i)).flags;
            // These record the latest space in this segment and the piece width before it, so a
            // row can only break back to a space inside the current segment.
            int wrapOffset = -1;    // line column, recent word terminator
            int wrapWidth = 0;      // line column width
            if (word.compareTo("\n") == 0){
                lineWidth = 0;
                row++;
            } else {
                // A segment without the continuation bit starts a new row; the first segment moves
                // row from -1 to 0.
                if ((segmentFlags & 0x1000) == 0){
                    lineWidth = 0;
                    row++;
                } else segmentFlags &= ~0x1000;

                if (fontFlags != segmentFlags && GraphicsUtil.isLoadedFontSelected() == false){
                    font = GraphicsUtil.getFont(fontFace, segmentFlags, fontSize);
                    fontFlags = segmentFlags;
                }
                // width measures only this segment's piece, while lineWidth keeps the whole row,
                // so a continuation segment wraps against the space already used.
                int width = 0;
                int start = 0;
                int j;
                for (j = 0; j < word.length(); j++){
                    if ((wrap == true) && (word.charAt(j) == ' ')){
                        wrapOffset = j;
                        wrapWidth = width;
                    }
                    int charWidth = 0;
                    if (word.charAt(j) != '\n') charWidth = GraphicsUtil.charWidth(font, word.charAt(j));
                    // With 30 pixels available and 6-pixel characters, "ab cdef" overflows at 'e':
                    // the break goes back to the space at index 2, "ab" (width 12) fills row 0,
                    // the space is skipped, and "cdef" is measured again onto row 1.
                    if (lineWidth + charWidth > availWidth){
                        // Without a space after start, the piece ends before the overflowing
                        // character, which then begins the next row; a continuation segment whose
                        // first character overflows thus emits an empty piece that just closes the
                        // row.
                        if ((wrap == true) && (wrapOffset > start)){ // wrap at word
                            // Moving j back to the space makes the loop measure the characters
                            // after it again for the next row.
                            j = wrapOffset;
                            width = wrapWidth;
                        }
                        TextLine segment = new TextLine(this);
                        segment.text = word.substring(start, j); // chars start..j
                        segment.flags = segmentFlags;
                        segment.width = width;
                        segment.row = row++;
                        lines.addElement(segment);
                        width = 0;      // reset line column width
                        start = j;      // start line column on first char
                        lineWidth = 0;
                        // The space at the break is dropped rather than starting the next row.
                        if (word.charAt(j) == ' '){ // begin after (trailing) space
                            start++;
                            continue;
                        }
                    }
                    lineWidth += charWidth; // add width of last character
                    width += charWidth;     // " " " "
                }
                // The rest of the segment stays on the current row without advancing it, so a
                // following continuation segment can join it.
                if (start < j){ // if there are characters overdue for rendering...
                    TextLine segment = new TextLine(this);
                    segment.text = word.substring(start, j); // chars start..j
                    segment.flags = segmentFlags;
                    segment.width = width;
                    segment.row = row;
                    lines.addElement(segment);
                }
            }
        }
        // With no segments row stays -1, so lineCount is 0.
        lineCount = row + 1;
        int lastRow = 0;
        // At each row change, one trailing space is cut from the previous row's last piece and one
        // leading space from the new row's first piece, leaving single-character pieces alone; row
        // 0's first piece is skipped because lastRow starts at 0.
        for (int i = 0; i < lines.size(); i++){
            if (((TextLine) lines.elementAt(i)).row != lastRow){
                if (i > 0){
                    TextLine segment = (TextLine) lines.elementAt(i - 1);
                    if (segment.text.length() > 1){
                        if (segment.text.charAt(segment.text.length() - 1) == ' '){
                            segment.text = segment.text.substring(0, segment.text.length() - 1);
                            lines.setElementAt(segment, i - 1);
                        }
                    }
                }
                lastRow = ((TextLine) lines.elementAt(i)).row;
                TextLine segment = ((TextLine) lines.elementAt(i));
                if (segment.text.length() > 1){
                    if (segment.text.charAt(0) == ' '){
                        segment.text = segment.text.substring(1, segment.text.length());
                        lines.setElementAt(segment, i);
                    }
                }
            }
        }
    }
    public final void scroll(int delta){
        // A delta of 0 returns to the top. The upper clamp runs first, so when all rows fit, the
        // negative limit is then raised to 0. For 10 rows with 4 visible, scrollOffset stays
        // within 0 to 6.
        if (delta == 0) scrollOffset = 0;
        else scrollOffset += delta;
        if (scrollOffset > lineCount - visibleLines) scrollOffset = lineCount - visibleLines;
        if (scrollOffset < 0) scrollOffset = 0;
    }
    public final void scrollDown(){ scroll(visibleLines); }
    public final void scrollUp(){ scroll(-visibleLines); }
    public final void paint(Graphics g, boolean centered, boolean scrollbar){
        // paint always asks for vertical spreading, which also forces horizontal centring when all
        // rows fit in the box.
        paintLines(g, centered? Graphics.HCENTER : 0, true, scrollbar);
    }
    private void paintLines(Graphics g, int justify, boolean vcenter, boolean scrollbar){

        int spacing = 0;    // extra space between lines
        int thumbOffset = 0;
        int lastRow = -1;
        int leftBound = 0;

        Font font = GraphicsUtil.getGraphicsFont(g);
        int flags = -1;
        int margin = 0;

        int n = 0;
        // Pieces on rows above scrollOffset are skipped; with none left, nothing is drawn and the
        // clip is untouched.
        for (; n < lines.size() && ((TextLine) lines.elementAt(n)).row < scrollOffset; n++);
        if (n == lines.size()) return;

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        // Only the vertical extent is clipped to the box; the horizontal clip stays as the caller
        // set it, and the whole clip is restored at the end.
        g.clipRect(oldClipX, boundTop, oldClipWidth, boundBottom - boundTop);

        if (lineCount < visibleLines){
            if (vcenter == true){
                // Spare height is split into lineCount + 1 equal gaps, with half the rounding
                // remainder added to the top margin. For a 100-pixel box, 20-pixel rows and 3
                // rows: spare 40, spacing 10, margin 10, so rows start 10, 40 and 70 pixels down.
                int spare = boundBottom - boundTop - lineCount * lineHeight;
                spacing = spare / (lineCount + 1);
                justify = Graphics.HCENTER; // VCENTER forces HCENTER
                margin = spacing + (spare - spacing * (lineCount + 1)) / 2;
            } else {
                if ((justify & 4) > 0)
                    margin = (boundBottom - boundTop - lineCount * lineHeight) / 2;
                else if ((justify & Graphics.RIGHT) > 0)
                    margin = boundBottom - lineCount * lineHeight;
            }
        } else if (vcenter == true){
            int spare = boundBottom - boundTop - visibleLines * lineHeight;
            spacing = spare / (visibleLines + 1);
            margin = spacing + (spare - spacing * (visibleLines + 1)) / 2;
        }
        for (; n < lines.size(); n++){
            TextLine segment = (TextLine) lines.elementAt(n);
            if (lastRow != segment.row){

                // One row beyond visibleLines is still drawn, so a partly shown row at the bottom
                // is cut off by the clip.
                if (segment.row - scrollOffset > visibleLines) break;
                lastRow = segment.row;

                if ((justify & 3) > 0){
                    int width = segment.width;
                    // The row width sums every piece with this row number, so centring uses the
                    // whole row and not just its first piece.
                    for (int nn = n + 1; nn < lines.size(); nn++){
                        if (((TextLine) lines.elementAt(nn)).row == lastRow){
                            width += ((TextLine) lines.elementAt(nn)).width;
                        }
                    }
                    if ((justify & Graphics.HCENTER) > 0)
                        leftBound = (boundRight - boundLeft - width) / 2; // HCENTER
                    else
                        leftBound = boundRight - width;
                } else leftBound = 0;
            }
            // The font changes only when a piece's style differs from the last one set, and a bold
            // base font keeps bold on for every piece.
            if (segment.flags != flags && GraphicsUtil.isLoadedFontSelected() == false){
                flags = segment.flags;
                if (bold == true) flags |= 1;
                GraphicsUtil.setFont(g, GraphicsUtil.getFont(fontFace, flags, fontSize));
            }
            // Line-break pieces only advance rows and are not drawn.
            if ((segment.text.length() != 1) || (segment.text.charAt(0) != '\n')){
                GraphicsUtil.drawString(g,
                                        segment.text,
                                        offsetX + boundLeft + leftBound,
                                        offsetY + margin + boundTop
                                                + (segment.row - scrollOffset) * (lineHeight + spacing),
                                        0);
            }
        }
        // The caller's font is put back after drawing.
        GraphicsUtil.setFont(g, font);

        if ((scrollbar == true) && (visibleLines < lineCount)){

            // scroll bar track and thumb to the right of the text
            GraphicsUtil.fillRect(g, boundRight + 1, boundTop, 6, boundBottom - boundTop);

            // The thumb height is rounded up and its offset down, both scaled from rows to the
            // track height less 4 pixels. A 104-pixel box with 5 of 20 rows visible gives a
            // 25-pixel thumb, and scrollOffset 15 places it 75 pixels down, ending at the track's
            // end.
            int thumbHeight = ((boundBottom - boundTop - 4) * visibleLines + lineCount - 1) / lineCount;
            thumbOffset = (boundBottom - boundTop - 4) * scrollOffset / lineCount;
            GraphicsUtil.fillThumb(g, boundRight + 3, boundTop + 2 + thumbOffset, 2, thumbHeight);
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
}
