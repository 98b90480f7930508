/**
 * A reusable, growable char array whose first length chars form the text; reset empties it without
 * dropping the array, and each append reserves room through ensureCapacity, which grows the array
 * to exactly the needed size and also advances length. appendPadded writes a minus sign for
 * negatives, fills width pad characters, then writes digits backwards over them, so
 * appendPadded(7, 3, '0') gives "007". Width 0 means the digit count: comparisons up to six
 * digits, beyond that a limit 9, 99, 999 grown as limit * 8 + limit * 2 + 9 until it covers the
 * value.
 */
public final class TextBuilder {
    public char[] chars;
    public int length;

    public TextBuilder(int capacity) {
        this.chars = new char[capacity];
    }

    public final TextBuilder reset() {
        this.length = 0;
        return this;
    }

    public final TextBuilder append(String s) {
        int start = this.length;
        this.ensureCapacity(start + s.length());
        s.getChars(0, s.length(), this.chars, start);
        return this;
    }

    public final TextBuilder appendInt(int value) {
        return this.appendPadded(value, 0, '0');
    }

    public final TextBuilder appendPadded(int value, int width, char pad) {
        int start = this.length;
        if (value < 0) {
            value = -value;
            this.ensureCapacity(start + 1);
            this.chars[start++] = '-';
        }
        if (width == 0) {
            if (value < 10) {
                width = 1;
            } else if (value < 100) {
                width = 2;
            } else if (value < 1000) {
                width = 3;
            } else if (value < 10000) {
                width = 4;
            } else if (value < 100000) {
                width = 5;
            } else if (value < 1000000) {
                width = 6;
            } else {
                width = 1;
                long limit = 9;
                while (value > limit) {
                    limit = (limit << 3) + (limit << 1) + 9;
                    width++;
                }
            }
        }
        ensureCapacity(start + width);
        for (int i = 0; i < width; i++) {
            this.chars[start++] = pad;
        }
        do {
            char[] buf = this.chars;
            start--;
            buf[start] = (char) (48 + value % 10);
        } while ((value /= 10) > 0);
        return this;
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity > this.chars.length) {
            char[] grown = new char[minCapacity];
            System.arraycopy(this.chars, 0, grown, 0, this.length);
            this.chars = grown;
        }
        this.length = Math.max(this.length, minCapacity);
    }
}
