// One run of text laid out by a TextWrapper.
public final class TextLine{

    public String text;
    public int flags;   // 1 bold, 2 italic, 4 underline; 0x1000 = continues the line
    public int width;   // pixels
    public int row;     // line index

    public TextLine(TextWrapper owner){
    }
}
