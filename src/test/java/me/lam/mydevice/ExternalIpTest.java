/*
 * Checks that a connectivity broadcast makes the running MainService look up the external address
 * and store it in the Wi-Fi model. serve starts a loopback socket server and sets Java's http
 * proxy properties to its port, so each plain-HTTP request from the lookup reaches it whatever the
 * host; it answers according to that host. lookUp connects Wi-Fi, creates the service, sends the
 * broadcast and waits until three answers have gone out before reading the model. stop clears the
 * proxy properties and closes the socket, which also ends the server thread.
 */
package me.lam.mydevice;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import me.lam.mydevice.collector.DeviceInfoCollector;
import me.lam.mydevice.models.WlanSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The external-IP lookup after a connectivity broadcast, with Java's proxy settings pointing the
 * three services at a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalIpTest {

    private ServerSocket server;
    /**
     * Incremented on the server thread and polled on the test thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Answers each service's host the way that service does, or with the given nonsense. A plain
     * socket, since com.sun.net.httpserver answers 404 to a proxied URL with no path, such as the
     * checkip one.
     */
    private void serve(final String nonsense) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy setting; binding
        // to loopback keeps the server off other interfaces.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String host = URI.create(in.readLine().split(" ")[1]).getHost();
                    String line;
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // skip the headers
                    }
                    // Hosts starting with "checkip" get a bare address line and the others a JSON
                    // object with an ip field; a non-null nonsense replaces every answer.
                    String body = nonsense != null ? nonsense
                            : host.startsWith("checkip") ? "203.0.113.7\n" : "{\"ip\":\"203.0.113.7\",\"country\":\"ZZ\"}";
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // Content-Length and Connection: close tell the client where the body ends;
                    // the socket is then closed by try-with-resources, so each connection serves
                    // one request.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(bytes);
                    out.flush();
                    // Counted only after the response is flushed, so a count of three means three
                    // full answers were sent.
                    requests.incrementAndGet();
                } catch (IOException e) {
                    // closed at the end of the test
                }
            }
        });
        // A daemon thread, so an accept still blocked when the test ends cannot keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @After
    public void stop() throws IOException {
        // Cleared so later tests in the same JVM do not send traffic to a closed port; closing the
        // socket makes accept throw, and the loop then sees isClosed and exits.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    /** Sends the broadcast to the running service and reads the Wi-Fi model once all three answered. */
    private String lookUp() throws Exception {
        DeviceInfoCollector collector = TestDevice.collector();
        TestDevice.connectWifi(TestDevice.BSSID);
        // Created before the broadcast is sent, so the service is there to receive it.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        TestDevice.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast, which is queued on the main looper.
        TestDevice.idleMainLooper();
        // The lookups run off the main thread, so this polls every 20 ms for up to 10 s until the
        // server has answered three times.
        long end = System.currentTimeMillis() + 10000;
        while (requests.get() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The count rises as soon as a response is sent, before the client has parsed it, so this
        // extra wait gives the service time to store the result.
        Thread.sleep(200);
        collector.readWlanSignal();
        service.destroy();
        // Three requests are expected in both tests, so even after a nonsense answer all three
        // services are asked.
        assertEquals(3, requests.get());
        return ((WlanSignal) collector.getSignal(WlanSignal.class)).wlanSignalExternalIp;
    }

    @Test
    public void externalIpShowsAfterAConnectivityChange() throws Exception {
        serve(null);
        assertEquals("203.0.113.7", lookUp());
    }

    @Test
    public void nonsenseLeavesTheExternalIpEmpty() throws Exception {
        serve("<html>not an address</html>");
        // A body that is not an address leaves the field null instead of storing the text.
        assertNull(lookUp());
    }
}
