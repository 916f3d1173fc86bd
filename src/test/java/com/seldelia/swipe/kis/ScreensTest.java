/*
 * Robolectric tests of the payment app's screens. They cover registration against a VAN process,
 * the back key on Auth and CardOK, the amounts and instalment labels shown by CardOK and
 * CardCancel, and the MMS button that opens Invoice. The class also holds helpers that ReprintTest
 * uses: waitFor runs the main looper until a condition holds, click presses a button by its label,
 * and storePayment writes a payment record.
 */
package com.seldelia.swipe.kis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.gallevel.apppay.common.table.Salepayment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * One VAN process serves every test in the class. It starts before the first test and is
	 * killed after the last.
	 */
	private static StubProcess van;

	@BeforeClass
	public static void startVan() throws Exception {
		van = new StubProcess("VanServer.java");
	}

	@AfterClass
	public static void stopVan() {
		van.close();
	}

	/** Runs the main thread's work until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 30 seconds and fails with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// idle runs work that worker threads have posted to the main looper. The sleep gives
			// those threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no dialog has been shown.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	/** Chooses 부산(051), fills the three fields and ends with Done. */
	private Auth register(String business, String terminal, String agent) {
		// Welbenia reads the property "welbenia.van." followed by its mode, which starts as "R",
		// so live-mode requests reach this VAN process.
		System.setProperty("welbenia.van.R", "localhost:" + van.port);
		Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
		((Spinner) auth.findViewById(R.id.spinner1)).setSelection(1);
		// Runs the spinner's selection callback before the fields are filled, so the region is set
		// before registration starts.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) auth.findViewById(R.id.editText1)).setText(business);
		((EditText) auth.findViewById(R.id.editText2)).setText(terminal);
		EditText agentField = auth.findViewById(R.id.editText3);
		agentField.setText(agent);
		// The Done action starts registration. Its result arrives later, so callers wait for it.
		agentField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return auth;
	}

	@Test
	public void registrationStoresTheProfileAndOpensPWSet() throws Exception {
		Auth auth = register("1208123456", "1234567890", "0001");
		// Reads the private field by its name through reflection.
		Field region = Auth.class.getDeclaredField("지역번호");
		region.setAccessible(true);
		assertEquals("051", region.get(auth));

		// Auth finishes only once the VAN has accepted the registration.
		waitFor(auth::isFinishing);
		assertEquals(PWSet.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = auth.getSharedPreferences(Auth.USER_PREFERENCES, Context.MODE_PRIVATE);
		// These saved values must match the VAN process's reply, stored under the keys that
		// Printer reads.
		assertEquals("갈레벨 커피 서면점", prefs.getString("FranchiseID", null));
		assertEquals("1208123456", prefs.getString("FranchiseNum", null));
		assertEquals("김민준", prefs.getString("Representative", null));
		assertEquals("051-802-1234", prefs.getString("FranchiseTel", null));
		assertEquals("부산광역시 부산진구 중앙대로 672", prefs.getString("FranchiseAddress", null));
		assertEquals("1234567890", prefs.getString("Dpt_Id", null));
	}

	@Test
	public void registrationRefusedOrIncomplete() throws Exception {
		// A blank terminal ID shows the "인증" dialog at once, without any waiting, so the check
		// runs before any VAN request.
		Auth incomplete = register("1208123456", "  ", "0001");
		assertEquals("인증", dialogTitle());

		// The VAN process refuses agent number "0009", which shows the "인증실패!" dialog.
		Auth refused = register("1208123456", "1234567890", "0009");
		waitFor(() -> "인증실패!".equals(dialogTitle()));
		assertFalse(refused.isFinishing());
		assertNull(shadowOf(refused).getNextStartedActivity());
		// Neither failure may open the next screen.
		assertNull(shadowOf(incomplete).getNextStartedActivity());
	}

	@Test
	public void backOnAuthAsksThenFinishes() {
		Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
		// Back asks with a "종료" dialog first, and the screen stays open until the positive button
		// is pressed.
		auth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("종료", shadowOf(dialog).getTitle().toString());
		assertFalse(auth.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's result runs on the main looper, so it is idled before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(auth.isFinishing());
	}

	/**
	 * Builds the extras a payment screen is opened with. payMonth picks the instalment label, with
	 * "0" for a single payment.
	 */
	private static Intent payment(Class<?> screen, String payMonth) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("payAmount", "11000")
				.putExtra("cardNumber", "9410-12**-****-9012").putExtra("cardComp", "국내전용카드")
				.putExtra("valid", "**/**").putExtra("payMonth", payMonth).putExtra("authNum", "00000001")
				.putExtra("seqnNmbr", "20261217000001");
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks the screen's button with that label, as a person does. */
	static void click(android.app.Activity screen, String label) {
		// findViewsWithText matches text that contains the label. Requiring exactly one match
		// makes an ambiguous label fail instead of pressing the wrong view.
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	@Test
	public void approvedPaymentShowsTheSplitAndInstalments() {
		CardOK ok = Robolectric.buildActivity(CardOK.class, payment(CardOK.class, "0")).setup().get();
		// 11000 shows as a supply of 10,000 and tax of 1,000, which is 11000 / 1.1 = 10000 and the
		// remainder.
		assertEquals("11,000", text(ok, R.id.textView1));
		assertEquals("10,000", text(ok, R.id.sup));
		assertEquals("1,000", text(ok, R.id.tax));
		assertEquals("일시불", text(ok, R.id.textView5));
		assertEquals("00000001", text(ok, R.id.textView6));

		CardOK instalments = Robolectric.buildActivity(CardOK.class, payment(CardOK.class, "3")).setup().get();
		// payMonth "3" shows as "3개월".
		assertEquals("3개월", text(instalments, R.id.textView5));
	}

	/** Stores a payment record, as the payment flow (not in this project) does. */
	static void storePayment(String seqnNmbr, String supply, String tax, String total) {
		// open creates the table if it is missing, so this works on an empty database.
		SQLiteDatabase db = Salepayment.open(RuntimeEnvironment.getApplication());
		ContentValues record = new ContentValues();
		record.put("seqnNmbr", seqnNmbr);
		record.put("supplyAmount", supply);
		record.put("taxAmount", tax);
		record.put("totalAmount", total);
		db.insert("salepayment", null, record);
		db.close();
	}

	@Test
	public void cancelledPaymentShowsTheStoredRecord() {
		// The stored amounts differ from the intent's payAmount of 11000. The screen must show the
		// stored ones, decimals included.
		storePayment("20261217000001", "11223.5", "1122", "12345.5");

		CardCancel cancel = Robolectric.buildActivity(CardCancel.class, payment(CardCancel.class, "3")).setup().get();
		// The fraction survives formatting, so 12345.5 shows as "12,345.5".
		assertEquals("12,345.5", text(cancel, R.id.textView1));
		assertEquals("11,223.5", text(cancel, R.id.sup));
		assertEquals("1,122", text(cancel, R.id.tax));
		assertEquals(View.GONE, cancel.findViewById(R.id.layout4).getVisibility());
		assertEquals(View.GONE, cancel.findViewById(R.id.layout5).getVisibility());
	}

	@Test
	public void backOnCardOKReturnsToMain() {
		CardOK ok = Robolectric.buildActivity(CardOK.class, payment(CardOK.class, "0")).setup().get();
		ok.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent main = shadowOf(ok).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		// Both flags must be set: the existing Main comes to the front and the screens above it
		// are cleared.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
	}

	@Test
	public void sendMmsOpensInvoice() {
		CardCancel cancel = Robolectric.buildActivity(CardCancel.class, payment(CardCancel.class, "0")).setup().get();
		click(cancel, "MMS 영수증");
		Intent invoice = shadowOf(cancel).getNextStartedActivity();
		assertEquals(Invoice.class.getName(), invoice.getComponent().getClassName());
		// The record number travels on to Invoice as the "seqnNmbr" extra.
		assertEquals("20261217000001", invoice.getStringExtra("seqnNmbr"));
	}
}
