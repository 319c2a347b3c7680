// Stand-in for the Windows PC app (not in the repository): a plain client of the jarvix-local-v1
// protocol, JDK only. Run it as `java stubs/pc/desktop/DesktopStandIn.java <command> ...`:
//   listen [port]                                   UDP 45892: answers test-connection, prints what comes
//   pair <phoneHost> <desktopId> <nonce> <secret> <certificateSha256>
//                                                   pairs over TLS, keeps the pairing in jarvix-desktop.properties
//   send <kind> [key=value ...]                     a command over TLS, signed with the paired secret
//   udp <phoneHost> <desktopId> <kind> [key=value ...]   a plain UDP command, as from a PC with no secret
//   file <path>                                     offers a file and, once accepted, sends its bytes
// It sends what it is told, checks the phone's certificate pin and prints what comes back.
package desktop;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public final class DesktopStandIn {
    public static final int PHONE_UDP = 45893;
    public static final int PHONE_TLS = 45895;
    static final Path PAIRING = Path.of(System.getProperty("pairing", "jarvix-desktop.properties"));

    public static void main(String[] args) throws Exception {
        switch (args.length == 0 ? "" : args[0]) {
            case "listen" -> listen(args.length > 1 ? Integer.parseInt(args[1]) : 45892, Integer.MAX_VALUE);
            case "pair" -> {
                List<String> lines = pair(args[1], args[2], args[3], args[4], args[5]);
                lines.forEach(System.out::println);
                if (lines.stream().anyMatch(line -> line.contains("\"status\":\"success\""))) {
                    Properties pairing = new Properties();
                    pairing.setProperty("host", args[1]);
                    pairing.setProperty("id", args[2]);
                    pairing.setProperty("secret", args[4]);
                    pairing.setProperty("pin", args[5]);
                    try (FileOutputStream out = new FileOutputStream(PAIRING.toFile())) {
                        pairing.store(out, "Pairing kept by the PC stand-in");
                    }
                }
            }
            case "send" -> {
                Properties p = paired();
                send(p.getProperty("host"), p.getProperty("pin"), command(p.getProperty("id"), args[1], args, 2), p.getProperty("secret"))
                        .forEach(System.out::println);
            }
            case "udp" -> udp(args[1], command(args[2], args[3], args, 4));
            case "file" -> {
                Properties p = paired();
                sendFile(p.getProperty("host"), p.getProperty("pin"), p.getProperty("id"), p.getProperty("secret"), Path.of(args[1]))
                        .forEach(System.out::println);
            }
            default -> System.out.println("usage: listen [port] | pair <host> <id> <nonce> <secret> <pin> | send <kind> [k=v ...] | udp <host> <id> <kind> [k=v ...] | file <path>");
        }
    }

    static Properties paired() throws Exception {
        Properties pairing = new Properties();
        try (FileInputStream in = new FileInputStream(PAIRING.toFile())) {
            pairing.load(in);
        }
        return pairing;
    }

    /** A command message; key=value arguments become fields, whole numbers as numbers. */
    public static Map<String, Object> command(String desktopId, String kind, String[] args, int from) {
        Map<String, Object> message = new TreeMap<>();
        message.put("protocol", "jarvix-local-v1");
        message.put("type", "command");
        message.put("commandId", UUID.randomUUID().toString());
        message.put("desktopDeviceId", desktopId);
        message.put("kind", kind);
        for (int i = from; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            message.put(pair[0], pair[1].matches("-?\\d{1,9}") ? (Object) Integer.valueOf(pair[1]) : pair[1]);
        }
        return message;
    }

    /** Keys sorted, no spaces: the phone signs and checks this form. */
    public static String canonical(Map<String, Object> message) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : new TreeMap<>(message).entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append(quote(entry.getKey())).append(':');
            json.append(entry.getValue() instanceof String ? quote((String) entry.getValue()) : String.valueOf(entry.getValue()));
        }
        return json.append('}').toString();
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"', '\\', '/' -> quoted.append('\\').append(c);
                case '\b' -> quoted.append("\\b");
                case '\f' -> quoted.append("\\f");
                case '\n' -> quoted.append("\\n");
                case '\r' -> quoted.append("\\r");
                case '\t' -> quoted.append("\\t");
                default -> quoted.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return quoted.append('"').toString();
    }

    public static String signed(Map<String, Object> message, String secret) throws Exception {
        Map<String, Object> copy = new TreeMap<>(message);
        copy.remove("signature");
        if (secret != null) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            copy.put("signature", hex(mac.doFinal(canonical(copy).getBytes(StandardCharsets.UTF_8))));
        }
        return canonical(copy);
    }

    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static List<String> pair(String host, String desktopId, String nonce, String secret, String pin) throws Exception {
        Map<String, Object> request = new TreeMap<>();
        request.put("protocol", "jarvix-local-v1");
        request.put("type", "pair");
        request.put("commandId", UUID.randomUUID().toString());
        request.put("desktopDeviceId", desktopId);
        request.put("nonce", nonce);
        request.put("secret", secret);
        return exchange(host, pin, canonical(request), null);
    }

    /** Sends one line over TLS and returns the reply lines up to the final result. */
    public static List<String> send(String host, String pin, Map<String, Object> message, String secret) throws Exception {
        return exchange(host, pin, signed(message, secret), null);
    }

    public static List<String> exchange(String host, String pin, String line, Path body) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new X509TrustManager[] {new PinCheck(pin)}, null);
        List<String> lines = new ArrayList<>();
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, PHONE_TLS)) {
            socket.setSoTimeout(6 * 60 * 1000);
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            if (body != null) Files.copy(body, out);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String reply; (reply = in.readLine()) != null; ) {
                lines.add(reply);
                if (!reply.matches(".*\"status\":\"(received|pending_approval|waiting_for_approval)\".*")) break;
            }
        }
        return lines;
    }

    public static List<String> sendFile(String host, String pin, String desktopId, String secret, Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        Map<String, Object> offer = command(desktopId, "file_offer", new String[0], 0);
        offer.put("name", file.getFileName().toString());
        offer.put("size", bytes.length);
        offer.put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        List<String> lines = send(host, pin, offer, secret);
        String answer = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
        Matcher accepted = Pattern.compile("\"transferId\":\"([^\"]+)\"").matcher(answer);
        if (!answer.contains("\"status\":\"success\"") || !accepted.find()) return lines;
        Map<String, Object> data = new TreeMap<>();
        data.put("protocol", "jarvix-local-v1");
        data.put("type", "file-data");
        data.put("commandId", UUID.randomUUID().toString());
        data.put("transferId", accepted.group(1));
        data.put("desktopDeviceId", desktopId);
        lines.addAll(exchange(host, pin, signed(data, secret), file));
        return lines;
    }

    public static void udp(String host, Map<String, Object> message) throws Exception {
        byte[] bytes = canonical(message).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), PHONE_UDP));
        }
    }

    /** Prints each datagram and answers test-connection with its nonce; returns after count datagrams. */
    public static List<String> listen(int port, int count) throws Exception {
        List<String> seen = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket(port)) {
            byte[] buffer = new byte[65507];
            while (seen.size() < count) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                System.out.println(text);
                seen.add(text);
                Matcher nonce = Pattern.compile("\"nonce\":\"([^\"]*)\"").matcher(text);
                Matcher replyPort = Pattern.compile("\"replyPort\":(\\d+)").matcher(text);
                if (text.contains("\"type\":\"test-connection\"") && nonce.find() && replyPort.find()) {
                    Map<String, Object> answer = new TreeMap<>();
                    answer.put("protocol", "jarvix-local-v1");
                    answer.put("type", "test-connection-result");
                    answer.put("nonce", nonce.group(1));
                    answer.put("name", "PC stand-in");
                    byte[] bytes = canonical(answer).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getAddress(), Integer.parseInt(replyPort.group(1))));
                }
            }
        }
        return seen;
    }

    /** Trusts only the certificate whose SHA-256 the phone showed when pairing. */
    record PinCheck(String pin) implements X509TrustManager {
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                if (!hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())).equalsIgnoreCase(pin)) {
                    throw new CertificateException("The phone's certificate does not match the pin");
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Not a server");
        }

        @Override public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
