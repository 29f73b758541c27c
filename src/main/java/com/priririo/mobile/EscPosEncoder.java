/*
 * Packs a block of ARGB pixels into one ESC/POS raster command that prints one bit per dot, with
 * eight pixels per byte and the leftmost pixel in the high bit. The output is an eight-byte header
 * followed by height rows of width/8 bytes each.
 */
package com.priririo.mobile;

import java.io.ByteArrayOutputStream;

/** ESC/POS raster image encoder. */
public final class EscPosEncoder {
    private EscPosEncoder() {}

    public static byte[] stripe(int[] pixels, int width, int height) {
        // Width must be a multiple of 8 so that each row fills whole bytes.
        if (width < 8 || width > 832 || width % 8 != 0 || height < 1 || height > 256 || pixels.length != width * height) {
            throw new IllegalArgumentException("Invalid raster dimensions");
        }
        int bytes = width / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // GS v 0: print raster bit image, normal mode
        out.write(0x1D); out.write('v'); out.write(0x30); out.write(0x00);
        // Row byte count and height are written low byte first; width 576 gives 72, written as 72,
        // 0.
        out.write(bytes & 0xff); out.write(bytes >> 8); out.write(height & 0xff); out.write(height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                int packed = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int argb = pixels[y * width + x + bit];
                    int alpha = argb >>> 24;
                    int r = (argb >> 16) & 0xff;
                    int g = (argb >> 8) & 0xff;
                    int b = argb & 0xff;
                    // Luminance composited over white, then thresholded to a black dot
                    int gray = ((r * 299 + g * 587 + b * 114) / 1000 * alpha + (255 - alpha) * 255) / 255;
                    if (gray < 180) packed |= 0x80 >> bit;
                }
                out.write(packed);
            }
        }
        return out.toByteArray();
    }
}
