package com.seldelia.swipe.kis;

import kr.co.gallevel.apppay.common.AppPayActivity;

/**
 * The MMS receipt screen, opened with the seqnNmbr of the payment record.
 */
public class Invoice extends AppPayActivity {

	/**
	 * Nothing is printed from this screen.
	 */
	@Override
	public void printable() {

	}

}
