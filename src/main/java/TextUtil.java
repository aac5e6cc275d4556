/**
 * Static helpers for parsing: a big-endian int from bytes, a delimiter-separated field picked by
 * its 1-based index, lenient integer parsing, and decoding of a UTF-8-style byte range into a
 * String. substringBetween combines findNthStart and findNthEnd to slice one field. gc only
 * triggers garbage collection and ignores its argument.
 */
public class TextUtil {
    public static byte[] MAGIC = new byte[]{45, 74, 97, 114};

    private TextUtil() {
    }

    // big-endian 32-bit int from the first four bytes
    public static int readInt(byte[] bytes) {
        // The top byte needs no mask because its sign bits are shifted out; for example {0, 0, 1,
        // 2} gives 258. The array needs at least four bytes.
        return ((((bytes[0] << 24) | ((bytes[1] & 0xff) << 16)) | ((bytes[2] & 0xff) << 8)) | (bytes[3] & 0xff));
    }

    /**
     * Fields count from 1; ("a,b,c", 2, ",") gives start 2 and end 3, so "b". Returns null when
     * index < 1 or when there are fewer fields than index.
     */
    public static String substringBetween(String str, int index, String delim) {
        int startPos = findNthStart(str, index, delim);
        if (startPos == -1) {
            return null;
        }
        return new String(str.substring(startPos, findNthEnd(str, index, delim)));
    }

    /**
     * Field 1 starts at 0; field n starts just after the (n-1)th delimiter, and the result is -1
     * if there are not enough delimiters.
     */
    public static int findNthStart(String str, int index, String delim) {
        if (index < 1) {
            return -1;
        }
        if (index == 1) {
            return 0;
        }
        int nextIndex = 0;
        int currIndex = 1;
        while (true) {
            int indexOf = str.indexOf(delim, nextIndex);
            currIndex++;
            if (indexOf == -1) {
                return -1;
            }
            nextIndex = indexOf + delim.length();
            if (currIndex == index) {
                return nextIndex;
            }
        }
    }

    /**
     * Returns the position of the index-th delimiter, or str.length() when there are fewer, so the
     * last field runs to the end of the string.
     */
    public static int findNthEnd(String str, int index, String delim) {
        if (index < 1) {
            return -1;
        }
        int currIndex = 0;
        int length = 0;
        while (true) {
            int indexOf = str.indexOf(delim, length);
            currIndex++;
            if (indexOf == -1) {
                return str.length();
            }
            if (currIndex == index) {
                return indexOf;
            }
            length = indexOf + delim.length();
        }
    }

    /**
     * A null, blank or non-numeric input gives 0; Integer.valueOf does not trim, so " 5" also
     * gives 0.
     */
    public static int parseIntOrZero(String input) {
        try {
            if (input.trim().length() == 0) {
                return 0;
            }
            if (input.length() <= 0) {
                return 0;
            }
            return Integer.valueOf(input).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A byte with the top bit clear is one character. With bit 5 also set, the byte starts a
     * three-byte character; otherwise it starts a two-byte character. Example: 0xE4 0xB8 0xAD
     * gives (4 << 12) + (0x38 << 6) + 0x2D = 0x4E2D.
     */
    public static String decodeModifiedUtf8(byte[] bytes, int offset, int length) {
        int current = 0;
        char[] tempBuffer = new char[(length * 2)];
        int currIndex = 0;
        while (currIndex < length) {
            try {
                char nextChar;
                if ((0x80 & bytes[currIndex + offset]) != 0) {
                    if ((bytes[currIndex + offset] & 32) != 0) {
                        nextChar = (char) (((bytes[currIndex + offset] & 15) << 12)
                                + ((bytes[currIndex + 1 + offset] & 63) << 6)
                                + (bytes[currIndex + 2 + offset] & 63));
                        currIndex += 3;
                    } else {
                        nextChar = (char) (((bytes[currIndex + offset] & 31) << 6)
                                + (bytes[currIndex + 1 + offset] & 63));
                        currIndex += 2;
                    }
                } else {
                    nextChar = (char) bytes[currIndex + offset];
                    currIndex++;
                }
                tempBuffer[current] = nextChar;
                current++;
            } catch (Exception e) {
                // a multi-byte character cut off by the end of the array ends the text
                break;
            }
        }
        return new String(tempBuffer, 0, current);
    }

    public static void gc(String str) {
        // The string argument is never used.
        System.gc();
    }
}
