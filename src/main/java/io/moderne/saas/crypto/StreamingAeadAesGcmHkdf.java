package io.moderne.saas.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streaming AEAD construction over {@code AES/GCM/NoPadding + HKDF-SHA256}.
 *
 * <p>The construction derives a per-stream AES key by feeding a master key plus
 * a fresh random {@code keySize}-byte salt (and the AAD as HKDF info) through
 * HKDF-SHA256, then streams ciphertext as a series of independently-authenticated
 * AES-GCM segments. Each segment carries its own 16-byte authentication tag and
 * uses an IV derived from a 7-byte per-stream random nonce prefix concatenated
 * with a 4-byte big-endian segment counter and a 1-byte "last segment" flag.
 * This prevents intra-stream truncation and reordering (only the final segment
 * can set the last-segment flag).
 *
 * <p>Wire format (header + sequential segments):
 *
 * <pre>
 *   byte[0]                           : headerLength (unsigned)
 *   bytes[1..1+keySize]               : HKDF salt
 *   bytes[1+keySize..1+keySize+7]     : random nonce prefix
 *   bytes[headerLength..headerLength+seg1Size] : ciphertext segment 1
 *   bytes[next..next+seg2Size]        : ciphertext segment 2 ...
 * </pre>
 */
public final class StreamingAeadAesGcmHkdf {

    private static final int NONCE_PREFIX_BYTES = 7;
    private static final int TAG_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int GCM_TAG_BITS = 8 * TAG_BYTES;

    private static final String HKDF_HMAC = "HmacSHA256";
    private static final String GCM_TRANSFORMATION = "AES/GCM/NoPadding";

    private final byte[] ikm;
    private final int keySize;
    private final int ciphertextSegmentSize;

    /**
     * @param ikm                    input key material (the master key)
     * @param keySize                derived AES key size; must be 16, 24, or 32
     * @param ciphertextSegmentSize  ciphertext buffer size used for both
     *                               encryption output and decryption input
     */
    public StreamingAeadAesGcmHkdf(byte[] ikm, int keySize, int ciphertextSegmentSize) {
        // The master key length must equal keySize; LstCrypto's 32-byte key with keySize 32
        // passes.
        if (ikm.length != keySize) {
            throw new IllegalArgumentException(
                    "ikm length " + ikm.length + " != keySize " + keySize);
        }
        if (keySize != 16 && keySize != 24 && keySize != 32) {
            throw new IllegalArgumentException(
                    "keySize must be 16, 24, or 32; got " + keySize);
        }
        int headerLen = 1 + keySize + NONCE_PREFIX_BYTES;
        // Every segment must hold the tag, and the first must also hold the header. Otherwise the
        // first plaintext segment would be empty or negative in size.
        if (ciphertextSegmentSize <= headerLen + TAG_BYTES) {
            throw new IllegalArgumentException(
                    "ciphertextSegmentSize " + ciphertextSegmentSize
                    + " too small for header (" + headerLen + ") + tag (" + TAG_BYTES + ")");
        }
        this.ikm = ikm.clone();
        this.keySize = keySize;
        this.ciphertextSegmentSize = ciphertextSegmentSize;
    }

    /**
     * Wraps the given output stream in an encrypting stream.
     *
     * @param out destination of the header and ciphertext segments
     * @param aad additional authenticated data, bound into the derived key.
     *            May be empty but not {@code null}
     */
    public OutputStream newEncryptingStream(OutputStream out, byte[] aad)
            throws GeneralSecurityException, IOException {
        return new EncryptingStream(out, aad);
    }

    /**
     * Wraps the given input stream in a decrypting stream.
     */
    public InputStream newDecryptingStream(InputStream in, byte[] aad)
            throws GeneralSecurityException, IOException {
        return new DecryptingStream(in, aad);
    }

    // ---- internal layout helpers ----

    private int headerLength() {
        return 1 + keySize + NONCE_PREFIX_BYTES;
    }

    private int plaintextSegmentSize() {
        return ciphertextSegmentSize - TAG_BYTES;
    }

    private int firstPlaintextSegmentSize() {
        return ciphertextSegmentSize - TAG_BYTES - headerLength();
    }

    // ---- HKDF-SHA256 (RFC 5869) ----

