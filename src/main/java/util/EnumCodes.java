package util;

/**
 * Compares and hashes the int codes that stand for enum constants in the auth models.
 */
public final class EnumCodes {
    private EnumCodes() {
    }

    /** Two codes name the same constant when they are the same number. */
    public static boolean equal(int a, int b) {
        return a == b;
    }

    public static int hash(int code) {
        return Integer.hashCode(code);
    }
}
