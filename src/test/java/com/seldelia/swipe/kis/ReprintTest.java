/*
 * Tests the reprint button. With no printer listening, a dialog reports the failure. With a
 * printer process running, the button connects, then prints a receipt that carries the shop name,
 * the total and the signature bytes. A second screen then prints over the link that is still open,
 * and destroying the first screen removes the signature parameter.
 */
package com.seldelia.swipe.kis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.gallevel.apppay.common.AppPay;
import kr.co.gallevel.apppay.common.printer.PrinterConnection;

@RunWith(RobolectricTestRunner.class)
public class ReprintTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only the port is set; the host keeps its default of this machine, where StubProcess runs.
	 */
	private static void printerAt(int port) {
		RuntimeEnvironment.getApplication().getSharedPreferences(PrinterConnection.PREFERENCES, Context.MODE_PRIVATE)
				.edit().putInt(PrinterConnection.PRINTER_PORT, port).commit();
	}

	/**
	 * The printer process writes receipts.txt into out. Until the first receipt arrives this
	 * returns "", so waits can poll before the file exists.
	 */
	private String receipts(File out) throws Exception {
		File file = new File(out, "receipts.txt");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void reprintConnectsWhenNeededAndPrintsTheReceipt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Only the shop name and terminal ID are set; the other receipt lines print empty values.
		app.getSharedPreferences(Auth.USER_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("FranchiseID", "갈레벨 커피 서면점").putString("Dpt_Id", "1234567890").commit();
		// The stored record 10000 + 1000 = 11000 is what Printer reads, so the receipt should show
		// "합계: 11,000".
		ScreensTest.storePayment("20261217000001", "10000", "1000", "11000");
		File out = folder.newFolder();
		ActivityController<CardOK> ok = Robolectric.buildActivity(CardOK.class,
				new Intent(app, CardOK.class).putExtra("payAmount", "11000")
						.putExtra("payMonth", "0").putExtra("seqnNmbr", "20261217000001")).setup();

		// No printer listening: a dialog says so and nothing prints.
		printerAt(StubProcess.freePort());
		ScreensTest.click(ok.get(), "재출력");
		// The failure dialog is posted to the main looper, so waitFor has to run that looper
		// before the dialog exists.
		ScreensTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("프린터", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A failed connect keeps no socket.
		assertFalse(new PrinterConnection(app).isConnected());

		// try-with-resources kills the printer process when the block ends.
		try (StubProcess printer = new StubProcess("PrinterServer.java", out.getPath())) {
			printerAt(printer.port);
			byte[] sign = "BM signature bytes".getBytes(StandardCharsets.US_ASCII);
			// The signature is handed over in this process-wide parameter, and the sign-1.bmp
			// check below expects these exact bytes.
			AppPay.getInstance(app).setParameter("사인이미지", sign);

			// No link yet: rePrint connects, then prints.
			ScreensTest.click(ok.get(), "재출력");
			ScreensTest.waitFor(() -> {
				try {
					// A receipt is complete in the file once "cut" appears.
					return receipts(out).contains("cut");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			String receipt = receipts(out);
			assertTrue(receipt, receipt.contains("갈레벨 커피 서면점"));
			assertTrue(receipt, receipt.contains("합계: 11,000"));
			// Matching bytes show that the four-byte length told the printer process where the
			// image ended.
			assertArrayEquals(sign, Files.readAllBytes(new File(out, "sign-1.bmp").toPath()));

			// The link stays open: CardCancel prints at once, with no turn of the main thread.
			CardCancel cancel = Robolectric.buildActivity(CardCancel.class,
					new Intent(app, CardCancel.class).putExtra("seqnNmbr", "20261217000001"))
					.setup().get();
			ScreensTest.click(cancel, "재출력");
			// This loop never runs the main looper. With a limit of -1, split keeps empty trailing
			// parts, so a length of 3 means two "cut" marks.
			long end = System.currentTimeMillis() + 30000;
			while (receipts(out).split("cut", -1).length < 3) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		}

		// Destroying CardOK is what clears the parameter that the assertion below checks.
		ok.destroy();
		assertNull(AppPay.getInstance(app).getParameter("사인이미지"));
	}
}
