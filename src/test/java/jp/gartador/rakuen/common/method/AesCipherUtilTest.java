package jp.gartador.rakuen.common.method;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** An AES-CBC file reads back with its key and IV, and the file is let go of, read or refused. */
public class AesCipherUtilTest {

    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    private static final String IV = "0f0e0d0c0b0a09080706050403020100";

    @Test
    public void aFileIsDecryptedAndLetGoOfEvenWithTheWrongKey() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AesCipherUtil.hexToBytes(KEY), "AES"),
                new IvParameterSpec(AesCipherUtil.hexToBytes(IV)));
        File file = File.createTempFile("aes", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), cipher.doFinal("スタンプ 1234".getBytes(UTF_8)));

        assertEquals("スタンプ 1234", new String(AesCipherUtil.decryptFile(KEY, IV, file.getPath()), UTF_8));
        assertFalse(isOpen(file));

        try {
            AesCipherUtil.decryptFile("ffffffffffffffffffffffffffffffff", IV, file.getPath());
        } catch (IOException wrongPadding) {
            // a wrong key shows as a padding error
        }
        assertFalse(isOpen(file));
    }

    /** Whether this process still holds the file open (Linux: /proc/self/fd). */
    private static boolean isOpen(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(target)) return true;
                } catch (IOException closedMeanwhile) {
                    // the listing's own descriptor, or one closed since
                }
            }
        }
        return false;
    }
}
