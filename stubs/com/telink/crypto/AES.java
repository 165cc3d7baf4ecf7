// Stand-in for the Telink mesh crypto class com.telink.crypto.AES (written from MeshAdapter's calls).
package com.telink.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    /** AES-128 on one 16-byte block. */
    public static byte[] encrypt(byte[] key, byte[] content) {
        return block(Cipher.ENCRYPT_MODE, key, content);
    }

    /** Inverse of {@link #encrypt(byte[], byte[])}. */
    public static byte[] decrypt(byte[] key, byte[] content) {
        return block(Cipher.DECRYPT_MODE, key, content);
    }

    /** Command packet: bytes 0-2 (sequence) stay clear. CTR, so the same call also reverses it. */
    public static byte[] encrypt(byte[] key, byte[] nonce, byte[] packet) {
        return ctr(key, nonce, packet, 3);
    }

    /** Notify packet: bytes 0-4 (sequence, source) stay clear. CTR, so the same call also reverses it. */
    public static byte[] decrypt(byte[] key, byte[] nonce, byte[] packet) {
        return ctr(key, nonce, packet, 5);
    }

    private static byte[] ctr(byte[] key, byte[] nonce, byte[] packet, int from) {
        byte[] out = packet.clone();
        byte[] counter = Arrays.copyOf(nonce, 16);
        byte[] stream = null;
        for (int i = from; i < out.length; i++) {
            int k = (i - from) % 16;
            if (k == 0) {
                counter[15] = (byte) ((i - from) / 16);
                stream = encrypt(key, counter);
            }
            out[i] ^= stream[k];
        }
        return out;
    }

    private static byte[] block(int mode, byte[] key, byte[] content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return cipher.doFinal(Arrays.copyOf(content, 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
