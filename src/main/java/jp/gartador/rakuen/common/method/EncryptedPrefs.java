/*
 * Holds two separate AES features. readAssetFile decrypts an app asset with a key and IV read from
 * a Base64 JSON asset. initKeys, encrypt and decrypt keep an AES key and IV in SharedPreferences
 * and use them to turn strings into URL-safe Base64 ciphertext and back. The static key, iv and
 * basekey fields are shared by all callers, and encrypt and decrypt load them through initKeys on
 * first use. md5Hex is a standalone hex digest helper.
 */
package jp.gartador.rakuen.common.method;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.settings.AppCommonData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedPrefs {
    private Context context;
    private static SecretKeySpec basekey;
    /**
     * key and iv are the only state encrypt and decrypt use. They stay null until initKeys
     * succeeds.
     */
    private static SecretKeySpec key;
    /**
     * Applies only to basekey. key is generated with 256 bits.
     */
    private static int keySize = 128;
    private static IvParameterSpec iv;

    public static String readAsset(Context context) {
        // Decrypts the default asset data/data.dat.
        return readAssetFile(context, null);
    }

    public static String readAssetFile(Context context, String filename) {
        char[] letters;
        char[] lettersiv;
        InputStream is;
        InputStream is2 = null;
        StringBuilder result = new StringBuilder();
        try {
            // The key material comes from a Base64-encoded JSON object, whose text is read by
            // CommonMethod.readAssetFile.
            byte[] data = Base64.decode(CommonMethod.readAssetFile(context, "data", "data2.dat").getBytes(), Base64.DEFAULT);
            String json = new String(data);
            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> iterator = jsonObj.keys();
            String k = "";
            String iv = "";
            while (iterator.hasNext()) {
                String key = iterator.next();
                // The first value read goes to k, and each later value overwrites iv, so with more
                // than two entries only the last one lands in iv.
                if (k.equals("")) {
                    k = jsonObj.getString(key);

                } else {
                    iv = jsonObj.getString(key);
                }
            }
            // The longer hex string is used as the key and the shorter as the IV. For example, 64
            // and 32 hex chars give a 32-byte key and a 16-byte IV.
            if (k.length() > iv.length()) {
                letters = k.toCharArray();
                lettersiv = iv.toCharArray();
            } else {
                letters = iv.toCharArray();
                lettersiv = k.toCharArray();
            }
            byte[] rawKey = Hex.decodeHex(letters);
            byte[] rawIv = Hex.decodeHex(lettersiv);
            if (filename == null || filename.length() == 0) {
                is = context.getAssets().open("data/data.dat");
            } else {
                is = context.getAssets().open(filename);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            Key skeySpec = new SecretKeySpec(rawKey, "AES");
            // Only the first block-size (16) bytes of rawIv are used, so a longer IV string is cut
            // to 16 bytes.
            AlgorithmParameterSpec iv2 = new IvParameterSpec(rawIv, 0, cipher.getBlockSize());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv2);
            is2 = new CipherInputStream(is, cipher);
            byte[] buf = new byte[1024];
            // Each chunk of up to 1024 decrypted bytes is decoded as UTF-8 on its own and appended
            // to result.
            for (int i = is2.read(buf); i > -1; i = is2.read(buf)) {
                result.append(new String(buf, 0, i, "UTF-8"));
            }


        } catch (FileNotFoundException e) {
        } catch (NoSuchAlgorithmException e2) {
        } catch (DecoderException e3) {
        } catch (InvalidKeyException e4) {
        } catch (InvalidAlgorithmParameterException e5) {
        } catch (NoSuchPaddingException e6) {
        } catch (UnsupportedEncodingException e7) {
        } catch (IOException e8) {
        } catch (JSONException e9) {
        } finally {
            if (is2 != null) {
                try {
                    is2.close();
                } catch (IOException e11) {
                }
            }
        }

        // Every listed exception is swallowed, so a failure returns whatever text was collected
        // before it. That can be an empty string.
        return result.toString();
    }

    public EncryptedPrefs(Context context) {
        this.context = context;
    }

    public static String md5Hex(String message) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] b = message.getBytes("UTF-8");
        byte[] bytes = MessageDigest.getInstance("MD5").digest(b);
        BigInteger number = new BigInteger(1, bytes);
        // BigInteger(1, …) reads the digest as positive, and %032x pads leading zeros, so the
        // result is always 32 lowercase hex chars.
        String md5 = String.format("%032x", number);
        return md5;
    }

    /**
     * Loads the persisted keys or creates them. The Base64 flags NO_WRAP|URL_SAFE must match on
     * both encode and decode.
     */
    public static void initKeys(Context baseContext) {
        // The preferences file is named from the app's pref key and container app id joined by
        // "_". All three entries (SECRET_KEY, SECRET_AES_KEY, SECRET_AES_IV) are read from and
        // written to this file.
        SharedPreferences prefs = baseContext.getSharedPreferences(AppCommonData.getInstance().getPrefKey() + "_" + AppCommonData.getInstance().getContainerAppId(), Context.MODE_PRIVATE);
        String skey = prefs.getString("SECRET_KEY", null);
        if (skey == null) {
            try {
                KeyGenerator kgen = KeyGenerator.getInstance("AES");
                kgen.init(keySize, new SecureRandom());
                basekey = (SecretKeySpec) kgen.generateKey();
                String baseKeyString = Base64.encodeToString(basekey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("SECRET_KEY", baseKeyString);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once.
                editor.apply();
            } catch (Exception e) {
            }
        } else {
            byte[] rawkey = Base64.decode(skey, Base64.NO_WRAP | Base64.URL_SAFE);
            basekey = new SecretKeySpec(rawkey, "AES");
        }

        //AES globalsecret key個人で
        String sAESkey = prefs.getString("SECRET_AES_KEY", null);
        if (sAESkey == null) {
            try {
                KeyGenerator kgen2 = KeyGenerator.getInstance("AES");
                kgen2.init(256, new SecureRandom());
                key = (SecretKeySpec) kgen2.generateKey();
                String liveKeyString = Base64.encodeToString(basekey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putString("SECRET_AES_KEY", liveKeyString);
                editor2.apply();
                // apply has already updated the in-memory map, so this reread returns the string
                // just stored, and key is built from it. A later process loading the key from
                // preferences then gets the same bytes.
                byte[] myKsy = Base64.decode(prefs.getString("SECRET_AES_KEY", null), Base64.NO_WRAP | Base64.URL_SAFE);
                key = new SecretKeySpec(myKsy, "AES");
            } catch (Exception e2) {
            }
        } else {
            byte[] rawKey2 = Base64.decode(sAESkey, Base64.NO_WRAP | Base64.URL_SAFE);
            key = new SecretKeySpec(rawKey2, "AES");
        }


        //AESiv
        String sAESiv = prefs.getString("SECRET_AES_IV", null);
        if (sAESiv == null) {
            try {
                SecureRandom srandom = new SecureRandom();
                byte[] ivBytes = new byte[16];
                srandom.nextBytes(ivBytes);
                iv = new IvParameterSpec(ivBytes);
                // The stored IV is ivBytes, and the IV is then reread from preferences.
                String ivString = Base64.encodeToString(ivBytes, Base64.NO_WRAP | Base64.URL_SAFE);
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putString("SECRET_AES_IV", ivString);
                editor2.apply();
                byte[] myiv = Base64.decode(prefs.getString("SECRET_AES_IV", null), Base64.NO_WRAP | Base64.URL_SAFE);
                iv = new IvParameterSpec(myiv);
            } catch (Exception e3) {
            }

        } else {
            // A stored IV is reused on every run, so ciphertext written earlier stays decryptable.
            byte[] rawiv = Base64.decode(sAESiv, Base64.NO_WRAP | Base64.URL_SAFE);
            iv = new IvParameterSpec(rawiv);

        }


    }

    /**
     * Returns an empty string on any crypto failure. Input must use the same Base64 flags that
     * encrypt produces.
     */
    public static String decrypt(Context context, String base64Encrypted) {
        // Keys load lazily. If initKeys leaves key null, cipher.init throws InvalidKeyException
        // and the method returns "".
        try {
            if (key == null || iv == null) {
                initKeys(context);
            }
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException. That type is
            // not caught below and reaches the caller.
            byte[] raw = Base64.decode(base64Encrypted, Base64.NO_WRAP | Base64.URL_SAFE);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decryptedBytes = cipher.doFinal(raw);
            return new String(decryptedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        } catch (NoSuchAlgorithmException e2) {
            return "";
        } catch (NoSuchPaddingException e3) {
            return "";
        } catch (InvalidKeyException e4) {
            return "";
        } catch (InvalidAlgorithmParameterException e5) {
            return "";
        } catch (IllegalBlockSizeException e6) {
            return "";
        } catch (BadPaddingException e7) {
            return "";
        }

    }

    /**
     * Works on any string; the argument is encrypted as its UTF-8 bytes.
     */
    public static String encrypt(Context context, String base64data) {
        try {
            if (key == null || iv == null) {
                initKeys(context);
            }
            byte[] data = base64data.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // PKCS5 padding rounds the length up to the next 16 bytes. For example, 5 bytes become
            // 16 (24 Base64 chars), and 16 bytes become 32 because a full padding block is added.
            byte[] encrypted = cipher.doFinal(data);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (UnsupportedEncodingException e) {
            return "";
        } catch (NoSuchAlgorithmException e2) {
            return "";
        } catch (NoSuchPaddingException e3) {
            return "";
        } catch (InvalidKeyException e4) {
            return "";
        } catch (InvalidAlgorithmParameterException e5) {
            return "";
        } catch (BadPaddingException e6) {
            return "";
        } catch (IllegalBlockSizeException e7) {
            return "";
        }

    }
}
