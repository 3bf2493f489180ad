/*
 * Integer bit-mixing helpers: a hashing step that guards against zero, and two identical three-bit
 * left rotations.
 */
package braromex;

public class ControlFlowMath {

    public static int dispatchKey(int value) {
        // Zero returns 0 early, because the modulo below would otherwise divide by zero.
        if (value == 0) {
            return 0;
        }
        int mixed = (value * 31 >>> 4) % value;
        return mixed ^ (value >>> 16);
    }

    public static int rotateLeftBy3(int value) {
        return (value & (7 << 29)) >>> 29 | (value << 3);
    }

    public static int rotateLeftBy3Again(int value) {
        return (value & (7 << 29)) >>> 29 | (value << 3);
    }
}
