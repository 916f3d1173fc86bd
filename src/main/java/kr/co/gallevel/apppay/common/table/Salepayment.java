package kr.co.gallevel.apppay.common.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;

/**
 * A stored payment record, read by its number from the app's database. Amounts are kept as text so
 * that they come back exactly as they were stored.
 */
public class Salepayment {

	public static final String DATABASE = "apppay.db";

	public static final String SCHEMA = "CREATE TABLE IF NOT EXISTS salepayment ("
			+ "seqnNmbr TEXT PRIMARY KEY, supplyAmount TEXT NOT NULL, "
			+ "taxAmount TEXT NOT NULL, totalAmount TEXT NOT NULL)";

	// A number with no record reads as zero amounts.
	private BigDecimal supplyAmount = BigDecimal.ZERO;
	private BigDecimal taxAmount = BigDecimal.ZERO;
	private BigDecimal totalAmount = BigDecimal.ZERO;

	public Salepayment(Context context, String seqnNmbr) {
		SQLiteDatabase db = open(context);
		try {
			Cursor cursor = db.rawQuery(
					"SELECT supplyAmount, taxAmount, totalAmount FROM salepayment WHERE seqnNmbr = ?",
					new String[] { seqnNmbr });
			try {
				if (cursor.moveToFirst()) {
					supplyAmount = new BigDecimal(cursor.getString(0));
					taxAmount = new BigDecimal(cursor.getString(1));
					totalAmount = new BigDecimal(cursor.getString(2));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * The app's database, with the payment table in place.
	 */
	public static SQLiteDatabase open(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
		db.execSQL(SCHEMA);
		return db;
	}

	public BigDecimal getSupplyAmount() {
		return supplyAmount;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}
}
