/*
 * Runs a one-time terminal registration from this screen's inputs. The IME Done action on the
 * third field validates the three inputs and starts a worker thread that calls process(), which
 * performs the blocking WelbeNia request. The spinner listener writes the region code that
 * process() later reads, so the two threads share that field. On success the reply rows go into
 * preferences and control passes to PWSet. On failure an alert is posted back to the UI thread
 * through handler.
 */
package com.seldelia.swipe.kis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import kr.co.gallevel.apppay.common.AppPayActivity;
import kr.co.gallevel.common.van.kis.WelbeNia;

/**
 * Registration screen. It takes the business registration number, terminal ID, agent number and
 * region code, and requests authentication through WelbeNia. On success it stores the returned
 * business profile and continues to PWSet.
 */
public class Auth extends AppPayActivity {

	/**
	 * Filled by process() on the worker thread from the inputs and reply rows, then stored in
	 * preferences.
	 */
	private String 사업자등록번호, 단말기ID, 대리점번호, 사업자명, 대표자명, 사업장전화번호, 가맹점전화번호,
			사업장주소;
	/**
	 * Written by the spinner listener on the UI thread and read by process() on the worker thread.
	 */
	private String 지역번호;

	public static final String USER_PREFERENCES = "AppPayUserPrefs";
	private SharedPreferences mUserSettings;
	/**
	 * Kept in a field so the Runnable posted later can still read the failure text.
	 */
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authid);

		// Default region code, used until the spinner listener maps a selected label.
		지역번호 = "02";

		Spinner spinner = findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.region_array,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		EditText et3 = findViewById(R.id.editText3);

		// Submission starts only from the Done action on the third field.
		et3.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_DONE) {

					EditText et1 = findViewById(R.id.editText1);
					String str1 = et1.getText().toString().trim();

					EditText et2 = findViewById(R.id.editText2);
					String str2 = et2.getText().toString().trim();

					EditText et3 = findViewById(R.id.editText3);
					String str3 = et3.getText().toString().trim();

					// Each of the three fields must be non-empty after trimming; the region code
					// always has a value.
					if (str1.equals("") || str2.equals("") || str3.equals("")) {
						AlertDialog.Builder ab = new AlertDialog.Builder(Auth.this);
						ab.setTitle("인증");
						ab.setMessage("입력정보를 정확하게 작성해 주십시오.");
						ab.setPositiveButton("확인",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
									}

								});
						ab.show();
					} else {

						startLoadingDialog("처리중...");

						// The authentication request blocks, so it runs off the UI thread while
						// the loading dialog stays up.
						new Thread() {
							public void run() {
								process();
							}
						}.start();

						// Done is consumed only when a request starts; after a validation alert
						// this returns false.
						handled = true;
					}

				}

				return handled;
			}

		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	private void process() {

		// Stays null if reqAuthentication throws, because the exception is swallowed and the
		// failure branch handles it.
		String[][] resultdata = null;

		EditText et1 = findViewById(R.id.editText1);
		사업자등록번호 = et1.getText().toString().trim();

		EditText et2 = findViewById(R.id.editText2);
		단말기ID = et2.getText().toString().trim();

		EditText et3 = findViewById(R.id.editText3);
		대리점번호 = et3.getText().toString().trim();

		try {

			resultdata = WelbeNia.getInstance(this).reqAuthentication(단말기ID, 사업자등록번호, 대리점번호, 지역번호);

		} catch (Exception e) {
		}

		// The loading dialog is dismissed before either branch runs.
		stopLoadingDialog();

		// Success needs a non-null reply with a non-empty first cell; rows 0, 2, 3, 4 and 6 are
		// read, so the reply needs at least seven rows.
		if (resultdata != null && !resultdata[0][0].equals("")) {
			사업자명 = resultdata[2][0];
			대표자명 = resultdata[4][0];
			사업장전화번호 = resultdata[6][0];
			사업장주소 = resultdata[3][0];
			// The terminal ID returned in the reply replaces the typed one and is what gets stored
			// as Dpt_Id.
			단말기ID = resultdata[0][0];

			mUserSettings = getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mUserSettings.edit();

			editor.putString("FranchiseID", 사업자명);
			editor.putString("FranchiseNum", 사업자등록번호);
			editor.putString("Representative", 대표자명);
			editor.putString("FranchiseTel", 사업장전화번호);
			editor.putString("FranchiseAddress", 사업장주소);
			editor.putString("Dpt_Id", 단말기ID);
			// commit() writes synchronously, which blocks only this worker thread.
			editor.commit();

			startActivity(new Intent(this, PWSet.class));

			finish();

		} else {

			message = "인증정보를 얻어오지 못했습니다.\n입력정보를 확인해 주십시오.";
			// The dialog is built on the UI thread through handler because process() runs on the
			// worker thread.
			handler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder ab = new AlertDialog.Builder(
							Auth.this);
					ab.setTitle("인증실패!");
					ab.setMessage(message);
					ab.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}

							});
					ab.show();
				}
			});

		}

	}

	public class MyOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Labels are compared exactly, so "부산(051)" gives "051", and an unmatched label keeps
			// the previous code.
			String itemRegion = parent.getItemAtPosition(pos).toString();

			if (itemRegion.equals("서울(02)")) {
				지역번호 = "02";
			}
			if (itemRegion.equals("부산(051)")) {
				지역번호 = "051";
			}
			if (itemRegion.equals("대구(053)")) {
				지역번호 = "053";
			}
			if (itemRegion.equals("인천(032)")) {
				지역번호 = "032";
			}
			if (itemRegion.equals("광주(062)")) {
				지역번호 = "062";
			}
			if (itemRegion.equals("대전(042)")) {
				지역번호 = "042";
			}
			if (itemRegion.equals("울산(052)")) {
				지역번호 = "052";
			}
			if (itemRegion.equals("경기(031)")) {
				지역번호 = "031";
			}
			if (itemRegion.equals("강원(033)")) {
				지역번호 = "033";
			}
			if (itemRegion.equals("충북(043)")) {
				지역번호 = "043";
			}
			if (itemRegion.equals("충남(041)")) {
				지역번호 = "041";
			}
			if (itemRegion.equals("전북(063)")) {
				지역번호 = "063";
			}
			if (itemRegion.equals("전남(061)")) {
				지역번호 = "061";
			}
			if (itemRegion.equals("경북(054)")) {
				지역번호 = "054";
			}
			if (itemRegion.equals("경남(055)")) {
				지역번호 = "055";
			}
			if (itemRegion.equals("제주(064)")) {
				지역번호 = "064";
			}
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}

	}

	/**
	 * Called when a key was pressed down and not handled by any of the views
	 * inside of the activity. So, for example, key presses while the cursor is
	 * inside a TextView will call onKeyDown if the event is not handled by the
	 * TextView.
	 * 
	 * @param keyCode key code of the key that was pressed
	 * @param event The KeyEvent object that defines the button action
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so all key presses are consumed, and only back opens the
		// exit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goOut();
		}
		return true;
	}

	public void goOut() {

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("종료");
		ab.setMessage("설정이 끝나지 않았습니다.\n종료하시겠습니까?\n");
		ab.setNegativeButton("아니오", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}

		});
		ab.setPositiveButton("종료", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button closes the screen, leaving registration unfinished; the
				// negative button just dismisses the dialog.
				finish();
			}

		});
		ab.show();
	}

	
	/**
	 * Left empty, so this screen prints nothing.
	 */
	@Override
	public void printable() {
		
	}
	
}
