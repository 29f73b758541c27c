package com.priririo.mobile;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class EscPosEncoderTest {
    @Test
    public void encodesDotsAgainstTheThresholdOverWhite() {
        int[] pixels = Arrays.copyOf(new int[] {0xFF000000, 0xFFB3B3B3, 0xFFB4B4B4, -1, 0, 0x80000000, 0xFF000000, 0xFFFFFF}, 8 * 256);
        // Height 256 is written low byte first; the leftmost dot is the high bit.
        assertEquals("1d76300001000001" + "c6" + "00".repeat(255), HexFormat.of().formatHex(EscPosEncoder.stripe(pixels, 8, 256)));
    }
}
