package kr.co.gallevel.apppay.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters that the app's screens hand to each other, one set for the whole process.
 */
public class AppPay {

	private static AppPay appPay;

	private final Map<String, Object> parameters = new HashMap<String, Object>();

	private AppPay() {
	}

	public static synchronized AppPay getInstance(Context context) {
		if (appPay == null) {
			appPay = new AppPay();
		}
		return appPay;
	}

	public synchronized void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * Returns null when the parameter is not there.
	 */
	public synchronized Object getParameter(String name) {
		return parameters.get(name);
	}

	public synchronized void removeParameter(String name) {
		parameters.remove(name);
	}
}
