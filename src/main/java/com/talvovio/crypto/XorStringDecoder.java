package com.talvovio.crypto;

/**
 * A simple "encryption" scheme, decode the string by applying xor of a key with all integers
 *
 */
public class XorStringDecoder {

    /**
     * The last element is the key and is not output. For example, {3, 1} gives the single char
     * with code 2. An empty array throws.
     */
    public static String decodeXor(int[] coded) {
        int key = coded[coded.length -1];
        char[] values = new char[coded.length - 1];
        for (int t = 0; t < coded.length -1; t++) {
            values[t] = (char) (coded[t] ^ key);
        }
        return new String(values);
    }
}
