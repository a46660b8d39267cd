import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import io.moderne.saas.crypto.LstCrypto;

/**
 * Example: encrypts or decrypts one file with {@link LstCrypto}.
 *
 * <p>Usage: {@code encrypt|decrypt <hex key> <input file> <output file> [aad]}
 */
public final class LstCryptoExample {

    public static void main(String[] args) throws IOException {
        if (args.length < 4 || args.length > 5 || !(args[0].equals("encrypt") || args[0].equals("decrypt"))) {
            System.err.println("Usage: encrypt|decrypt <hex key> <input file> <output file> [aad]");
            System.exit(2);
        }
        Path input = Path.of(args[2]);
        Path output = Path.of(args[3]);
        byte[] aad = args.length == 5 ? args[4].getBytes(StandardCharsets.UTF_8) : new byte[0];
        try {
            if (args[0].equals("encrypt")) {
                LstCrypto.encrypt(args[1], input, output, aad);
            } else {
                LstCrypto.decrypt(args[1], input, output, aad);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A failed decrypt may have written unverified plaintext, so the output is discarded.
            Files.deleteIfExists(output);
            System.err.println(args[0] + " failed: " + e.getMessage());
            System.exit(1);
        }
        System.out.println(args[0] + "ed " + input + " (" + Files.size(input) + " bytes) to "
                + output + " (" + Files.size(output) + " bytes)");
    }
}
