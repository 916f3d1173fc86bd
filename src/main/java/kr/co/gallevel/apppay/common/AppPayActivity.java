package kr.co.gallevel.apppay.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import kr.co.gallevel.apppay.common.printer.PrinterConnection;

/**
 * Base of the app's screens: a loading dialog, a handler on the main thread and the devices that a
 * screen prints through.
 */
public abstract class AppPayActivity extends Activity {

	/** The device number of the receipt printer for connectDevice. */
	public static final int DEVICE_PRINTER = 1;

	/** Runs its Runnables on the main thread, so worker threads post their UI work to it. */
	protected final Handler handler = new Handler(Looper.getMainLooper());

	private ProgressDialog loadingDialog;

	public void startLoadingDialog(String message) {
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(message);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	/**
	 * May be called from a worker thread: the dialog is closed on the main thread.
	 */
	public void stopLoadingDialog() {
		handler.post(new Runnable() {
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	/**
	 * Connects the device off the UI thread, then calls printable() on the UI thread. When the
	 * device cannot be connected, nothing prints and a dialog says so.
	 */
	public void connectDevice(int device) {
		if (device != DEVICE_PRINTER) {
			return;
		}
		final PrinterConnection connection = new PrinterConnection(this);
		new Thread() {
			public void run() {
				final boolean connected = connection.connect();
				handler.post(new Runnable() {
					public void run() {
						if (connected) {
							printable();
						} else {
							AlertDialog.Builder ab = new AlertDialog.Builder(AppPayActivity.this);
							ab.setTitle("프린터");
							ab.setMessage("프린터에 연결하지 못했습니다.\n프린터를 확인해 주십시오.");
							ab.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
										}

									});
							ab.show();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Prints what the screen shows, once a printer is connected.
	 */
	public abstract void printable();
}
