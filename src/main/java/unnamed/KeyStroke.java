/*
 * Holds an immutable key event as two from-to integer pairs and a repeated flag, with code,
 * action, type and keyCode copied from them at construction for readers that use those names.
 * equals, hashCode and toString fall back to Object, so two strokes compare equal only when they
 * are the same instance.
 */
package unnamed;

public final class KeyStroke {
    public final int firstFrom;
    public final int firstTo;
    public final int secondTo;
    public final int secondFrom;
    public final boolean repeated;
    // The names screens read: code, action and type are the action code (secondTo), keyCode the
    // logical key code (firstTo).
    public final int code;
    public final int action;
    public final int type;
    public final int keyCode;

    public final boolean equals(Object o) {
        return super.equals(o);
    }

    public final char getFirstChar() {
        return (char) firstTo;
    }

    public final char getChar() {
        return (char) firstTo;
    }

    public final char getKeyChar() {
        return (char) firstTo;
    }

    public final int hashCode() {
        return super.hashCode();
    }

    public final String toString() {
        return super.toString();
    }

    /**
     * Both first values are Integer.MIN_VALUE, so the char getters return character 0 and
     * getDigitValue returns -1.
     */
    public static KeyStroke ofCode(int code) {
        return new KeyStroke(Integer.MIN_VALUE, Integer.MIN_VALUE, code, code, false);
    }

    /**
     * The single code fills both secondFrom and secondTo.
     */
    public KeyStroke(int firstFrom, int firstTo, int code, boolean repeated) {
        this(firstFrom, firstTo, code, code, repeated);
    }

    public KeyStroke(int firstFrom, int firstTo, int secondFrom, int secondTo, boolean repeated) {
        this.firstFrom = firstFrom;
        this.firstTo = firstTo;
        this.secondTo = secondTo;
        this.secondFrom = secondFrom;
        this.repeated = repeated;
        this.code = secondTo;
        this.action = secondTo;
        this.type = secondTo;
        this.keyCode = firstTo;
        System.currentTimeMillis();
    }

    public final String describe() {
        String s;

        // Gives text such as "(1 -> 2: 3 -> 4: single)".
        StringBuffer buffer = new StringBuffer().append("(").append(firstFrom).append(" -> ").
                append(firstTo).append(": ").append(secondFrom).
                append(" -> ").append(secondTo).append(": ");
        if (!repeated) {
            s = "single";
        } else {
            s = "repeated";
        }
        return buffer.append(s).append(")").toString();
    }

    public final int getDigitValue() {
        int digit;

        // 48 to 57 are the characters '0' to '9', so firstTo 55 returns 7 and anything else
        // returns -1.
        if (firstTo >= 48 && firstTo <= 57) {
            digit = 1;
        } else {
            digit = 0;
        }
        if (digit == 0) {
            return -1;
        } else {
            return firstTo - 48;
        }
    }
}
