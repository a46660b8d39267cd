package io.moderne.saas.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-GCM encryption/decryption for LST files with format versioning.
 *
 * <h2>Versions</h2>
 *
 * <ul>
 * <li><b>V2 (current write format)</b> &mdash; Streaming AEAD construction
 * provided by {@link StreamingAeadAesGcmHkdf}. The supplied AAD is bound into
 * the derived per-stream key.
 * Prefix: {@code MODERNE_AEADV1}, then the stream header, then per-segment
 * AES-GCM ciphertexts.</li>
 * <li><b>V1 (legacy)</b> &mdash; Prefix: {@code MODERNE_SECURE}, followed by
 * a 16-byte random IV and a single-shot AES-GCM ciphertext. No AAD.</li>
 * </ul>
 *
 * <h2>AAD (additional authenticated data)</h2>
 *
 * Every encrypt/decrypt operation accepts an AAD parameter ({@code byte[]}).
 * Pass {@code new byte[0]} to opt out. Mismatched AAD on a V2 decrypt fails
 * authentication with an {@link IOException}.
 *
 * <h2>Format details</h2>
 *
 * <pre>{@code
 * Version | Prefix Length | Total Header | Header Layout                           | Segment Size
 * --------|---------------|--------------|-----------------------------------------|-------------
 * V2      | 14 bytes      | 1+keySize+7  | [1B: totalHeaderLength]                 | 1 MB ciphertext
 *         |               |              | [keySize B: HKDF salt]                  | (1,048,560 B
 *         |               |              | [7B: random nonce prefix]               | plaintext)
 *         |               |              |                                         |
 * V1      | 14 bytes      | 16 bytes     | [16B: random IV]                        | N/A (single-shot)
 * }</pre>
 */
public final class LstCrypto {

    /**
     * Both prefixes are 14 ASCII bytes. PREFIX_LENGTH must match them, because decrypt reads
     * exactly that many bytes before picking a version.
     */
    private static final byte[] PREFIX_V1 = "MODERNE_SECURE".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PREFIX_V2 = "MODERNE_AEADV1".getBytes(StandardCharsets.US_ASCII);
    private static final int PREFIX_LENGTH = 14;
    private static final int V1_IV_LENGTH = 16;
    private static final int V1_GCM_TAG_BITS = 128;
    private static final int V1_BUFFER_SIZE = 8192;
    private static final int FILE_BUFFER_SIZE = 65536;

    /**
     * Each V2 ciphertext segment is 1,048,576 bytes, which leaves 1,048,560 plaintext bytes after
     * the 16-byte tag. The first segment also carries the 40-byte header (1 + 32 + 7), so it holds
     * 1,048,520.
     */
    private static final int V2_SEGMENT_SIZE = 1024 * 1024; // 1 MB
    private static final int V2_KEY_SIZE = 32; // AES-256

    /**
     * 64 hex characters decode to 32 bytes, which is what StreamingAeadAesGcmHkdf requires of ikm
     * when keySize is V2_KEY_SIZE.
     */
    private static final int KEY_LENGTH_HEX = 64;
    private static final byte[] EMPTY_AAD = new byte[0];

    private LstCrypto() {
    }

    // ------------------------------------------------------------------
    // Public API — file overloads
    // ------------------------------------------------------------------

    /** Encrypts {@code plainFile} → {@code encryptedFile} in the V2 format with no AAD. */
    public static void encrypt(String hexKey, Path plainFile, Path encryptedFile) throws IOException {
        encrypt(hexKey, plainFile, encryptedFile, EMPTY_AAD);
    }

