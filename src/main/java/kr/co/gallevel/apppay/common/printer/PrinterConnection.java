package kr.co.gallevel.apppay.common.printer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The link to the receipt printer. The app holds one link, kept across its screens. The printer's
 * address is a setting in PREFERENCES (PRINTER_HOST, PRINTER_PORT), by default this machine.
 */
public class PrinterConnection {

	public static final String PREFERENCES = "AppPayPrinterPrefs";
	public static final String PRINTER_HOST = "PrinterHost";
	public static final String PRINTER_PORT = "PrinterPort";

	private static Socket socket;

	private final SharedPreferences settings;

	public PrinterConnection(Context context) {
		settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public boolean isConnected() {
		synchronized (PrinterConnection.class) {
			return socket != null && socket.isConnected() && !socket.isClosed();
		}
	}

	/**
	 * Opens the link, replacing any earlier one. Blocks, so it is called off the UI thread.
	 */
	public boolean connect() {
		Socket link = new Socket();
		try {
			link.connect(new InetSocketAddress(settings.getString(PRINTER_HOST, "localhost"),
					settings.getInt(PRINTER_PORT, 9100)), 5000);
		} catch (IOException e) {
			return false;
		}
		synchronized (PrinterConnection.class) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			socket = link;
		}
		return true;
	}

	public OutputStream getOutputStream() throws IOException {
		synchronized (PrinterConnection.class) {
			if (!isConnected()) {
				throw new IOException("프린터가 연결되지 않았습니다.");
			}
			return socket.getOutputStream();
		}
	}
}
