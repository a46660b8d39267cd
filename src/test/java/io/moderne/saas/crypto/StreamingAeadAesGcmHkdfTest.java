/*
 * Tests StreamingAeadAesGcmHkdf directly with a 64-byte segment, so a few hundred bytes span
 * several segments and byte offsets in the ciphertext line up with segment boundaries. Each case
 * builds an instance from a key, a key size and the segment size, runs the private encrypt helper
 * through a buffered sink and the decrypt helper through readAllBytes, and checks round trips, the
 * rejection of swapped or cut segments and headers from another key size, and invalid constructor
 * arguments.
 */
package io.moderne.saas.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StreamingAeadAesGcmHkdfTest {

    /** With keySize 16 the header is 24 bytes, so the first segment holds 24 and every later one 48 plaintext bytes. */
    private static final int SEGMENT_SIZE = 64;
    private static final byte[] AAD = "aad".getBytes(StandardCharsets.UTF_8);

    @Test
    void roundTripsManySegmentsForEachKeySize() throws Exception {
        byte[] data = bytes(1000);
        // Later segments hold 64 - 16 = 48 plaintext bytes for every key size, so 1000 bytes span
        // many segments each time.
        for (int keySize : new int[] {16, 24, 32}) {
            StreamingAeadAesGcmHkdf aead = new StreamingAeadAesGcmHkdf(bytes(keySize), keySize, SEGMENT_SIZE);
            assertArrayEquals(data, decrypt(aead, encrypt(aead, data)));
        }
    }

    @Test
    void rejectsReorderedOrTruncatedSegments() throws Exception {
        StreamingAeadAesGcmHkdf aead = new StreamingAeadAesGcmHkdf(bytes(16), 16, SEGMENT_SIZE);
        // 24 + 48 + 48 + 10 plaintext bytes: header and first segment, two full segments, a short last one.
        byte[] ciphertext = encrypt(aead, bytes(130));

        byte[] swapped = ciphertext.clone();
        // Swaps the second and third segments, bytes 64 to 127 and 128 to 191; each stays intact
        // on its own, yet decryption must fail.
        System.arraycopy(ciphertext, 2 * SEGMENT_SIZE, swapped, SEGMENT_SIZE, SEGMENT_SIZE);
        System.arraycopy(ciphertext, SEGMENT_SIZE, swapped, 2 * SEGMENT_SIZE, SEGMENT_SIZE);
        assertThrows(IOException.class, () -> decrypt(aead, swapped));

        // Keeps 192 of the 218 bytes, dropping the 26-byte final segment, so the stream ends on a
        // full segment not marked last.
        assertThrows(IOException.class, () -> decrypt(aead, Arrays.copyOf(ciphertext, 3 * SEGMENT_SIZE)));
    }

    @Test
    void rejectsHeaderLengthOfAnotherKeySize() throws Exception {
        StreamingAeadAesGcmHkdf aead16 = new StreamingAeadAesGcmHkdf(bytes(16), 16, SEGMENT_SIZE);
        StreamingAeadAesGcmHkdf aead32 = new StreamingAeadAesGcmHkdf(bytes(32), 32, SEGMENT_SIZE);
        // The 24-byte header from a 16-byte key must be rejected as IOException, not decrypted as
        // garbage.
        assertThrows(IOException.class, () -> decrypt(aead32, encrypt(aead16, bytes(10))));
    }

    @Test
    void constructorRejectsInvalidParameters() {
        // The key holds 16 bytes while the declared size is 32.
        assertThrows(IllegalArgumentException.class, () -> new StreamingAeadAesGcmHkdf(bytes(16), 32, SEGMENT_SIZE));
        // 20 is not an AES key size, even when key and declared size agree.
        assertThrows(IllegalArgumentException.class, () -> new StreamingAeadAesGcmHkdf(bytes(20), 20, SEGMENT_SIZE));
        // The header (1 + 16 + 7) and the tag (16) need more than 40 bytes.
        assertThrows(IllegalArgumentException.class, () -> new StreamingAeadAesGcmHkdf(bytes(16), 16, 40));
    }

    private static byte[] encrypt(StreamingAeadAesGcmHkdf aead, byte[] data)
            throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Buffered, so out holds the whole ciphertext only if closing the encrypting stream flushes.
        try (OutputStream cipherOut = aead.newEncryptingStream(new BufferedOutputStream(out), AAD)) {
            // One write of the whole array; the stream splits it into segments.
            cipherOut.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] decrypt(StreamingAeadAesGcmHkdf aead, byte[] ciphertext)
            throws GeneralSecurityException, IOException {
        try (InputStream plainIn = aead.newDecryptingStream(new ByteArrayInputStream(ciphertext), AAD)) {
            // Authentication failures surface as IOException while reading.
            return plainIn.readAllBytes();
        }
    }

    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }
}
