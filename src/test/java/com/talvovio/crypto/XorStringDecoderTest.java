/*
 * Encodes each UTF-16 char of a string by XOR with one key, appends that key as the last int, and
 * expects decodeXor to return the original string.
 */
package com.talvovio.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XorStringDecoderTest {

    @Test
    public void decodesWithTheLastItemAsKey() {
        String text = "Grüße, 東京";
        int key = 0x5a3c;
        int[] coded = new int[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            coded[i] = text.charAt(i) ^ key;
        }
        coded[text.length()] = key;
        assertEquals(text, XorStringDecoder.decodeXor(coded));
    }
}
