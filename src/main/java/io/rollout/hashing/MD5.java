package io.rollout.hashing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * The first four bytes of the string's MD5 digest (UTF-8), read as a big-endian int.
     */
    public static int hashAsInt(String value) {
        try {
            // MD5 always yields 16 bytes, so four can be read.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            // Only the first four bytes are used; the result may be negative.
            return ByteBuffer.wrap(digest).getInt();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
