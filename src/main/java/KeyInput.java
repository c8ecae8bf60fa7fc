/*
 * Maps raw key codes to game actions and keeps a bitmask of held keys. The isX tests accept a
 * fixed alias code, the device code stored by setKeyCodes, or, for the directions and fire, a
 * keypad digit (2, 8, 4, 6 or 5). pressKey and releaseKey set and clear bits in keyMask. pressKey
 * also records in keyMaskChanged which bits the latest press turned on, so isPressed and
 * isRepeated can tell a fresh press from a held one. bitsOf finds a key's bits by running pressKey
 * on a cleared mask and then restoring both masks.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput{

    private static int upCode;
    private static int downCode;
    private static int leftCode;
    private static int rightCode;
    private static int fireCode;

    private static int keyACode;
    /**
     * Until setKeyCodes runs, the soft keys match 1000 and 2000 and the direction and fire codes
     * stay 0.
     */
    private static int leftSoftCode = 1000;
    private static int rightSoftCode = 2000;

    /**
     * Bit layout: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 to 14 digits 0 to 9, 15 star, 16 pound,
     * 17 left soft key, 18 right soft key.
     */
    public static int keyMask;

    /**
     * Bits that the latest pressKey call switched from clear to set; releaseKey leaves it
     * unchanged.
     */
    public static int keyMaskChanged;

    // device key codes for the directions, fire and the two soft keys
    public static void setKeyCodes(Canvas canvas){
        // The canvas is only checked for null; the codes below are fixed values, not read from it.
        if (canvas == null) throw new IllegalArgumentException("n");
        leftSoftCode = -6;
        rightSoftCode = -7;

        upCode = -1;
        downCode = -2;
        leftCode = -3;
        rightCode = -4;
        fireCode = -5;
    }

    public final static boolean isUp(int key){
        // Key 0 is rejected first because unset device codes are also 0 and would otherwise match.
        if (key == 0) return false;
        if (key == 1001) return true;
        if (key == upCode || matchDigit(2, key)) return true;
        return false;
    }
    public final static boolean isDown(int key){
        if (key == 0) return false;
        if (key == 1002) return true;
        if (key == downCode || matchDigit(8, key)) return true;
        return false;
    }
    public final static boolean isLeft(int key){
        if (key == 0) return false;
        if (key == 1003) return true;
        if (key == leftCode || matchDigit(4, key)) return true;
        return false;
    }
    public final static boolean isRight(int key){
        if (key == 0) return false;
        if (key == 1004) return true;
        if (key == rightCode || matchDigit(6, key)) return true;
        return false;
    }
    public final static boolean isFire(int key){
        if (key == 0) return false;
        if (key == 1005) return true;
        if (key == fireCode || matchDigit(5, key)) return true;
        return false;
    }
    public final static boolean isKeyA(int key){
        if (key == 0) return false;
        if (key == 1008) return true;
        if (key == keyACode) return true;
        return false;
    }
    public final static boolean isLeftSoftKey(int key){
        if (key == 0) return false;
        if (key == 1006) return true;
        if (key == leftSoftCode) return true;
        return false;
    }
    public final static boolean isRightSoftKey(int key){
        if (key == 0) return false;
        if (key == 1007) return true;
        if (key == rightSoftCode) return true;
        return false;
    }

    private static boolean isStar(int key){
        if (key == 0) return false;
        if (key == Canvas.KEY_STAR) return true;
        return false;
    }
    private static boolean isPound(int key){
        if (key == 0) return false;
        if (key == Canvas.KEY_POUND) return true;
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
        // A 0 code means setKeyCodes has not run, so the alias code is returned instead.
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

    public static int pressKey(int key){
        int old = keyMask;
        // Only the first matching action in this chain is set, but a digit key can also set its
        // digit bit in the second chain, so KEY_NUM5 sets both fire (bit 4) and digit bit 10.
        if (isFire(key)) keyMask |= 1 << 4;
        else if (isLeft(key)) keyMask |= 1 << 2;
        else if (isRight(key)) keyMask |= 1 << 3;
        else if (isUp(key)) keyMask |= 1;
        else if (isDown(key)) keyMask |= 1 << 1;

        // KEY_NUM0 to KEY_NUM9 are the characters '0' to '9', so key - KEY_NUM0 gives the digit
        // and the bit is digit + 5; for example '7' sets bit 12.
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) keyMask |= 1 << (key - Canvas.KEY_NUM0 + 5);
        else if (isStar(key)) keyMask |= 1 << 15;
        else if (isPound(key)) keyMask |= 1 << 16;
        else if (isLeftSoftKey(key)) keyMask |= 1 << 17;
        else if (isRightSoftKey(key)) keyMask |= 1 << 18;

        // XOR with the mask from before this press leaves only the newly set bits; pressing a key
        // that is already held gives 0.
        keyMaskChanged = keyMask ^ old;

        return keyMask;
    }
    public static int releaseKey(int key){
        if (isFire(key)) keyMask &= ~(1 << 4);
        else if (isLeft(key)) keyMask &= ~(1 << 2);
        else if (isRight(key)) keyMask &= ~(1 << 3);
        else if (isUp(key)) keyMask &= ~1;
        else if (isDown(key)) keyMask &= ~(1 << 1);

        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) keyMask &= ~(1 << (key - Canvas.KEY_NUM0 + 5));
        else if (isStar(key)) keyMask &= ~(1 << 15);
        else if (isPound(key)) keyMask &= ~(1 << 16);
        else if (isLeftSoftKey(key)) keyMask &= ~(1 << 17);
        else if (isRightSoftKey(key)) keyMask &= ~(1 << 18);

        return keyMask;
    }

    // key is down and went down with the latest press
    public static boolean isPressed(int key){
        return (keyMask & keyMaskChanged & bitsOf(key)) != 0;
    }
    // key is down and was down before the latest press (a key repeat)
    public static boolean isRepeated(int key){
        int bits = bitsOf(key);
        return (keyMask & bits) != 0 && (keyMaskChanged & bits) == 0;
    }
    // the keyMask bits that pressKey sets for key
    private static int bitsOf(int key){
        // Both masks are saved because pressKey overwrites them. On the zeroed mask its return
        // value is exactly the bits for key, for example KEY_NUM2 gives up (bit 0) plus digit bit
        // 7, which is 0x81, before both masks are restored.
        int mask = keyMask;
        int changed = keyMaskChanged;
        keyMask = 0;
        int bits = pressKey(key);
        keyMask = mask;
        keyMaskChanged = changed;
        return bits;
    }

}
