// Stand-in for the maker's generic library: named charsets.
package com.sonymobile.cs.generic.charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets by name.
 */
public final class StandardCharset {

    /** ISO-8859-1. */
    public static final Charset ISO_8859_1_CHARSET = StandardCharsets.ISO_8859_1;

    private StandardCharset() {
    }
}
