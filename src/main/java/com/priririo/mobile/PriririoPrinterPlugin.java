/*
 * Prints a chosen box of the Capacitor web view on a thermal printer. print picks a
 * ThermalTransfer policy from the connection type and profile. On the UI thread it draws the box
 * into a bitmap and encodes it as an ESC @ reset followed by raster bands of policy.bandRows rows.
 * A new thread then opens a TCP or Bluetooth RFCOMM stream and has ThermalTransfer.send write the
 * copies, resolving with the bytes sent or rejecting with the error message. Meanwhile a
 * main-looper handler polls the shared Progress each second and closes the stream once it reports
 * a stall.
 */
package com.priririo.mobile;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@CapacitorPlugin(name = "PriririoPrinter")
public class PriririoPrinterPlugin extends Plugin {
    @PluginMethod
    public void print(PluginCall call) {
        ThermalTransfer.Policy policy = ThermalTransfer.Policy.forConnection(call.getString("connectionType"), call.getString("profile"));
        // The web view has to be drawn on the main thread, while socket work has to stay off it,
        // so only capture runs here.
        getActivity().runOnUiThread(() -> {
            try {
                List<byte[]> bands = capture(call, policy.bandRows);
                new Thread(() -> transfer(call, bands, policy)).start();
            } catch (RuntimeException e) {
                call.reject(e.getMessage());
            }
        });
    }

    private List<byte[]> capture(PluginCall call, int bandRows) {
        int dots = call.getInt("dots");
        double scale = dots / call.getDouble("width");
        float density = getActivity().getResources().getDisplayMetrics().density;
        Bitmap bitmap = Bitmap.createBitmap(dots, (int) Math.round(call.getDouble("height") * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The web view draws in device pixels, so dividing scale by density turns them into dots,
        // and the translate, applied in device pixels, puts the box corner at dot 0. With width
        // 16, dots 32, x 10 and density 1, scale is 2 and page column 10 lands on dot 0.
        canvas.scale((float) scale / density, (float) scale / density);
        canvas.translate((float) (-call.getDouble("x") * density), (float) (-call.getDouble("y") * density));
        getBridge().getWebView().draw(canvas);

        List<byte[]> bands = new ArrayList<>(List.of(new byte[] {0x1B, 0x40}));
        for (int top = 0; top < bitmap.getHeight(); top += bandRows) {
            // The last band keeps only the rows that are left: height 20 with 16-row bands gives
            // 16 rows, then 4.
            int rows = Math.min(bandRows, bitmap.getHeight() - top);
            int[] pixels = new int[dots * rows];
            bitmap.getPixels(pixels, 0, dots, 0, top, dots, rows);
            bands.add(EscPosEncoder.stripe(pixels, dots, rows));
        }
        return bands;
    }

    private void transfer(PluginCall call, List<byte[]> bands, ThermalTransfer.Policy policy) {
        ThermalTransfer.Progress progress;
        Handler watcher = new Handler(Looper.getMainLooper());
        try {
            try (OutputStream out = connect(call)) {
                progress = new ThermalTransfer.Progress(SystemClock::uptimeMillis);
                watch(watcher, progress, out);
                try {
                    ThermalTransfer.send(out, bands, call.getInt("quantity"), policy, progress, Thread::sleep);
                } finally {
                    // Removes only this handler's pending check, which watch keeps reposting. Any
                    // exception check throws replaces one thrown by send.
                    watcher.removeCallbacksAndMessages(null);
                    progress.check();
                }
            }
            JSObject result = new JSObject();
            result.put("bytesSent", progress.bytesSent());
            call.resolve(result);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    // Closing the stream closes its socket, which ends a stalled write.
    private static void watch(Handler watcher, ThermalTransfer.Progress progress, OutputStream out) {
        watcher.postDelayed(() -> {
            if (!progress.expireIfStalled()) {
                watch(watcher, progress, out);
                return;
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }, 1000);
    }

    private OutputStream connect(PluginCall call) throws IOException {
        if (!"bluetooth".equals(call.getString("connectionType"))) {
            return new Socket(call.getString("address"), call.getInt("port", 9100)).getOutputStream();
        }
        BluetoothSocket socket = getActivity().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(call.getString("address")).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        return socket.getOutputStream();
    }
}
