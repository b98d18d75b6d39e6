/*
 * Rebuilds the output of Hkdf.expand by hand with the same HMAC: block i is the HMAC of salt
 * followed by i as a 4-byte big-endian int, counting from 1, and the blocks are laid end to end.
 */
package com.talvovio.crypto;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HkdfTest {

    @Test
    public void expandsBlocksByCounterAndCutsTheLastOne() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("input key".getBytes("UTF-8"), "HmacSHA256"));
        byte[] salt = "salt bytes".getBytes("UTF-8");

        // The 0x55 fill shows that only the first 40 bytes are written: one full 32-byte block
        // plus 8 bytes of the second, leaving bytes 40 to 47 unchanged.
        byte[] output = new byte[48];
        Arrays.fill(output, (byte) 0x55);
        Hkdf.expand(mac, salt, 1, output, 40);

        byte[] expected = new byte[48];
        Arrays.fill(expected, (byte) 0x55);
        for (int i = 1; i <= 2; i++) {
            mac.update(salt);
            byte[] block = mac.doFinal(ByteBuffer.allocate(4).putInt(i).array());
            System.arraycopy(block, 0, expected, (i - 1) * 32, i == 1 ? 32 : 8);
        }
        assertArrayEquals(expected, output);
    }
}
