/*
 * Tests LstCrypto's file and stream entry points: the V2 output layout byte by byte, V2 and V1
 * round trips, rejection of a wrong key, wrong associated data and altered or cut ciphertext, and
 * the messages key validation gives. The private encrypt and decrypt helpers run the stream
 * overloads over in-memory buffers, so most tests work on byte arrays, while two go through files
 * in a per-test temp directory. Test data comes from bytes, whose output depends only on its
 * length.
 */
package io.moderne.saas.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LstCryptoTest {

    /**
     * 64 hex digits, or 32 bytes, mixing lower and upper case so that
     * validateKeyAcceptsHexOfEitherCase covers both.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899AABBCCDDEEFF";
    private static final String OTHER_KEY = "ff".repeat(32);
    private static final byte[] AAD = "tenant-1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PREFIX_V2 = "MODERNE_AEADV1".getBytes(StandardCharsets.US_ASCII);
    /** Plaintext bytes in the first and in every later V2 segment. */
    private static final int FIRST_SEGMENT = 1024 * 1024 - 16 - 40;
    private static final int SEGMENT = 1024 * 1024 - 16;

    @TempDir
    Path dir;

    @Test
    void encryptWritesV2() throws IOException {
        // 1000 bytes fit in the first segment, so the file is 14 prefix + 40 header + 1000
        // plaintext + 16 tag = 1070 bytes.
        Path plain = Files.write(dir.resolve("plain"), bytes(1000));
        Path encrypted = dir.resolve("encrypted");
        LstCrypto.encrypt(KEY, plain, encrypted);
        byte[] fileOut = Files.readAllBytes(encrypted);
        assertArrayEquals(PREFIX_V2, Arrays.copyOf(fileOut, 14));
        assertEquals(14 + 40 + 1000 + 16, fileOut.length);

        // Empty input still yields a whole segment: 14 + 40 + 0 + 16 = 70 bytes.
        byte[] streamOut = encrypt(new byte[0], AAD);
        assertArrayEquals(PREFIX_V2, Arrays.copyOf(streamOut, 14));
        assertEquals(70, streamOut.length);
    }

    @Test
    void encryptWithInvalidKeyWritesNothing() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThrows(IllegalArgumentException.class,
                () -> LstCrypto.encrypt("abc", new ByteArrayInputStream(bytes(10)), out));
        // The key must be rejected before any prefix byte reaches the stream.
        assertEquals(0, out.size());
    }

    @Test
    void decryptV2RoundTripsOverSeveralSegments() throws IOException {
        // 3145733 bytes make 1048520 in the first segment, two full segments of 1048560 and a last
        // one of 93.
        byte[] data = bytes(3 * 1024 * 1024 + 5);
        Path plain = Files.write(dir.resolve("plain"), data);
        Path encrypted = dir.resolve("encrypted");
        Path decrypted = dir.resolve("decrypted");
        LstCrypto.encrypt(KEY, plain, encrypted, AAD);
        LstCrypto.decrypt(KEY, encrypted, decrypted, AAD);
        assertArrayEquals(data, Files.readAllBytes(decrypted));

        // Ends exactly on a segment boundary, so the last segment is empty.
        byte[] boundary = bytes(FIRST_SEGMENT + SEGMENT);
        assertArrayEquals(boundary, decrypt(KEY, encrypt(boundary, new byte[0]), new byte[0]));
    }

    @Test
    void decryptV2RejectsTamperedInput() throws IOException {
        // Two segments: a full first one and a second of 100 plaintext bytes plus its 16-byte tag.
        byte[] data = bytes(FIRST_SEGMENT + 100);
        byte[] ciphertext = encrypt(data, AAD);
        // Wrong or missing associated data and a wrong key must all surface as IOException, not a
        // crypto exception.
        assertThrows(IOException.class, () -> decrypt(KEY, ciphertext, "other".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IOException.class, () -> decrypt(KEY, ciphertext, new byte[0]));
        assertThrows(IOException.class, () -> decrypt(OTHER_KEY, ciphertext, AAD));

        byte[] flipped = ciphertext.clone();
        // Flips one bit of the final tag.
        flipped[flipped.length - 1] ^= 1;
        assertThrows(IOException.class, () -> decrypt(KEY, flipped, AAD));

        // Cutting 116 bytes removes the whole second segment, so the stream ends cleanly after a
        // segment not marked last.
        byte[] lastSegmentDropped = Arrays.copyOf(ciphertext, ciphertext.length - 100 - 16);
        assertThrows(IOException.class, () -> decrypt(KEY, lastSegmentDropped, AAD));
    }

    @Test
    void decryptV1RoundTripsIgnoringAad() throws IOException {
        byte[] data = bytes(20000);
        ByteArrayOutputStream v1 = new ByteArrayOutputStream();
        // Legacy format, told apart from V2 by its 14-byte prefix.
        LstCrypto.encryptV1ForTesting(KEY, new ByteArrayInputStream(data), v1);
        byte[] ciphertext = v1.toByteArray();
        assertArrayEquals("MODERNE_SECURE".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(ciphertext, 14));
        assertArrayEquals(data, decrypt(KEY, ciphertext, new byte[0]));
        // V1 decryption accepts any associated data.
        assertArrayEquals(data, decrypt(KEY, ciphertext, AAD));

        // Byte 40 lies past the prefix, so this checks that V1 content is authenticated too.
        ciphertext[40] ^= 1;
        assertThrows(IOException.class, () -> decrypt(KEY, ciphertext, new byte[0]));
    }

    @Test
    void decryptRejectsUnknownOrShortPrefix() {
        IOException unknown = assertThrows(IOException.class,
                () -> decrypt(KEY, "NOT_AN_LST_FILE_AT_ALL".getBytes(StandardCharsets.US_ASCII), new byte[0]));
        assertTrue(unknown.getMessage().contains("NOT_AN_LST_FI"));
        // Thirteen bytes match V2 so far but stop one short of a full prefix.
        assertThrows(IOException.class, () -> decrypt(KEY, Arrays.copyOf(PREFIX_V2, 13), new byte[0]));
    }

    @Test
    void validateKeyAcceptsHexOfEitherCase() {
        LstCrypto.validateKey(KEY);
    }

    @Test
    void validateKeyNamesTheFault() {
        assertTrue(invalidKeyMessage(null).contains("empty"));
        assertTrue(invalidKeyMessage("").contains("empty"));
        assertTrue(invalidKeyMessage("ab").contains("got 2"));
        // The last digit is replaced, so the message must give the bad character and its
        // zero-based position.
        assertTrue(invalidKeyMessage(KEY.substring(0, 63) + "g").contains("'g' at position 63"));
    }

    private static String invalidKeyMessage(String key) {
        return assertThrows(IllegalArgumentException.class, () -> LstCrypto.validateKey(key)).getMessage();
    }

    private static byte[] encrypt(byte[] data, byte[] aad) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LstCrypto.encrypt(KEY, new ByteArrayInputStream(data), out, aad);
        return out.toByteArray();
    }

    private static byte[] decrypt(String key, byte[] ciphertext, byte[] aad) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LstCrypto.decrypt(key, new ByteArrayInputStream(ciphertext), out, aad);
        return out.toByteArray();
    }

    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        // Seeding with the length makes equal lengths give equal bytes on every run.
        new Random(length).nextBytes(data);
        return data;
    }
}
