/*
 * Runs the plugin in a Robolectric activity whose bridge stands in for the page's script, and
 * collects each call's resolve or reject text in one future. Network jobs are read back through a
 * loopback server socket, and Bluetooth jobs through the shadow RFCOMM socket. Stalls are forced
 * by advancing the main looper's clock, which is where the plugin's watcher runs.
 */
package com.priririo.mobile;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriririoPrinterPluginTest {
    private static final String BLUETOOTH = "connectionType:'bluetooth',address:'00:11:22:33:44:55',x:0,y:0,";
    /**
     * Completes with the result's JSON text on resolve or the bare message on reject. JUnit builds
     * a new instance for each test, so each test gets a fresh future.
     */
    private final CompletableFuture<String> answer = new CompletableFuture<>();
    private Bridge bridge;

    @Before
    public void startApp() {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** Calls print as the page's script does. */
    private void print(String options) throws Exception {
        bridge.callPluginMethod("PriririoPrinter", "print", new PluginCall(new JSONObject("{" + options + "}"),
                (result, error) -> answer.complete(error == null ? result.toString() : error)));
    }

    @Test
    public void startsWithTheWebViewAsContent() {
        assertSame(bridge.getWebView(), bridge.getActivity().<ViewGroup>findViewById(android.R.id.content).getChildAt(0));
    }

    @Test
    public void printsCopiesOfTheLabelBoxOverTheNetwork() throws Exception {
        // A black child view stands for page content.
        View dark = new View(bridge.getActivity());
        dark.setBackgroundColor(0xFF000000);
        bridge.getWebView().addView(dark, new ViewGroup.LayoutParams(12, 8));
        // Runs pending main-looper work, such as layout, so the child view has its size before
        // print draws the web view.
        shadowOf(getMainLooper()).idle();
        byte[] sent;
        // Port 0 picks a free port. readAllBytes returns only once the plugin closes its stream
        // after the last copy.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            print("x:10,y:4,width:16,height:8,dots:32,quantity:2,address:'127.0.0.1',port:" + server.getLocalPort());
            try (Socket printer = server.accept()) {
                sent = printer.getInputStream().readAllBytes();
            }
        }
        assertEquals("{\"bytesSent\":" + sent.length + "}", answer.get(10, SECONDS));
        // ESC @, then 16 rows of 4 bytes: 4 dots dark on the first 8 rows
        String copy = "1b40" + "1d76300004001000" + "f0000000".repeat(8) + "00000000".repeat(8);
        assertEquals(copy + copy, HexFormat.of().formatHex(sent));
    }

    @Test
    public void printsSixteenRowBandsOverBluetoothInCompatibility() throws Exception {
        print(BLUETOOTH + "quantity:1,profile:'compatibility',width:8,height:20,dots:8");
        byte[] sent = shadowOf(bridge.getActivity().getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getOutputStreamSink().readAllBytes();
        // 38 bytes: 2 for the reset, then an 8-byte header with 16 data bytes and another with 4.
        assertEquals("{\"bytesSent\":38}", answer.get(10, SECONDS));
        assertEquals("1b40" + "1d76300001001000" + "00".repeat(16) + "1d76300001000400" + "00".repeat(4),
                HexFormat.of().formatHex(sent));
    }

    @Test
    public void rejectsAnInvalidQuantity() throws Exception {
        print(BLUETOOTH + "quantity:0,width:8,height:8,dots:8");
        assertEquals("Invalid print job", answer.get(10, SECONDS));
    }

    @Test
    public void endsAStalledTransfer() throws Exception {
        // Nothing reads the printer's side, so its pipe fills.
        print(BLUETOOTH + "quantity:1,width:64,height:256,dots:64");
        // Each pass moves the main looper on one second so the watcher's check can fire. The short
        // sleep lets the transfer thread reach its blocked write. It gives up after 200 passes.
        for (int second = 0; second < 200 && !answer.isDone(); second++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals("Printer transfer stalled", answer.get(10, SECONDS));
    }
}
