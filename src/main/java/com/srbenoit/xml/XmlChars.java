package com.srbenoit.xml;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character constants for XML files.
 */
public final class XmlChars {

    /** The character set in which XML files are written and read. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /**
     * Private constructor to prevent instantiation.
     */
    private XmlChars() {

        // Never instantiated; DEFAULT_CHARSET is fixed UTF-8, unlike the platform default that
        // ResourceLoader reads with.
        super();
    }
}
