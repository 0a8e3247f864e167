/*
 * Turns NV21 camera frames into ARGB_8888 bitmaps. Nv21ToArgb converts every pixel with
 * fixed-point integer math, and getCamera2Bitmap also rotates the result clockwise in quarter
 * turns before building the bitmap.
 */
package com.bravezo.siphone.util;

import android.graphics.Bitmap;

public class BitmapUtil {
    public static Bitmap getCamera1Bitmap(byte[] nv21, int width, int height)
    {
        return Bitmap.createBitmap(Nv21ToArgb(nv21, width, height), width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap getCamera2Bitmap(byte[] bytes, int width, int height, int rotation)
    {
        int[] argb = Nv21ToArgb(bytes, width, height);
        // The rotation becomes whole quarter turns: -90 gives 270/90 = 3, 450 gives 1, and 100
        // rounds down to 1.
        int turns = ((rotation % 360 + 360) % 360) / 90;
        for( int i = 0; i < turns; i++ )
        {
            int[] turned = new int[argb.length];
            // Pixel (x,y) moves to row x, column height-1-y, which is a clockwise turn; the
            // dimensions then swap, so 640x480 becomes 480x640.
            for( int y = 0; y < height; y++ )
                for( int x = 0; x < width; x++ )
                    turned[x * height + (height - 1 - y)] = argb[y * width + x];
            argb = turned;
            int w = width;
            width = height;
            height = w;
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int[] Nv21ToArgb(byte[] nv21, int width, int height)
    {
        int[] argb = new int[width * height];
        for( int y = 0; y < height; y++ )
        {
            for( int x = 0; x < width; x++ )
            {
                // A full Y plane is followed by interleaved V,U pairs, one pair per 2x2 block: in
                // a 4x2 frame, pixel (3,1) reads its pair at 8 + 0 + 2 = 10.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int c = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 298;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = Clamp((c + 409 * v + 128) >> 8);
                int g = Clamp((c - 100 * u - 208 * v + 128) >> 8);
                int b = Clamp((c + 516 * u + 128) >> 8);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int Clamp(int value)
    {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
