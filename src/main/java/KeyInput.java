import javax.microedition.lcdui.Canvas;

public final class KeyInput{

    private static int upCode;
    private static int downCode;
    private static int leftCode;
    private static int rightCode;
    private static int fireCode;

    private static int keyACode;
    private static int leftSoftCode = 1000;
    private static int rightSoftCode = 2000;

    public static int keyMask;

    public static int keyMaskChanged;

    // device key codes for the directions, fire and the two soft keys
    public static void setKeyCodes(Canvas canvas){
        if (canvas == null) throw new IllegalArgumentException("n");
        leftSoftCode = -6;
        rightSoftCode = -7;

        upCode = -1;
        downCode = -2;
        leftCode = -3;
        rightCode = -4;
        fireCode = -5;
    }

    public final static boolean isUp(int k){
        if (k == 0) return false;
        if (k == 1001) return true;
        if (k == upCode || matchDigit(2, k)) return true;
        return false;
    }
    public final static boolean isDown(int k){
        if (k == 0) return false;
        if (k == 1002) return true;
        if (k == downCode || matchDigit(8, k)) return true;
        return false;
    }
    public final static boolean isLeft(int k){
        if (k == 0) return false;
        if (k == 1003) return true;
        if (k == leftCode || matchDigit(4, k)) return true;
        return false;
    }
    public final static boolean isRight(int k){
        if (k == 0) return false;
        if (k == 1004) return true;
        if (k == rightCode || matchDigit(6, k)) return true;
        return false;
    }
    public final static boolean isFire(int k){
        if (k == 0) return false;
        if (k == 1005) return true;
        if (k == fireCode || matchDigit(5, k)) return true;
        return false;
    }
    public final static boolean isKeyA(int k){
        if (k == 0) return false;
        if (k == 1008) return true;
        if (k == keyACode) return true;
        return false;
    }
    public final static boolean isLeftSoftKey(int k){
        if (k == 0) return false;
        if (k == 1006) return true;
        if (k == leftSoftCode) return true;
        return false;
    }
    public final static boolean isRightSoftKey(int k){
        if (k == 0) return false;
        if (k == 1007) return true;
        if (k == rightSoftCode) return true;
        return false;
    }

    private static boolean isStar(int k){
        if (k == 0) return false;
        if (k == Canvas.KEY_STAR) return true;
        return false;
    }
    private static boolean isPound(int k){
        if (k == 0) return false;
        if (k == Canvas.KEY_POUND) return true;
        return false;
    }
    private static boolean matchDigit(int pad, int key){
        boolean match = false;
        switch(pad){
        case 0: match = key == Canvas.KEY_NUM0; break;
        case 1: match = key == Canvas.KEY_NUM1; break;
        case 2: match = key == Canvas.KEY_NUM2; break;
        case 3: match = key == Canvas.KEY_NUM3; break;
        case 4: match = key == Canvas.KEY_NUM4; break;
        case 5: match = key == Canvas.KEY_NUM5; break;
        case 6: match = key == Canvas.KEY_NUM6; break;
        case 7: match = key == Canvas.KEY_NUM7; break;
        case 8: match = key == Canvas.KEY_NUM8; break;
        case 9: match = key == Canvas.KEY_NUM9; break;
        }
        return match;
    }

    public final static int getLeftCode(){
        if (leftCode == 0) return 1003;
        return leftCode;
    }
    public final static int getRightCode(){
        if (rightCode == 0) return 1004;
        return rightCode;
    }
    public final static int getFireCode(){
        if (fireCode == 0) return 1005;
        return fireCode;
    }

    public static int pressKey(int k){
        int old = keyMask;
        if (isFire(k)) keyMask |= 1 << 4;
        else if (isLeft(k)) keyMask |= 1 << 2;
        else if (isRight(k)) keyMask |= 1 << 3;
        else if (isUp(k)) keyMask |= 1;
        else if (isDown(k)) keyMask |= 1 << 1;

        if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) keyMask |= 1 << (k - Canvas.KEY_NUM0 + 5);
        else if (isStar(k)) keyMask |= 1 << 15;
        else if (isPound(k)) keyMask |= 1 << 16;
        else if (isLeftSoftKey(k)) keyMask |= 1 << 17;
        else if (isRightSoftKey(k)) keyMask |= 1 << 18;

        keyMaskChanged = keyMask ^ old;

        return keyMask;
    }
    public static int releaseKey(int k){
        if (isFire(k)) keyMask &= ~(1 << 4);
        else if (isLeft(k)) keyMask &= ~(1 << 2);
        else if (isRight(k)) keyMask &= ~(1 << 3);
        else if (isUp(k)) keyMask &= ~1;
        else if (isDown(k)) keyMask &= ~(1 << 1);

        if (k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) keyMask &= ~(1 << (k - Canvas.KEY_NUM0 + 5));
        else if (isStar(k)) keyMask &= ~(1 << 15);
        else if (isPound(k)) keyMask &= ~(1 << 16);
        else if (isLeftSoftKey(k)) keyMask &= ~(1 << 17);
        else if (isRightSoftKey(k)) keyMask &= ~(1 << 18);

        return keyMask;
    }

    // k is down and went down with the latest press
    public static boolean isPressed(int k){
        return (keyMask & keyMaskChanged & bitsOf(k)) != 0;
    }
    // k is down and was down before the latest press (a key repeat)
    public static boolean isRepeated(int k){
        int bits = bitsOf(k);
        return (keyMask & bits) != 0 && (keyMaskChanged & bits) == 0;
    }
    // the keyMask bits that pressKey sets for k
    private static int bitsOf(int k){
        int mask = keyMask;
        int changed = keyMaskChanged;
        keyMask = 0;
        int bits = pressKey(k);
        keyMask = mask;
        keyMaskChanged = changed;
        return bits;
    }

}