    private static byte[] hkdfSha256(byte[] ikm, byte[] salt, byte[] info, int length)
            throws GeneralSecurityException {
        Mac hmac = Mac.getInstance(HKDF_HMAC);
        // An empty salt is replaced by hash-length zeros, as RFC 5869 specifies. The streams
        // always pass keySize-byte salts, so they never take this branch.
        byte[] effectiveSalt = salt.length == 0 ? new byte[hmac.getMacLength()] : salt;
        hmac.init(new SecretKeySpec(effectiveSalt, HKDF_HMAC));
        byte[] prk = hmac.doFinal(ikm);

        hmac.init(new SecretKeySpec(prk, HKDF_HMAC));
        byte[] okm = new byte[length];
        byte[] previousT = new byte[0];
        int written = 0;
        // Each round yields 32 bytes and the round counter is one byte, which caps output at 255 *
        // 32 = 8160 bytes. A keySize of at most 32 needs only one round.
        for (int i = 1; written < length; i++) {
            if (i > 255) {
                throw new GeneralSecurityException("HKDF output length too large");
            }
            hmac.update(previousT);
            // The AAD enters only as HKDF info, never as GCM AAD. A different AAD derives a
            // different key, so the first segment's tag check fails. aad must not be null.
            hmac.update(info);
            hmac.update((byte) i);
            previousT = hmac.doFinal();
            int n = Math.min(previousT.length, length - written);
            System.arraycopy(previousT, 0, okm, written, n);
            written += n;
        }
        return okm;
    }

    // ---- per-segment IV: nonce_prefix || segment_counter (4 BE) || last_flag ----

    private static byte[] segmentIv(byte[] noncePrefix, int segNum, boolean lastSegment) {
        byte[] iv = new byte[IV_BYTES];
        // With noncePrefix P and segNum 2 on a non-final segment, the IV is P || 00 00 00 02 ||
        // 00, 12 bytes in all.
        System.arraycopy(noncePrefix, 0, iv, 0, NONCE_PREFIX_BYTES);
        iv[NONCE_PREFIX_BYTES] = (byte) ((segNum >>> 24) & 0xff);
        iv[NONCE_PREFIX_BYTES + 1] = (byte) ((segNum >>> 16) & 0xff);
        iv[NONCE_PREFIX_BYTES + 2] = (byte) ((segNum >>> 8) & 0xff);
        iv[NONCE_PREFIX_BYTES + 3] = (byte) ( segNum & 0xff);
        // The last flag gives the final segment a different IV from a non-final segment with the
        // same counter. A segment authenticated as last therefore cannot be moved, and one that
        // wasn't cannot end the stream.
        iv[NONCE_PREFIX_BYTES + 4] = lastSegment ? (byte) 1 : (byte) 0;
        return iv;
    }

    // ---- encrypting stream ----

    private final class EncryptingStream extends OutputStream {

        private final OutputStream out;
        private final SecretKeySpec keySpec;
        private final Cipher cipher;
        private final byte[] noncePrefix;
        private final byte[] ptBuffer;
        private final byte[] ctBuffer;

        private int bufPos;
        private int segNum;
        private boolean firstSegment = true;
        private boolean closed;

        EncryptingStream(OutputStream out, byte[] aad) throws GeneralSecurityException, IOException {
            this.out = out;
            // A fresh salt gives every stream its own derived key. IVs then only need to be unique
            // within one stream, which the segment counter ensures.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[keySize];
            random.nextBytes(salt);
            this.noncePrefix = new byte[NONCE_PREFIX_BYTES];
            random.nextBytes(noncePrefix);

            byte[] derivedKey = hkdfSha256(ikm, salt, aad, keySize);
            this.keySpec = new SecretKeySpec(derivedKey, "AES");
            this.cipher = Cipher.getInstance(GCM_TRANSFORMATION);
            this.ptBuffer = new byte[plaintextSegmentSize()];
            this.ctBuffer = new byte[ciphertextSegmentSize];

            byte[] header = new byte[headerLength()];
            // headerLength is at most 1 + 32 + 7 = 40, so it fits in the one unsigned length byte.
            header[0] = (byte) headerLength();
            System.arraycopy(salt, 0, header, 1, salt.length);
            System.arraycopy(noncePrefix, 0, header, 1 + salt.length, noncePrefix.length);
            out.write(header);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] data, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("stream is closed");
            }
            while (len > 0) {
                int cap = currentCapacity();
                int n = Math.min(cap - bufPos, len);
                System.arraycopy(data, off, ptBuffer, bufPos, n);
                bufPos += n;
                off += n;
                len -= n;
                // A segment is emitted here only when it is full. The last segment always comes
                // from close() and is always shorter than capacity, possibly empty.
                if (bufPos == cap) {
                    emitSegment(false);
                }
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            // Always emit a final segment, even if bufPos == 0: this guarantees
            // the consumer can detect intra-stream truncation (an attacker
            // dropping trailing segments will leave the last retained
            // segment with isLast=false, which the decrypting side rejects).
            emitSegment(true);
            // Flushed so a buffered out holds the whole stream; out stays open for its owner.
            out.flush();
        }

        private int currentCapacity() {
            return firstSegment ? firstPlaintextSegmentSize() : plaintextSegmentSize();
        }

