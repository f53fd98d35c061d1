/*
 * STAND-IN for the ID-card photo decoder library that ships with the terminal. Its photo codec is
 * proprietary and no registry serves it, so this plain replacement keeps the SDK's code path
 * running: it turns the card block's 1024 photo bytes into the pixels of a 102 x 126 grey BMP at
 * the place the SDK reads it from. It checks no licence. It is compiled with the SDK for tests and
 * the example only and is left out of the library jar.
 */
package com.ivsign.android.IDCReader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IDCReaderSDK {
    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;
    /** Frame header (10) + length fields (4) + text (256): where the photo starts. */
    private static final int PHOTO_OFFSET = 270;
    private static final int PHOTO_LENGTH = 1024;

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "wltlib");
    }

    public static int Init() {
        File dir = folder();
        return dir.isDirectory() || dir.mkdirs() ? 0 : -1;
    }

    /**
     * Writes wltlib/zp.bmp from the photo bytes of data and returns 1, or 0 when data is too
     * short or the file cannot be written.
     */
    public static int unpack(byte[] data, byte[] licence) {
        if (data == null || data.length < PHOTO_OFFSET + PHOTO_LENGTH) {
            return 0;
        }
        int rowSize = (WIDTH * 3 + 3) / 4 * 4;
        int imageSize = rowSize * HEIGHT;
        byte[] bmp = new byte[54 + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, WIDTH);
        putInt(bmp, 22, HEIGHT);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        for (int y = 0; y < HEIGHT; y++) {
            int row = 54 + (HEIGHT - 1 - y) * rowSize;
            for (int x = 0; x < WIDTH; x++) {
                byte grey = data[PHOTO_OFFSET + (y * WIDTH + x) * PHOTO_LENGTH / (WIDTH * HEIGHT)];
                bmp[row + x * 3] = grey;
                bmp[row + x * 3 + 1] = grey;
                bmp[row + x * 3 + 2] = grey;
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder(), "zp.bmp"))) {
            out.write(bmp);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private static void putInt(byte[] buf, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
