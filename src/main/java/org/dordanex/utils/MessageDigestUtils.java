package org.dordanex.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for hashes.
 */
public final class MessageDigestUtils {

    private MessageDigestUtils() {
    }

    public static MessageDigest getSHA256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 is always available", e);
        }
    }

    /**
     * Hashes bytes.
     * 
     * @param md the algorithm.
     * @param bytes what to hash.
     * @return the hash in lower case hexadecimal.
     */
    public static String getHashString(final MessageDigest md, final byte[] bytes) {
        // digest also covers any bytes already passed to md by update, then resets md.
        final byte[] hash = md.digest(bytes);
        final StringBuilder sb = new StringBuilder(hash.length * 2);
        for (final byte b : hash)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
