package com.talvovio.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

public class Hkdf {

  /**
   * Fills the first {@code length} bytes of {@code output}. Each block is the XOR of
   * {@code iterations} chained MAC values, the first taken over the salt followed by
   * the big-endian block counter.
   */
  public static void expand(Mac mac, byte[] salt, int iterations,
                            byte[] output, int length) throws GeneralSecurityException {
    // The block counter is 32 bits, so at most 2^32-1 blocks. The double arithmetic keeps the
    // bound from overflowing int.
    if (length > (Math.pow(2, 32) - 1) * mac.getMacLength()) {
      throw new GeneralSecurityException("Requested key length too long");
    }

    byte[] Ti = new byte[mac.getMacLength()];
    byte[] T = new byte[mac.getMacLength()];

    byte[] input = new byte[salt.length + 4];

    // This is the block count. For example, 48 bytes with 32-byte HmacSHA256 gives 2.
    int N = (int) Math.ceil((double) length / mac.getMacLength());
    int bytesRemaining = length;

    System.arraycopy(salt, 0, input, 0, salt.length);

    for (int i = 1; i <= N; i++) {
      input[salt.length + 0] = (byte) ((i >> 24) & 0xff);
      input[salt.length + 1] = (byte) ((i >> 16) & 0xff);
      input[salt.length + 2] = (byte) ((i >> 8) & 0xff);
      input[salt.length + 3] = (byte) ((i >> 0) & 0xff);

      mac.update(input);
      mac.doFinal(Ti, 0);

      System.arraycopy(Ti, 0, T, 0, mac.getMacLength());
      // With iterations of 1 this loop is skipped and each block is a single MAC.
      for (int j = 1; j < iterations; j++) {
        mac.update(Ti);
        mac.doFinal(Ti, 0);

        for (int ii = 0; ii < mac.getMacLength(); ii++) {
          T[ii] ^= Ti[ii];
        }
      }
      // Only the last block is cut short. For example, 48 bytes copies 32, then 16.
      int bytesToCopy =
          (i == N) ? bytesRemaining : mac.getMacLength();
      System.arraycopy(T, 0, output, (i - 1) * mac.getMacLength(), bytesToCopy);
      bytesRemaining -= bytesToCopy;
    }

  }

}
