/*
 * Stand-in for the maker's image cryptor (not served here), only the two members the vault calls.
 * Format of its own: a marker, then the file's bytes each XOR-ed with a fixed key.
 */
package com.leo.appmaster.cloud.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ImageCryptor {

    private static final byte[] MARKER = "LEOCRYPT".getBytes(StandardCharsets.US_ASCII);
    private static final int KEY = 0x5A;

    public static boolean isEncrypted(String path) {
        byte[] head = new byte[MARKER.length];
        try (InputStream in = new FileInputStream(path)) {
            return in.read(head) == head.length && Arrays.equals(head, MARKER);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Encrypts the file in place; false when it can't be read or written.
     */
    public boolean encrypt(String path) {
        if (isEncrypted(path)) {
            return true;
        }
        File src = new File(path);
        File tmp = new File(path + ".tmp");
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(tmp)) {
            out.write(MARKER);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    buf[i] = (byte) (buf[i] ^ KEY);
                }
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(src);
    }
}
