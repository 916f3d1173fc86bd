package com.seldelia.swipe.kis;

import kr.co.gallevel.apppay.common.AppPayActivity;

/**
 * Password setting screen, opened once the terminal is registered.
 */
public class PWSet extends AppPayActivity {

	/**
	 * Nothing is printed from this screen.
	 */
	@Override
	public void printable() {

	}

}
