/*
 * Stand-in for Qianxun's cloud (sign-in and NTRIP caster), which can't be had here: a plain NTRIP 1.0 caster
 * on localhost, JDK only.
 *
 *   java stubs/NtripCaster.java PORT DSK DSS SERVICETYPE PLANTYPE EXPIRETIME MOUNT=FILE [MOUNT=FILE ...]
 *
 * GET / is public and answers the sourcetable, a STR line a mount. Every other request needs Basic DSK:DSS,
 * else 401. GET /account answers SERVICETYPE;PLANTYPE;EXPIRETIME. GET /MOUNT answers ICY 200 OK, then the
 * mount file's bytes once for each GGA line the client sends. It prints each request line and each GGA.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class NtripCaster {
    private final Map<String, byte[]> mMounts = new LinkedHashMap<>();
    private final String mAuthorization;
    private final String mAccount;

    private NtripCaster(String[] args) throws IOException {
        mAuthorization = "Authorization: Basic "
                + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        mAccount = args[3] + ";" + args[4] + ";" + args[5];
        for (int i = 6; i < args.length; i++) {
            String[] mount = args[i].split("=", 2);
            mMounts.put(mount[0], Files.readAllBytes(Paths.get(mount[1])));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 7) {
            System.err.println("usage: java stubs/NtripCaster.java PORT DSK DSS SERVICETYPE PLANTYPE EXPIRETIME MOUNT=FILE...");
            System.exit(2);
        }
        NtripCaster caster = new NtripCaster(args);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("NtripCaster listening on localhost:" + args[0] + " mounts " + caster.mMounts.keySet());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> caster.serve(socket)).start();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String request = in.readLine();
            if (request == null) {
                return;
            }
            System.out.println(request);
            boolean authorized = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                authorized |= line.equals(mAuthorization);
            }
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1].substring(1) : "";
            if (path.isEmpty()) {
                StringBuilder table = new StringBuilder("SOURCETABLE 200 OK\r\n");
                for (String mount : mMounts.keySet()) {
                    table.append("STR;").append(mount).append(';').append(mount).append(";RTCM 3;;2;GPS;;CHN;0;0;1;0;NtripCaster;none;B;N;0;\r\n");
                }
                write(out, table + "ENDSOURCETABLE\r\n");
            } else if (!authorized) {
                write(out, "HTTP/1.0 401 Unauthorized\r\n\r\n");
            } else if (path.equals("account")) {
                write(out, "HTTP/1.0 200 OK\r\n\r\n" + mAccount + "\r\n");
            } else if (mMounts.containsKey(path)) {
                write(out, "ICY 200 OK\r\n");
                for (String gga = in.readLine(); gga != null; gga = in.readLine()) {
                    System.out.println(gga);
                    out.write(mMounts.get(path));
                    out.flush();
                }
            } else {
                write(out, "HTTP/1.0 404 Not Found\r\n\r\n");
            }
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
