/*
 * Stand-in for the receipt printer, a device that can't be had here. It listens on localhost and
 * writes each receipt it receives where a person can read it: the text to standard output and to
 * OUTDIR/receipts.txt, and a signature image to OUTDIR/sign-N.bmp. It reads what
 * kr.co.gallevel.apppay.common.Printer sends: ESC @, text in EUC-KR, GS 'S' with a four-byte length
 * and an image, GS V n (cut) at the end of each receipt.
 *
 * Run from the project's root:  java stubs/PrinterServer.java PORT [OUTDIR]
 * PORT 0 takes a free port. It prints "PrinterServer listening on PORT" once it accepts connections.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class PrinterServer {

    static final Charset EUC_KR = Charset.forName("EUC-KR");
    static int signatures;

    public static void main(String[] args) throws Exception {
        Path outDir = Paths.get(args.length > 1 ? args[1] : ".");
        Files.createDirectories(outDir);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("PrinterServer listening on " + server.getLocalPort());
            System.out.flush();
            while (true) {
                Socket link = server.accept();
                new Thread(() -> receive(link, outDir)).start();
            }
        }
    }

    static void receive(Socket link, Path outDir) {
        try (Socket socket = link) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0x1b) {
                    in.read(); // ESC @: initialise
                } else if (b == 0x1d) {
                    int command = in.read();
                    if (command == 'S') {
                        byte[] image = new byte[in.readInt()];
                        in.readFully(image);
                        Path file = outDir.resolve("sign-" + nextSignature() + ".bmp");
                        Files.write(file, image);
                        text.write(("[서명 " + image.length + " bytes: " + file.getFileName() + "]\n").getBytes(EUC_KR));
                    } else if (command == 'V') {
                        in.read();
                        printed(new String(text.toByteArray(), EUC_KR), outDir);
                        text.reset();
                    }
                } else {
                    text.write(b);
                }
            }
        } catch (EOFException e) {
            // The link closed in the middle of an image.
        } catch (IOException e) {
            System.out.println("PrinterServer: " + e);
        }
    }

    static synchronized int nextSignature() {
        return ++signatures;
    }

    static synchronized void printed(String receipt, Path outDir) throws IOException {
        String entry = receipt.strip() + "\n========== cut ==========\n";
        System.out.print(entry);
        System.out.flush();
        Files.write(outDir.resolve("receipts.txt"), entry.getBytes(Charset.forName("UTF-8")),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
