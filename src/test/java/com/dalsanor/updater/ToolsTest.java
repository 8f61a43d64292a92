/*
 * Pins Tools' two helpers: Hash's lowercase hex digest, and BuildQuery's URL-encoded join of
 * name-value pairs.
 */
package com.dalsanor.updater;

import static org.junit.Assert.*;

import org.junit.Test;

public class ToolsTest {
    @Test
    public void hashIsLowerCaseHexMd5() {
        // Both expected digests are 32 lowercase hex characters. Empty input still yields a full
        // digest.
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", Tools.Hash("secret"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Tools.Hash(""));
    }

    @Test
    public void buildQueryJoinsEncodedPairsInOrder() {
        // Spaces become +, & and = are escaped, and non-ASCII text becomes percent-encoded UTF-8
        // bytes. Pairs keep their order joined by &, and an empty array gives an empty string.
        assertEquals("u=a+b%26c&p=%C3%A9%3D", Tools.BuildQuery(new String[][] { { "u", "a b&c" }, { "p", "é=" } }));
        assertEquals("", Tools.BuildQuery(new String[0][]));
    }
}
