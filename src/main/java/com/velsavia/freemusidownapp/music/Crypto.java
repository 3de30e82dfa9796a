/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, using the key and IV held in fields, and
 * decrypts hex text back to raw bytes. encrypt returns raw cipher bytes, while decrypt runs its
 * input through fromHex first, so ciphertext from encrypt passes through toHex before it goes back
 * in. The one Cipher is set up again by every call.
 */
package com.velsavia.freemusidownapp.music;

import android.util.Xml;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private IvParameterSpec iv = new IvParameterSpec("IV_PLACEHOLDER16".getBytes());
    private SecretKeySpec key = new SecretKeySpec("KEY_PLACEHOLDER1".getBytes(), "AES");
    private Cipher cipher;

    public Crypto() {
        try {
            // If this lookup fails, the exception is only printed and cipher stays null, so later
            // encrypt or decrypt calls fail inside their try and surface as a plain Exception.
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static String toHex(byte[] buf) {
        String result = null;
        if(buf != null) {
            result = StringLoader.getEmptyValue();

            for(int i = 0; i < buf.length; ++i) {
                // Bytes below 16 get a leading zero so every byte takes exactly two characters,
                // e.g. 10 becomes "0a" and -1 (255 after masking) becomes "ff".
                if((buf[i] & 255) < 16) {
                    result = result + "0" + Integer.toHexString(buf[i] & 255);
                } else {
                    result = result + Integer.toHexString(buf[i] & 255);
                }
            }
        }

        return result;
    }

    public static byte[] fromHex(String hexString) {
        byte[] result = null;
        if(hexString != null && hexString.length() >= 2) {
            // An odd last character is dropped, e.g. "abc" gives the single byte 0xab, and a
            // non-hex pair makes parseInt throw NumberFormatException.
            int len = hexString.length() / 2;
            result = new byte[len];

            for(int i = 0; i < len; ++i) {
                result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
            }
        }

        return result;
    }

    public byte[] encrypt(String message) throws Exception {
        if(message != null && message.length() != 0) {
            try {
                // Mode 1 is Cipher.ENCRYPT_MODE. Null or empty input throws an Exception with no
                // message, and any cipher failure is rethrown keeping only its message.
                this.cipher.init(1, this.key, this.iv);
                return this.cipher.doFinal(message.getBytes(Xml.Encoding.UTF_8.name()));
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        } else {
            throw new Exception();
        }
    }

    public byte[] decrypt(String message) throws Exception {
        if(message != null && message.length() != 0) {
            try {
                // Mode 2 is Cipher.DECRYPT_MODE.
                this.cipher.init(2, this.key, this.iv);
                return this.cipher.doFinal(fromHex(message));
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        } else {
            throw new Exception();
        }
    }
}
