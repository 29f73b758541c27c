/*
 * Logs each pause ThermalTransfer.send asks for, together with the bytes written so far, under the
 * Bluetooth policy and a clock fixed at 0.
 */
package com.priririo.mobile;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ThermalTransferTest {
    @Test
    public void sendsChunksWithResetBandAndSettlePausesForEachCopy() throws Exception {
        ByteArrayOutputStream printer = new ByteArrayOutputStream();
        List<String> pauses = new ArrayList<>();
        // Each pause comes with the bytes sent before it.
        ThermalTransfer.send(printer, List.of(new byte[2], new byte[300]), 2, ThermalTransfer.Policy.forConnection("bluetooth", null),
                new ThermalTransfer.Progress(() -> 0), milliseconds -> pauses.add(printer.size() + ":" + milliseconds));
        // Each copy gets 10 then 100 after the 2-byte reset, 10 after each 256- and 44-byte chunk
        // of the band, then 20 and 1500.
        assertEquals("[2:10, 2:100, 258:10, 302:10, 302:20, 302:1500, 304:10, 304:100, 560:10, 604:10, 604:20, 604:1500]",
                pauses.toString());
    }
}
