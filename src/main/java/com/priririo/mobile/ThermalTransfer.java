/*
 * Sends print bands to an output stream in fixed-size chunks with pauses between them, and repeats
 * the whole band list once per copy. Policy sets the chunk size and delays from the connection
 * type and profile. send writes each band chunk by chunk, flushes after every band and waits
 * settleMs after every copy. Progress counts bytes and records the time of the last activity; once
 * expireIfStalled marks it expired, the next check in send throws.
 */
package com.priririo.mobile;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

public final class ThermalTransfer {

    public static final class Policy {

        public final int bandRows;
        public final int chunkBytes;
        public final int chunkDelayMs;
        public final int bandDelayMs;
        public final int resetDelayMs;
        public final int settleMs;

        private Policy(
                int bandRows,
                int chunkBytes,
                int chunkDelayMs,
                int bandDelayMs,
                int resetDelayMs,
                int settleMs
        ) {
            this.bandRows = bandRows;
            this.chunkBytes = chunkBytes;
            this.chunkDelayMs = chunkDelayMs;
            this.bandDelayMs = bandDelayMs;
            this.resetDelayMs = resetDelayMs;
            this.settleMs = settleMs;
        }

        /**
         * Any connection type other than "bluetooth", null included, gets large chunks and no
         * band, reset or settle waits. On bluetooth, the "compatibility" profile uses smaller
         * bands and chunks and longer waits than the default.
         */
        public static Policy forConnection(String connectionType, String profile) {
            if (!"bluetooth".equals(connectionType)) {
                return new Policy(256, 512, 10, 0, 0, 0);
            }

            if ("compatibility".equals(profile)) {
                return new Policy(16, 128, 20, 40, 200, 2500);
            }

            return new Policy(24, 256, 10, 20, 100, 1500);
        }
    }

    @FunctionalInterface
    public interface Pause {
        void sleep(long milliseconds) throws InterruptedException;
    }

    public static final class Progress {

        public static final long STALL_MS = 30000;

        private final LongSupplier clock;
        private final AtomicLong lastActivity;
        /**
         * Expired only ever goes from false to true, so every later check throws even if writes
         * resume.
         */
        private final AtomicBoolean expired = new AtomicBoolean();
        private final AtomicLong bytes = new AtomicLong();

        /**
         * The stall window starts when the object is built, not at the first write.
         */
        public Progress(LongSupplier clock) {
            this.clock = clock;
            lastActivity = new AtomicLong(clock.getAsLong());
        }

        /**
         * Adds to the byte count and also restarts the stall timer; touch restarts the timer
         * without counting bytes.
         */
        public void wrote(int count) {
            bytes.addAndGet(count);
            touch();
        }

        public void touch() {
            lastActivity.set(clock.getAsLong());
        }

        public long bytesSent() {
            return bytes.get();
        }

        /**
         * With last activity at 1000 and the clock at 31000, the gap is 30000, which meets
         * STALL_MS and sets the flag.
         */
        public boolean expireIfStalled() {
            if (clock.getAsLong() - lastActivity.get() >= STALL_MS) {
                expired.set(true);
            }
            return expired.get();
        }

        /**
         * The stall is tested first, so a stalled thread that is also interrupted gets the plain
         * IOException.
         */
        public void check() throws IOException {
            if (expired.get()) {
                throw new IOException("Printer transfer stalled");
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Printing interrupted");
            }
        }
    }

    private ThermalTransfer() {
    }

    public static void send(
            OutputStream out,
            List<byte[]> bands,
            int quantity,
            Policy policy,
            Progress progress,
            Pause pause
    ) throws IOException, InterruptedException {

        if (quantity < 1 || quantity > 10 || bands.isEmpty()) {
            throw new IllegalArgumentException("Invalid print job");
        }

        for (int copy = 0; copy < quantity; copy++) {
            for (int bandIndex = 0; bandIndex < bands.size(); bandIndex++) {

                byte[] band = bands.get(bandIndex);

                // chunkBytes must be positive or offset never advances; forConnection only builds
                // positive sizes. An empty band skips this loop but is still flushed and paused
                // after.
                for (int offset = 0; offset < band.length; offset += policy.chunkBytes) {
                    progress.check();

                    // The last chunk is the remainder. A 1000-byte band at 256 goes out as 256,
                    // 256, 256, 232.
                    int size = Math.min(policy.chunkBytes, band.length - offset);
                    out.write(band, offset, size);
                    progress.wrote(size);

                    pause.sleep(policy.chunkDelayMs);
                }

                progress.check();
                out.flush();
                // The first band of each copy waits resetDelayMs, and later bands wait
                // bandDelayMs. Under the default bluetooth policy that is 100 ms for band 0 and 20
                // ms for the rest.
                pause.sleep(bandIndex == 0 ? policy.resetDelayMs : policy.bandDelayMs);
            }

            // The last band was already flushed. This step adds the settle wait after each full
            // copy, and the final check stops the next copy from starting once the transfer is
            // stalled or interrupted.
            progress.check();
            out.flush();
            pause.sleep(policy.settleMs);
            progress.check();
        }
    }
}
