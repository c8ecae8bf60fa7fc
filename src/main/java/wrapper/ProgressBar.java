/*
 * Holds the numbers a progress bar is drawn from: value out of maxValue (100 by default), in
 * color, painted by subclasses. The setters store values as given, with no clamping to the range.
 */
package wrapper;

/**
 * A bar showing value of maxValue.
 */
public abstract class ProgressBar extends Component {

    protected int maxValue = 100;
    protected int value;
    protected int color = 0x206fb8;

    public ProgressBar(ScreenCanvas screen) {
        super(screen);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