        private void emitSegment(boolean lastSegment) throws IOException {
            try {
                // Re-initialised for every segment with a new IV. The JCE GCM cipher refuses to
                // encrypt twice under the same key and IV, and segNum keeps each IV distinct.
                cipher.init(Cipher.ENCRYPT_MODE, keySpec,
                        new GCMParameterSpec(GCM_TAG_BITS, segmentIv(noncePrefix, segNum, lastSegment)));
                int n = cipher.doFinal(ptBuffer, 0, bufPos, ctBuffer, 0);
                out.write(ctBuffer, 0, n);
            } catch (GeneralSecurityException e) {
                throw new IOException("AES-GCM encryption failed", e);
            }
            bufPos = 0;
            // After the first segment the capacity grows by the header length, so the header plus
            // every non-final ciphertext segment spans exactly ciphertextSegmentSize bytes. The
            // decoder's read targets depend on this.
            firstSegment = false;
            segNum++;
        }
    }

    // ---- decrypting stream ----

    private final class DecryptingStream extends InputStream {

        private final PushbackInputStream in;
        private final SecretKeySpec keySpec;
        private final Cipher cipher;
        private final byte[] noncePrefix;
        private final byte[] ctBuffer;
        private final byte[] ptBuffer;

        private int ptLength;
        private int ptPos;
        private int segNum;
        private boolean firstSegment = true;
        private boolean eof;

        DecryptingStream(InputStream rawIn, byte[] aad) throws GeneralSecurityException, IOException {
            // A one-byte pushback is enough to undo the single-byte peek in loadNextSegment.
            this.in = new PushbackInputStream(rawIn, 1);

            int hdrLen = in.read();
            if (hdrLen == -1) {
                throw new IOException("Encrypted stream too short — missing header");
            }
            // A mismatched length byte means a different keySize or a corrupt header. It is
            // rejected before any key derivation.
            if (hdrLen != headerLength()) {
                throw new IOException("Unexpected V2 header length: " + hdrLen
                        + " (expected " + headerLength() + ")");
            }

            byte[] salt = readExact(in, keySize, "salt");
            this.noncePrefix = readExact(in, NONCE_PREFIX_BYTES, "nonce prefix");

            byte[] derivedKey = hkdfSha256(ikm, salt, aad, keySize);
            this.keySpec = new SecretKeySpec(derivedKey, "AES");
            this.cipher = Cipher.getInstance(GCM_TRANSFORMATION);
            this.ctBuffer = new byte[ciphertextSegmentSize];
            this.ptBuffer = new byte[plaintextSegmentSize()];
        }

        @Override
        public int read() throws IOException {
            if (ptPos == ptLength) {
                if (eof) {
                    return -1;
                }
                loadNextSegment();
                // An empty final segment decrypts to zero bytes and ends the stream. This happens
                // when the data exactly filled the previous segment, or when there was no data at
                // all.
                if (ptLength == 0 && eof) {
                    return -1;
                }
            }
            return ptBuffer[ptPos++] & 0xFF;
        }

        @Override
        public int read(byte[] dest, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (ptPos == ptLength) {
                if (eof) {
                    return -1;
                }
                loadNextSegment();
                if (ptLength == 0 && eof) {
                    return -1;
                }
            }
            int n = Math.min(ptLength - ptPos, len);
            System.arraycopy(ptBuffer, ptPos, dest, off, n);
            ptPos += n;
            return n;
        }

        private void loadNextSegment() throws IOException {
            int target = firstSegment
                    ? (ciphertextSegmentSize - headerLength())
                    : ciphertextSegmentSize;

            int got = in.readNBytes(ctBuffer, 0, target);
            boolean last;
            // A full-length read followed by end of stream is also treated as last. The encoder
            // never writes a full-size last segment, so a stream cut at a segment boundary fails
            // the tag check instead of ending quietly. An empty body after the header also fails,
            // because GCM needs at least the 16 tag bytes.
            if (got < target) {
                last = true; // short read == last segment
            } else {
                int peek = in.read();
                last = (peek == -1);
                if (!last) {
                    in.unread(peek);
                }
            }

            decryptSegment(got, last);
            firstSegment = false;
            segNum++;
            if (last) {
                eof = true;
            }
        }

        private void decryptSegment(int ctLen, boolean lastSegment) throws IOException {
            try {
                cipher.init(Cipher.DECRYPT_MODE, keySpec,
                        new GCMParameterSpec(GCM_TAG_BITS, segmentIv(noncePrefix, segNum, lastSegment)));
                // This segment's plaintext is available only once its tag verifies; a failure
                // throws before ptLength or ptPos change.
                ptLength = cipher.doFinal(ctBuffer, 0, ctLen, ptBuffer, 0);
                ptPos = 0;
            } catch (GeneralSecurityException e) {
                throw new IOException(
                        "AES-GCM decryption failed — wrong key, wrong AAD, or corrupted data", e);
            }
        }

        private static byte[] readExact(InputStream in, int n, String what) throws IOException {
            byte[] buf = new byte[n];
            if (in.readNBytes(buf, 0, n) < n) {
                throw new IOException("Encrypted stream too short — missing " + what);
            }
            return buf;
        }
    }
}
