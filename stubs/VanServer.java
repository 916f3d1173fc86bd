/*
 * Stand-in for the card network's VAN server, which can't be had here. It serves the KIS module's
 * three clients on localhost over TLS 1.2, with a key that keytool makes at start, and does the work
 * for real: a merchant registry (stubs/merchants.tsv) for the terminal download and check, approval
 * numbers that it issues, cancels only of what it approved, refusals with a code and message.
 * The download and check formats are those written down in welbenia.Welbenia; approvals follow
 * NACF3's request and reply offsets.
 *
 * Run from the project's root:
 *   java stubs/VanServer.java PORT [REGISTRY]
 * PORT 0 takes a free port. It prints "VanServer listening on PORT" once it accepts connections.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class VanServer {

    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static final String OK = "0000";

    /** A registered merchant: business number, terminal ID, agent number, shop name, address,
     *  representative, phone, working key. */
    static final List<String[]> merchants = new ArrayList<>();

    /** An approval that this server issued. */
    static class Approval {
        final String service, terminal;
        final long amount;
        boolean cancelled;

        Approval(String service, String terminal, long amount) {
            this.service = service;
            this.terminal = terminal;
            this.amount = amount;
        }
    }

    static final Map<String, Approval> approvals = new HashMap<>();
    static int lastApprovalNumber;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/merchants.tsv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                merchants.add(line.split("\t"));
            }
        }
        SSLContext context = sslContext();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("VanServer listening on " + server.getLocalPort());
            System.out.flush();
            while (true) {
                try (Socket raw = server.accept()) {
                    serve(context, raw);
                } catch (Exception e) {
                    System.out.println("VanServer: " + e);
                }
            }
        }
    }

    static SSLContext sslContext() throws Exception {
        Path keyStore = Files.createTempDirectory("vanserver").resolve("van.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "van", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=localhost", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        process.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static void serve(SSLContext context, Socket raw) throws IOException {
        raw.setSoTimeout(20000);
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
        ssl.setUseClientMode(false);
        ssl.setEnabledProtocols(new String[] {"TLSv1.2"});
        ssl.startHandshake();

        String request = readRequest(ssl.getInputStream());
        String service = field(request, 0, 2);
        System.out.println("VanServer: request " + service);
        if (service.equals("DL")) {
            download(ssl, request);
        } else if (service.equals("CK")) {
            check(ssl, request);
        } else {
            // The approval's signature follows raw on the socket, its reply goes back raw as one line.
            byte[] sign = service.startsWith("D") ? readSignature(raw.getInputStream()) : null;
            OutputStream out = raw.getOutputStream();
            out.write(approval(request, sign));
            out.write("\r\n".getBytes(EUC_KR));
            out.flush();
        }
        ssl.close();
    }

    /** The request between STX and CR ETX. */
    static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != 0x03) {
            if (b != 0x02 && b != 0x0d) {
                request.write(b);
            }
        }
        return new String(request.toByteArray(), EUC_KR);
    }

    /** A BMP file: "BM", its size in four bytes (little-endian), the rest. */
    static byte[] readSignature(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(raw);
        byte[] header = new byte[6];
        in.readFully(header);
        if (header[0] != 'B' || header[1] != 'M') {
            return null;
        }
        int size = (header[2] & 0xff) | (header[3] & 0xff) << 8 | (header[4] & 0xff) << 16 | (header[5] & 0xff) << 24;
        byte[] sign = new byte[size];
        System.arraycopy(header, 0, sign, 0, 6);
        in.readFully(sign, 6, size - 6);
        return sign;
    }

    static String field(String text, int offset, int length) {
        return text.substring(Math.min(offset, text.length()), Math.min(offset + length, text.length()));
    }

    /** The value in EUC-KR, cut or padded with spaces to width bytes. */
    static String pad(String value, int width) {
        StringBuilder out = new StringBuilder();
        int bytes = 0;
        for (char c : value.toCharArray()) {
            int size = String.valueOf(c).getBytes(EUC_KR).length;
            if (bytes + size > width) {
                break;
            }
            out.append(c);
            bytes += size;
        }
        return out + " ".repeat(width - bytes);
    }

    static String[] merchant(String businessNumber, String terminal, String agent) {
        for (String[] merchant : merchants) {
            if (merchant[0].equals(businessNumber) && merchant[1].equals(terminal) && merchant[2].equals(agent)) {
                return merchant;
            }
        }
        return null;
    }

    static String[] terminal(String terminal) {
        for (String[] merchant : merchants) {
            if (merchant[1].equals(terminal)) {
                return merchant;
            }
        }
        return null;
    }

    static void download(SSLSocket ssl, String request) throws IOException {
        String[] merchant = merchant(field(request, 2, 10).trim(), field(request, 12, 10).trim(),
                field(request, 22, 10).trim());
        String code = merchant == null ? "8001" : OK;
        String reply = "DL" + code;
        if (merchant != null) {
            reply += pad(merchant[1], 10) + pad(merchant[7], 16) + pad(merchant[3], 40) + pad(merchant[4], 80)
                    + pad(merchant[5], 20) + pad(merchant[0], 10) + pad(merchant[6], 16);
        }
        OutputStream out = ssl.getOutputStream();
        out.write(reply.getBytes(EUC_KR));
        out.flush();

        InputStream in = ssl.getInputStream();
        for (int acks = 0; acks < 5; ) {
            int b = in.read();
            if (b == -1) {
                return;
            }
            if (b == 0x06) {
                acks++;
            }
        }
        out.write(("DL" + code + "\r\n").getBytes(EUC_KR));
        out.flush();
    }

    static void check(SSLSocket ssl, String request) throws IOException {
        boolean registered = merchant(field(request, 12, 10).trim(), field(request, 2, 10).trim(),
                field(request, 22, 10).trim()) != null;
        OutputStream out = ssl.getOutputStream();
        out.write(("CK" + (registered ? OK : "8001")).getBytes(EUC_KR));
        out.flush();
    }

    /**
     * D1 and H1 approve, D2 and H2 cancel. Request offsets (after STX): 0 service 2, 2 POS 3,
     * 5 transaction 6, 11 date and time 14, 25 entry mode 1, 26 card or cash-receipt number 39,
     * 65 instalment or cash-receipt type 2, 67 amount 8, 75 terminal ID 10, then for D2 85 original
     * approval 8, for H2 107 original approval 9.
     */
    static synchronized byte[] approval(String request, byte[] sign) {
        String service = field(request, 0, 2);
        String number = field(request, 26, 39).trim();
        String terminal = field(request, 75, 10).trim();
        long amount = Long.parseLong(field(request, 67, 8).trim());
        String[] merchant = terminal(terminal);

        String code = OK;
        String message;
        String authNo = "";
        if (merchant == null) {
            code = "8001";
            message = "미등록 단말기";
        } else if (amount <= 0) {
            code = "8002";
            message = "거래금액 오류";
        } else if (service.equals("D1") || service.equals("H1")) {
            if (service.equals("D1") && sign == null) {
                code = "8005";
                message = "서명 데이터 오류";
            } else {
                authNo = String.format("%08d", ++lastApprovalNumber);
                approvals.put(authNo, new Approval(service, terminal, amount));
                message = "정상승인";
            }
        } else {
            authNo = (service.equals("D2") ? field(request, 85, 8) : field(request, 107, 9)).trim();
            Approval original = approvals.get(authNo);
            String approved = service.equals("D2") ? "D1" : "H1";
            if (original == null || original.cancelled || !original.service.equals(approved)
                    || !original.terminal.equals(terminal)) {
                code = "8003";
                message = "원거래 없음";
            } else if (original.amount != amount) {
                code = "8004";
                message = "취소금액 불일치";
            } else {
                original.cancelled = true;
                message = "정상취소";
            }
        }

        String issuerCode = "00";
        String issuer = "현금영수증";
        if (service.startsWith("D")) {
            switch (number.isEmpty() ? ' ' : number.charAt(0)) {
                case '4': issuerCode = "01"; issuer = "VISA"; break;
                case '5': issuerCode = "02"; issuer = "MASTER"; break;
                case '3': issuerCode = "03"; issuer = "AMEX"; break;
                case '9': issuerCode = "04"; issuer = "국내전용카드"; break;
                default: issuerCode = "99"; issuer = "기타카드";
            }
        }

        // Reply offsets, as NACF3.GetNACF3 reads them.
        Date now = new Date();
        String reply = field(request, 0, 11) + field(request, 25, 1)
                + new SimpleDateFormat("yyyyMMdd").format(now) + new SimpleDateFormat("HHmmss").format(now)
                + code + pad("", 6) + issuerCode + issuerCode + pad(merchant == null ? "" : merchant[0], 20)
                + pad(terminal, 10) + pad(authNo, 8) + pad(issuer, 20) + pad(issuer, 20) + pad(message, 40)
                + pad(Long.toString(amount), 8);
        System.out.println("VanServer: " + service + " " + code + " " + message + " " + authNo);
        return pad(reply, 256).getBytes(EUC_KR);
    }
}
