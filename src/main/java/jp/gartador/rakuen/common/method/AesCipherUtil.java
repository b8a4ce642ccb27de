/*
 * Decrypts an AES/CBC/PKCS5Padding file into memory, using a key and an IV that arrive as hex
 * text. decryptFile first runs both strings through hexToBytes, then builds the cipher and pulls
 * the whole file through a CipherInputStream into one byte array.
 */
package jp.gartador.rakuen.common.method;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstract with only static members, so callers use it without creating an instance.
 */
public abstract class AesCipherUtil {
    public static byte[] decryptFile(String secretKey, String ivParameterKey, String filepath) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] enBytes;

        // The file stream is wrapped so Sentry can record file I/O; it is closed however the read ends.
        try (FileInputStream readStream = SentryFileInputStream.Factory.create(new FileInputStream(filepath), filepath)) {
            //get ivParameterKey and secretkey for AES CBC PKCS5 Padding byte[]
            byte[] bytesIvParameterKey = hexToBytes(ivParameterKey);
            // The key length picks the AES variant: 32 hex chars give 16 bytes (AES-128), and 64
            // hex chars give 32 bytes (AES-256). Any other byte length makes cipher.init throw
            // InvalidKeyException.
            byte[] bytesSecretKey = hexToBytes(secretKey);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(bytesIvParameterKey);
            SecretKeySpec secretKeySpec = new SecretKeySpec(bytesSecretKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            } catch (InvalidAlgorithmParameterException e) {
            }

            // The cipher stream removes the PKCS5 padding when it reaches the end of the file, so
            // the collected bytes are exactly the plaintext.
            CipherInputStream cipherInputStream = new CipherInputStream(readStream, cipher);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                // Each read returns up to 4096 plaintext bytes, and -1 only after the final block
                // has been decrypted.
                int read = cipherInputStream.read(buffer, 0, 4096);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.flush();
            enBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.flush();

            return enBytes;
        }
    }

    /**
     * Turns each pair of hex chars into one byte, high nibble first, so "1f" becomes 1*16+15 = 31.
     * Upper and lower case both work. The input must have an even length, because an odd length
     * reads past the last char and throws StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }
}
