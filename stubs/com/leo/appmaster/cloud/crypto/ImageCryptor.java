/*
 * Stand-in for the maker's image cryptor (not served here), with a small format of its own: an
 * 8-byte marker, then the file's bytes each XOR-ed with a key byte and its position. The same
 * transform undoes itself, so encrypting and decrypting are one loop.
 */
package com.leo.appmaster.cloud.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ImageCryptor {

    private static final byte[] MARKER = {'I', 'C', 'R', 'Y', 'P', 'T', '0', '1'};
    private static final byte[] KEY = {0x5a, 0x13, (byte) 0xc7, 0x2e, (byte) 0x91, 0x4b, 0x08, (byte) 0xe6};

    /** Whether the file starts with this format's marker; false for a missing file or null. */
    public static boolean isEncrypted(String path) {
        if (path == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            return hasMarker(in);
        } catch (IOException e) {
            return false;
        }
    }

    /** Encrypts the file in place; a file already in this format is left as it is. */
    public boolean encrypt(String path) {
        if (isEncrypted(path)) {
            return true;
        }
        File file = new File(path);
        File tmp = new File(path + ".enc");
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
            out.write(MARKER);
            byte[] buffer = new byte[8192];
            long position = 0;
            int count;
            while ((count = in.read(buffer)) > 0) {
                transform(buffer, 0, count, position);
                position += count;
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }

    /** The file's plain bytes: decrypted when it is in this format, else as they are. */
    public static InputStream openDecrypted(String path) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        in.mark(MARKER.length);
        if (hasMarker(in)) {
            return new FilterInputStream(in) {
                private long position;

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int count = super.read(b, off, len);
                    if (count > 0) {
                        transform(b, off, count, position);
                        position += count;
                    }
                    return count;
                }

                @Override
                public long skip(long n) throws IOException {
                    long skipped = super.skip(n);
                    position += skipped;
                    return skipped;
                }

                @Override
                public boolean markSupported() {
                    return false;
                }
            };
        }
        in.reset();
        return in;
    }

    private static boolean hasMarker(InputStream in) throws IOException {
        byte[] head = new byte[MARKER.length];
        int read = 0;
        int count;
        while (read < head.length && (count = in.read(head, read, head.length - read)) > 0) {
            read += count;
        }
        return read == head.length && Arrays.equals(head, MARKER);
    }

    private static void transform(byte[] b, int off, int len, long position) {
        for (int i = 0; i < len; i++) {
            long p = position + i;
            b[off + i] ^= KEY[(int) (p % KEY.length)] ^ (byte) (p >>> 3);
        }
    }
}
