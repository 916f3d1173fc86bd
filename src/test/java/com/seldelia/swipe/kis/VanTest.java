package com.seldelia.swipe.kis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.gallevel.common.van.kis.WelbeNia;
import welbenia.KisDownloadTcpClient;
import welbenia.KisHWTcpClient;

@RunWith(RobolectricTestRunner.class)
public class VanTest {

	private static StubProcess van;
	private WelbeNia welbeNia;

	@BeforeClass
	public static void startVan() throws Exception {
		van = new StubProcess("VanServer.java");
	}

	@AfterClass
	public static void stopVan() {
		van.close();
	}

	@Before
	public void setUp() {
		System.setProperty("welbenia.van.R", "localhost:" + van.port);
		Context context = RuntimeEnvironment.getApplication();
		welbeNia = WelbeNia.getInstance(context);
		welbeNia.setContext(context);
	}

	private byte[] signature() {
		Bitmap sign = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
		sign.eraseColor(Color.WHITE);
		for (int x = 10; x < 100; x++) {
			sign.setPixel(x, 30, Color.BLACK);
		}
		return welbeNia.bitmapTo1BitBitmap(sign, Color.WHITE);
	}

	@Test
	public void cardApprovalThenItsCancel() {
		Hashtable<String, String> approval = welbeNia.reqCardApproval("1234567890", "9410123456789012=2512",
				"00", "11000", "1000", "0", signature());
		assertEquals("0000", approval.get("Status"));
		String number = approval.get("승인번호").trim();
		assertEquals(8, number.length());
		assertEquals("04", approval.get("발급사코드"));

		Hashtable<String, String> cancel = welbeNia.reqCardCancel("1234567890", "9410123456789012=2512", "00",
				"11000", "0", "1000", number, approval.get("승인일시").substring(0, 6), signature());
		assertEquals("0000", cancel.get("Status"));
		// A cancelled approval cannot be cancelled again.
		cancel = welbeNia.reqCardCancel("1234567890", "9410123456789012=2512", "00", "11000", "0", "1000",
				number, approval.get("승인일시").substring(0, 6), signature());
		assertEquals("8003", cancel.get("Status"));
	}

	@Test
	public void cashReceiptApprovalThenItsCancel() {
		Hashtable<String, String> approval = welbeNia.reqCashApproval("1234567890", "01012345678", "00", "5000",
				"455", "0");
		assertEquals("0000", approval.get("Status"));
		// GetNACF3 prefixes cash-receipt approval numbers with "09"; the VAN knows the number without it.
		String number = approval.get("승인번호").substring(2).trim();

		Hashtable<String, String> wrongAmount = welbeNia.reqCashCancel("1234567890", "01012345678", "00", "4000",
				"0", "364", number, approval.get("승인일시").substring(0, 6), "1");
		assertEquals("8004", wrongAmount.get("Status"));
		Hashtable<String, String> cancel = welbeNia.reqCashCancel("1234567890", "01012345678", "00", "5000",
				"0", "455", number, approval.get("승인일시").substring(0, 6), "1");
		assertEquals("0000", cancel.get("Status"));
	}

	@Test
	public void refusals() {
		Hashtable<String, String> neverIssued = welbeNia.reqCardCancel("1234567890", "9410123456789012=2512",
				"00", "11000", "0", "1000", "99999999", "261217", signature());
		assertEquals("8003", neverIssued.get("Status"));
		Hashtable<String, String> zeroAmount = welbeNia.reqCashApproval("1234567890", "01012345678", "00", "0",
				"0", "0");
		assertEquals("8002", zeroAmount.get("Status"));
		Hashtable<String, String> unregistered = welbeNia.reqCardApproval("5555500000", "4111111111111111=2512",
				"00", "11000", "1000", "0", signature());
		assertEquals("8001", unregistered.get("Status"));
		assertNotNull(unregistered.get("NOTICE"));
	}

	@Test
	public void terminalCheck() {
		assertEquals(0, welbeNia.reqAuthentication("1234567890", "1208123456", "0001"));
		assertNotEquals(0, welbeNia.reqAuthentication("1234567890", "1208123456", "0002"));
	}

	@Test
	public void clientsReturnTheReplyAlone() {
		byte[] check = "\u0002CK\r\u0003".getBytes();
		KisHWTcpClient checkClient = new KisHWTcpClient("localhost", van.port, check, check.length, null, 0, null, 0, null);
		checkClient.strGubun = "DOWNLOAD";
		checkClient.run();
		assertEquals("CK8001", new String(checkClient.bytRecvData));

		byte[] download = "\u0002DL\r\u0003".getBytes();
		KisDownloadTcpClient downloadClient = new KisDownloadTcpClient("localhost", van.port, download, download.length, null);
		downloadClient.run();
		assertEquals("DL8001", new String(downloadClient.bytRecvData));
	}

	@Test
	public void noServerGivesNetworkError() throws Exception {
		System.setProperty("welbenia.van.R", "localhost:" + StubProcess.freePort());
		Hashtable<String, String> approval = welbeNia.reqCashApproval("1234567890", "01012345678", "00", "5000",
				"455", "0");
		assertEquals("-23", approval.get("Status"));
		assertEquals("네트워크 오류 [-23]", approval.get("NOTICE"));
		assertEquals(-23, welbeNia.reqAuthentication("1234567890", "1208123456", "0001"));
	}

	@Test
	public void signatureToOneBitBitmap() {
		Bitmap sign = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
		sign.eraseColor(Color.WHITE);
		sign.setPixel(1, 63, Color.BLACK);
		byte[] bmp = welbeNia.bitmapTo1BitBitmap(sign, Color.WHITE);
		assertEquals(1086, bmp.length);
		assertEquals('B', bmp[0]);
		assertEquals('M', bmp[1]);
		// The bottom row comes first: pixel 0 is background (bit set), pixel 1 is ink (bit clear).
		assertEquals((byte) 0xbf, bmp[62]);
		assertEquals((byte) 0xff, bmp[1085]);
	}
}
