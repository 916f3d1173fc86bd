package kr.co.gallevel.apppay.common;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Splits a total that includes 10% VAT into its supply amount and tax, in whole won.
 */
public class SimpleTaxCalculator {

	private static final BigDecimal VAT_INCLUDED = new BigDecimal("1.1");

	private final BigDecimal totalAmount;
	private final BigDecimal supplyAmount;
	private final BigDecimal taxAmount;

	public SimpleTaxCalculator(Context context, double total) {
		totalAmount = BigDecimal.valueOf(total).setScale(0, RoundingMode.HALF_UP);
		supplyAmount = totalAmount.divide(VAT_INCLUDED, 0, RoundingMode.HALF_UP);
		// The tax is what remains, so supply + tax is always the total.
		taxAmount = totalAmount.subtract(supplyAmount);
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
