/*
 * Stand-in for the digital I/O module, a device on TCP; not the device itself. It listens on
 * 127.0.0.1, keeps 8 DI states (from its argument, e.g. 10000001 = DI0 and DI7 on) and 4 DO states
 * (off at start), and prints each request. "30 00" asks for the status; "30 01" is followed by the DO
 * number, the mode (1 on, 0 off), the time high and low byte (10 ms units) and two unused bytes. Both
 * are answered with the 13-byte status: a header byte, DI0-DI3, DO0-DO3, DI4-DI7, each 00 or 01.
 * Run: java stubs/IoModule.java [port, 1601] [DI bits, 00000000]
 */
package stubs;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IoModule implements Runnable {
    /** Each request received, as upper-case hex bytes separated by spaces. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final String di;
    /** Time in ms at which each DO goes off; 0 is off, Long.MAX_VALUE on until told otherwise. */
    private final long[] doOffAt = new long[4];

    public IoModule(int port, String di) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.di = di;
    }

    public static void main(String[] args) throws Exception {
        IoModule module = new IoModule(args.length > 0 ? Integer.parseInt(args[0]) : 1601, args.length > 1 ? args[1] : "00000000");
        System.out.println("I/O module stand-in on 127.0.0.1:" + module.port());
        module.run();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws Exception {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                byte[] request = in.readNBytes(2);
                if (request.length == 2 && request[1] == 0x01) {
                    request = Arrays.copyOf(request, 8);
                    in.readNBytes(request, 2, 6);
                    int time = (request[4] & 0xff) << 8 | request[5] & 0xff;
                    doOffAt[request[2]] = request[3] == 0 ? 0 : time == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + time * 10L;
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : request) {
                    hex.append(String.format(" %02X", b));
                }
                requests.add(hex.toString().trim());
                System.out.println("request:" + hex);
                byte[] status = new byte[13];
                status[0] = 0x30;
                for (int i = 0; i < 4; i++) {
                    status[1 + i] = (byte) (di.charAt(i) - '0');
                    status[5 + i] = (byte) (System.currentTimeMillis() < doOffAt[i] ? 1 : 0);
                    status[9 + i] = (byte) (di.charAt(4 + i) - '0');
                }
                socket.getOutputStream().write(status);
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
