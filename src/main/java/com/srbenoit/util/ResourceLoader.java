package com.srbenoit.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Loads the contents of text files.
 */
public final class ResourceLoader {

    /**
     * Private constructor to prevent instantiation.
     */
    private ResourceLoader() {

        super();
    }

    /**
     * Reads the whole text of a file in the platform's default character set.
     *
     * @param file the file to read
     * @return the text, or null if the file could not be read
     */
    public static String getFile(final File file) {

        String result;

        try {
            result = Files.readString(file.toPath(), Charset.defaultCharset());
        } catch (final IOException | RuntimeException ex) {
            result = null;
        }

        return result;
    }

    /**
     * Reads the lines of a text file in the platform's default character set.
     *
     * @param file the file to read
     * @return the lines, without line terminators; empty if the file could not be read
     */
    public static String[] getFileLines(final File file) {

        final String text = getFile(file);

        // "\r\n" is tried before "\r", so a CRLF counts as one break. Limit -1 keeps trailing
        // empty lines: "a\nb\n" gives ["a", "b", ""], and an empty file gives [""].
        return text == null ? new String[0] : text.split("\r\n|\r|\n", -1);
    }
}
