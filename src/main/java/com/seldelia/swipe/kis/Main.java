package com.seldelia.swipe.kis;

import kr.co.gallevel.apppay.common.AppPayActivity;

/**
 * The app's main screen, which the payment screens return to.
 */
public class Main extends AppPayActivity {

	/**
	 * Nothing is printed from this screen.
	 */
	@Override
	public void printable() {

	}

}
