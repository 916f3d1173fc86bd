package com.seldelia.swipe.kis;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.gallevel.apppay.common.AppPay;
import kr.co.gallevel.apppay.common.AppPayActivity;
import kr.co.gallevel.apppay.common.Printer;
import kr.co.gallevel.apppay.common.SimpleTaxCalculator;
import kr.co.gallevel.apppay.common.printer.PrinterConnection;
import kr.co.gallevel.common.string.DataFormat;

/**
 * Shows an approved card payment, with the supply amount and tax split from the paid total.
 */
public class CardOK extends AppPayActivity {
	private String cardnum, cardcomp, validperiod, paymonth, authnum, seqnNmbr;
	
	private String amount,supplyAmount,taxAmount;
	private double payAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardok);

		TextView amountView = findViewById(R.id.textView1);
		TextView cardnumView = findViewById(R.id.textView2);
		TextView cardcompView = findViewById(R.id.textView3);
		TextView validView = findViewById(R.id.textView4);
		TextView monthView = findViewById(R.id.textView5);
		TextView authnumView = findViewById(R.id.textView6);
		
		TextView supplyAmountView = findViewById(R.id.sup);
		TextView taxAmountView = findViewById(R.id.tax);
		
		amount = getIntent().getStringExtra("payAmount");
		// payAmount must be present and numeric, or parseDouble throws and the screen fails to
		// open.
		payAmount=Double.parseDouble(amount);
		
		// 부가세 계산
		SimpleTaxCalculator tx=new SimpleTaxCalculator(this, payAmount);
		
		// The supply and tax amounts are derived from the total by SimpleTaxCalculator.
		supplyAmount=tx.getSupplyAmount().toString();
		// No decimals are shown, for example 1234567 as "1,234,567".
		supplyAmountView.setText(DataFormat.format(Double.parseDouble(supplyAmount),"###,###,###"));
		
		taxAmount=tx.getTaxAmount().toString();
		taxAmountView.setText(DataFormat.format(Double.parseDouble(taxAmount),"###,###,###"));
		
		amountView.setText(DataFormat.format(tx.getTotalAmount().doubleValue(),"###,###,###"));
		
		cardnum = getIntent().getStringExtra("cardNumber");
		cardnumView.setText(cardnum);

		cardcomp = getIntent().getStringExtra("cardComp");
		cardcompView.setText(cardcomp);

		validperiod = getIntent().getStringExtra("valid");
		validView.setText(validperiod);

		paymonth = getIntent().getStringExtra("payMonth");

		// "0" means a lump-sum payment. Any other value is a number of instalment months, for
		// example "3" shows "3개월". payMonth must be present.
		if (paymonth.equals("0"))
			monthView.setText("일시불");
		else
			monthView.setText(paymonth + "개월");

		authnum = getIntent().getStringExtra("authNum");
		authnumView.setText(authnum);

		// Keys the stored record used for reprinting and for the invoice screen.
		seqnNmbr = getIntent().getStringExtra("seqnNmbr");
    
	}
	
	/**
	 * Called when a key was pressed down and not handled by any of the views
	 * inside of the activity. So, for example, key presses while the cursor is
	 * inside a TextView will call onKeyDown if the event is not handled by the
	 * TextView.
	 * 
	 * @param keyCode
	 *            key code of the key that was pressed
	 * @param event
	 *            The KeyEvent object that defines the button action
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns to the existing Main and clears the screens above it. Every other key is
		// reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			return false;
			
		}

		return true;
	}
	
	
	// 재출력
		
		public void rePrint(View v) {
			
			printReceit();
			
			
		}
		
		public void printReceit() {
			
			PrinterConnection connect=new PrinterConnection(this);
			
			// Printing starts only with a live printer connection. Otherwise a device connection
			// is requested instead.
			if(connect.isConnected()){
			  printable();
			}else{	
				connectDevice(DEVICE_PRINTER);
			}
			
		}
		
		@Override
		public void printable() {
			// A print error is shown in a message.
			try{
				new Printer(this).setSignImage((byte[]) AppPay.getInstance(this).getParameter("사인이미지")).print(seqnNmbr);
			}catch(Exception e){
				Toast.makeText(this, "영수증을 출력하지 못했습니다.", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// The signature image is shared through AppPay, so it is removed once this screen is
			// gone.
			AppPay.getInstance(this).removeParameter("사인이미지");
		}

		public void sendMms(View v) {
			Intent startIntent = new Intent(this, Invoice.class);
			startIntent.putExtra("seqnNmbr",seqnNmbr);
			startActivity(startIntent);

		}


}