    /** Encrypts {@code plainFile} → {@code encryptedFile} in the V2 format authenticated over {@code aad}. */
    public static void encrypt(String hexKey, Path plainFile, Path encryptedFile, byte[] aad) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(plainFile), FILE_BUFFER_SIZE);
             OutputStream os = new BufferedOutputStream(Files.newOutputStream(encryptedFile), FILE_BUFFER_SIZE)) {
            encrypt(hexKey, in, os, aad);
        }
    }

    /** Decrypts {@code encryptedFile} → {@code decryptedFile}; auto-detects V1 / V2 by magic prefix. */
    public static void decrypt(String hexKey, Path encryptedFile, Path decryptedFile) throws IOException {
        decrypt(hexKey, encryptedFile, decryptedFile, EMPTY_AAD);
    }

    /** Decrypts {@code encryptedFile} → {@code decryptedFile} verifying {@code aad}. */
    public static void decrypt(String hexKey, Path encryptedFile, Path decryptedFile, byte[] aad) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(encryptedFile), FILE_BUFFER_SIZE);
             OutputStream os = new BufferedOutputStream(Files.newOutputStream(decryptedFile), FILE_BUFFER_SIZE)) {
            decrypt(hexKey, in, os, aad);
        }
    }

    // ------------------------------------------------------------------
    // Public API — stream overloads
    // ------------------------------------------------------------------

    /**
     * Encrypts {@code plain} into {@code encrypted} with no AAD.
     *
     * <p>Equivalent to {@code encrypt(hexKey, plain, encrypted, EMPTY_AAD)}.
     */
    public static void encrypt(String hexKey, InputStream plain, OutputStream encrypted) throws IOException {
        encrypt(hexKey, plain, encrypted, EMPTY_AAD);
    }

    /**
     * Encrypts {@code plain} into {@code encrypted} with V2 framing,
     * authenticated over {@code aad}.
     */
    public static void encrypt(String hexKey, InputStream plain, OutputStream encrypted, byte[] aad) throws IOException {
        // The key is parsed before the prefix is written, so an invalid key throws
        // IllegalArgumentException with nothing written.
        byte[] keyBytes = parseKey(hexKey);
        encrypted.write(PREFIX_V2);
        try {
            StreamingAeadAesGcmHkdf aead = new StreamingAeadAesGcmHkdf(keyBytes, V2_KEY_SIZE, V2_SEGMENT_SIZE);
            OutputStream cipherOut = aead.newEncryptingStream(encrypted, aad);
            // Empty input still produces output: a 14-byte prefix, a 40-byte header and one
            // 16-byte tag-only segment, 70 bytes in all.
            plain.transferTo(cipherOut);
            // Closing the encrypting stream emits the final segment flagged as last; without it
            // the output cannot be decrypted. It does not close encrypted, which stays with the
            // caller.
            cipherOut.close();
        } catch (GeneralSecurityException e) {
            throw new IOException("AES-GCM encryption failed", e);
        }
    }

    /**
     * Decrypts {@code encrypted} into {@code plain} with no AAD.
     *
     * <p>Auto-detects V1 / V2 by magic prefix. Equivalent to {@code decrypt(hexKey, encrypted, plain, EMPTY_AAD)}.
     */
    public static void decrypt(String hexKey, InputStream encrypted, OutputStream plain) throws IOException {
        decrypt(hexKey, encrypted, plain, EMPTY_AAD);
    }

    /**
     * Decrypts {@code encrypted} into {@code plain}, verifying {@code aad}. Auto-detects V1 / V2.
     */
    public static void decrypt(String hexKey, InputStream encrypted, OutputStream plain, byte[] aad) throws IOException {
        byte[] keyBytes = parseKey(hexKey);
        byte[] prefix = readExact(encrypted, PREFIX_LENGTH, "Encrypted stream too short — missing header");
        if (Arrays.equals(prefix, PREFIX_V2)) {
            // Segments are authenticated one at a time, so plaintext from earlier segments is
            // already in plain when a later segment fails. Discard the output whenever this
            // throws.
            decryptV2(keyBytes, encrypted, plain, aad);
        } else if (Arrays.equals(prefix, PREFIX_V1)) {
            // V1 has no AAD, so the aad argument has no effect on V1 input.
            decryptV1(keyBytes, encrypted, plain);
        } else {
            throw new IOException("Unrecognized LST encryption format — prefix: " + new String(prefix, StandardCharsets.US_ASCII));
        }
    }

    // ------------------------------------------------------------------
    // V2 — streaming AEAD
    // ------------------------------------------------------------------

    private static void decryptV2(byte[] keyBytes, InputStream in, OutputStream out, byte[] aad) throws IOException {
        try {
            StreamingAeadAesGcmHkdf aead = new StreamingAeadAesGcmHkdf(keyBytes, V2_KEY_SIZE, V2_SEGMENT_SIZE);
            // Closing plainIn does not close the caller's stream.
            try (InputStream plainIn = aead.newDecryptingStream(in, aad)) {
                plainIn.transferTo(out);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("AES-GCM decryption failed — wrong key, wrong AAD, or corrupted data", e);
        }
    }

    // ------------------------------------------------------------------
    // V1 — legacy single-shot
    // ------------------------------------------------------------------

    private static void decryptV1(byte[] keyBytes, InputStream in, OutputStream out) throws IOException {
        byte[] iv = readExact(in, V1_IV_LENGTH, "Encrypted file too short — missing IV");
        try {
            runV1Cipher(false, keyBytes, iv, in, out);
        } catch (InvalidCipherTextException e) {
            throw new IOException("AES-GCM decryption failed — wrong key or corrupted data", e);
        }
    }

    /**
     * Encrypts using the legacy V1 format (single-shot AES-GCM).
     *
     * <p>Package-private; the public {@link #encrypt(String, InputStream, OutputStream)}
     * always writes V2.
     */
    static void encryptV1ForTesting(String hexKey, InputStream plain, OutputStream encrypted) throws IOException {
        byte[] keyBytes = parseKey(hexKey);
        byte[] iv = new byte[V1_IV_LENGTH];
        // The IV is written right after the prefix so decryptV1 can read it back before the
        // ciphertext.
        new SecureRandom().nextBytes(iv);

        encrypted.write(PREFIX_V1);
        encrypted.write(iv);

        try {
            runV1Cipher(true, keyBytes, iv, plain, encrypted);
        } catch (InvalidCipherTextException e) {
            throw new IOException("AES-GCM encryption failed", e);
        }
    }

    private static void runV1Cipher(boolean encrypting, byte[] keyBytes, byte[] iv,
                                    InputStream in, OutputStream out)
            throws IOException, InvalidCipherTextException {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypting, new AEADParameters(new KeyParameter(keyBytes), V1_GCM_TAG_BITS, iv));

        byte[] inBuf = new byte[V1_BUFFER_SIZE];
        // Sized for one read chunk plus the 16-byte tag length.
        byte[] outBuf = new byte[V1_BUFFER_SIZE + V1_GCM_TAG_BITS / 8];

        int read;
        // Decrypted bytes leave processBytes before doFinal checks the tag, so after a V1
        // authentication failure out already holds unverified bytes.
        while ((read = in.read(inBuf)) != -1) {
            int n = cipher.processBytes(inBuf, 0, read, outBuf, 0);
            if (n > 0) {
                out.write(outBuf, 0, n);
            }
        }

        // When encrypting, doFinal appends the 16-byte tag. When decrypting, it checks the tag and
        // throws InvalidCipherTextException on mismatch.
        int finalLen = cipher.doFinal(outBuf, 0);
        if (finalLen > 0) {
            out.write(outBuf, 0, finalLen);
        }
    }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    public static void validateKey(String hexKey) {
        // Null, a wrong length or any non-hex character throws IllegalArgumentException, so only
        // 64 valid hex digits of either case reach parseHex.
        if (hexKey == null || hexKey.isEmpty()) {
            throw new IllegalArgumentException("Symmetric key must not be empty");
        }
        if (hexKey.length() != KEY_LENGTH_HEX) {
            throw new IllegalArgumentException(
                    "Symmetric key must be " + KEY_LENGTH_HEX + " hex characters (256-bit), got " + hexKey.length());
        }
        for (int i = 0; i < hexKey.length(); i++) {
            char c = hexKey.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                throw new IllegalArgumentException(
                        "Symmetric key contains invalid hex character '" + c + "' at position " + i);
            }
        }
    }

    private static byte[] readExact(InputStream in, int length, String errorMessage) throws IOException {
        byte[] buf = new byte[length];
        // readNBytes blocks until it has length bytes or reaches end of stream, so a short count
        // always means the input ended early.
        if (in.readNBytes(buf, 0, length) < length) {
            throw new IOException(errorMessage);
        }
        return buf;
    }

    private static byte[] parseKey(String hexKey) {
        validateKey(hexKey);
        return HexFormat.of().parseHex(hexKey);
    }
}
