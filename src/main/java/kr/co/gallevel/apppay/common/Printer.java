/*
 * Builds a receipt from the shop's saved settings and the stored payment record, wraps it in
 * printer commands and sends it over the app's shared printer link. The text comes from
 * SharedPreferences and Salepayment, the bytes are assembled in memory, and all of them go out in
 * one write. print needs a link already opened by PrinterConnection.connect, such as the one
 * connectDevice opens, because getOutputStream throws an IOException when none is open.
 */
package kr.co.gallevel.apppay.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.co.gallevel.apppay.common.printer.PrinterConnection;
import kr.co.gallevel.apppay.common.table.Salepayment;
import kr.co.gallevel.common.string.DataFormat;

/**
 * Prints a receipt over the PrinterConnection: ESC @, the text in EUC-KR, the signature image as
 * GS 'S', its length in four bytes (big-endian) and its bytes, then feed and GS V 0 (cut).
 */
public class Printer {

	private static final String USER_PREFERENCES = "AppPayUserPrefs";
	/**
	 * Groups thousands and keeps up to three decimals, so 11000 prints as "11,000" and 12345.5 as
	 * "12,345.5".
	 */
	private static final String AMOUNT_PATTERN = "###,###,##0.###";

	private final Context context;
	/**
	 * Kept from setSignImage until print; null leaves out the whole GS 'S' block.
	 */
	private byte[] signImage;

	public Printer(Context context) {
		this.context = context;
	}

	/**
	 * null prints no signature.
	 */
	public Printer setSignImage(byte[] signImage) {
		this.signImage = signImage;
		return this;
	}

	public void print(String seqnNmbr) throws IOException {
		// A missing key prints as an empty value after its label.
		SharedPreferences shop = context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		// A number with no stored record prints 0 for all three amounts.
		Salepayment sale = new Salepayment(context, seqnNmbr);

		StringBuilder text = new StringBuilder();
		text.append(shop.getString("FranchiseID", "")).append('\n');
		text.append("사업자번호: ").append(shop.getString("FranchiseNum", "")).append('\n');
		text.append("대표자: ").append(shop.getString("Representative", "")).append('\n');
		text.append("전화: ").append(shop.getString("FranchiseTel", "")).append('\n');
		text.append("주소: ").append(shop.getString("FranchiseAddress", "")).append('\n');
		text.append("단말기ID: ").append(shop.getString("Dpt_Id", "")).append('\n');
		text.append("------------------------------\n");
		text.append("거래번호: ").append(seqnNmbr).append('\n');
		text.append("공급가액: ").append(DataFormat.format(sale.getSupplyAmount().doubleValue(), AMOUNT_PATTERN)).append('\n');
		text.append("부가세: ").append(DataFormat.format(sale.getTaxAmount().doubleValue(), AMOUNT_PATTERN)).append('\n');
		text.append("합계: ").append(DataFormat.format(sale.getTotalAmount().doubleValue(), AMOUNT_PATTERN)).append('\n');

		ByteArrayOutputStream receipt = new ByteArrayOutputStream();
		receipt.write(new byte[] { 0x1b, '@' });
		// EUC-KR sends each Hangul syllable as two bytes.
		receipt.write(text.toString().getBytes("EUC-KR"));
		if (signImage != null) {
			int length = signImage.length;
			// The length goes out most significant byte first: 18 bytes gives 00 00 00 12 (hex).
			receipt.write(new byte[] { 0x1d, 'S', (byte) (length >>> 24), (byte) (length >>> 16),
					(byte) (length >>> 8), (byte) length });
			receipt.write(signImage);
		}
		// Three line feeds move the last line clear of the cutter before GS V 0 cuts.
		receipt.write(new byte[] { '\n', '\n', '\n', 0x1d, 'V', 0 });

		// The socket is shared by all PrinterConnection objects, so this new one reaches the link
		// that connect opened. The stream is not closed, which keeps that link open for later
		// prints.
		OutputStream out = new PrinterConnection(context).getOutputStream();
		out.write(receipt.toByteArray());
		out.flush();
	}
}
