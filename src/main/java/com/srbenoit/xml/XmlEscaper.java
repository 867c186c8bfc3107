package com.srbenoit.xml;

/**
 * Escapes text for XML attribute values and text, and decodes it again.
 */
public final class XmlEscaper {

    /** The characters that are written as named entities. */
    private static final String SPECIAL = "&<>'\"";

    /** The named entities of the characters in SPECIAL, in the same order. */
    private static final String[] ENTITIES = {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"};

    /**
     * Private constructor to prevent instantiation.
     */
    private XmlEscaper() {

        super();
    }

    /**
     * Escapes a string: the five XML special characters become named entities and characters
     * above U+007E become numeric references, so the result is plain ASCII.
     *
     * @param str the string to escape
     * @return the escaped string
     */
    public static String escape(final String str) {

        final StringBuilder result = new StringBuilder(str.length() + 20);

        int index = 0;
        while (index < str.length()) {
            // Works on code points, not chars, so a surrogate pair becomes one reference: U+1F600
            // gives "&#128512;".
            final int code = str.codePointAt(index);
            final int special = SPECIAL.indexOf(code);
            if (special != -1) {
                result.append(ENTITIES[special]);
            } else if (code > 0x7E) {
                result.append("&#").append(code).append(';');
            } else {
                result.append((char) code);
            }
            index += Character.charCount(code);
        }

        return result.toString();
    }

    /**
     * Decodes the five named XML entities and decimal or hexadecimal numeric references; any
     * other '&amp;' is left unchanged. This is the inverse of {@code escape}.
     *
     * @param str the string to decode
     * @return the decoded string
     */
    public static String unescape(final String str) {

        final StringBuilder result = new StringBuilder(str.length());

        int index = 0;
        while (index < str.length()) {
            // The '&' runs to the first ';' after it. If that text is no known reference, only the
            // '&' is copied and scanning resumes at the next character.
            final int semi = str.charAt(index) == '&' ? str.indexOf(';', index) : -1;
            final int code = semi == -1 ? -1 : decode(str.substring(index, semi + 1));
            if (code == -1) {
                result.append(str.charAt(index));
                ++index;
            } else {
                result.appendCodePoint(code);
                index = semi + 1;
            }
        }

        return result.toString();
    }

    /**
     * Decodes one entity or numeric reference.
     *
     * @param ref the reference, from '&amp;' to ';'
     * @return the code point; -1 if the reference is not one that is decoded
     */
    private static int decode(final String ref) {

        int code = -1;

        for (int i = 0; i < ENTITIES.length; ++i) {
            if (ENTITIES[i].equals(ref)) {
                code = SPECIAL.charAt(i);
            }
        }

        if (ref.startsWith("&#")) {
            final boolean hex = ref.startsWith("&#x");
            final int radix = hex ? 16 : 10;
            int value = 0;
            // Checking value before each multiply keeps it within int: it never exceeds
            // MAX_CODE_POINT * 16 + 15.
            for (int i = hex ? 3 : 2; value != -1 && i < ref.length() - 1; ++i) {
                final int digit = Character.digit(ref.charAt(i), radix);
                value = digit == -1 || value > Character.MAX_CODE_POINT ? -1
                        : value * radix + digit;
            }
            // At least one digit is required, so "&#;" and "&#x;" are left as they are. "&#x41;"
            // gives 65.
            if (ref.length() > (hex ? 4 : 3) && value <= Character.MAX_CODE_POINT) {
                code = value;
            }
        }

        return code;
    }
}
