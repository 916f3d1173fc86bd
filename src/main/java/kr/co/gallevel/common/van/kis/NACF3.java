/*
 * Builds a fixed-width request message for a card terminal and reads its reply into a keyed table,
 * keeping every field in public static state shared by all callers. A transaction calls InitNACF3
 * to reset the fields, then the caller sets strServiceType and the in fields. MakeNACF3 then
 * assembles and frames the message and stores it in strSendData. The raw reply goes into
 * strRecvData[0], and GetNACF3 slices it into the out fields and a Hashtable. The service type
 * picks the layout: D1 and D2 for credit card, H1 and H2 for cash receipt.
 */
package kr.co.gallevel.common.van.kis;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import welbenia.Welbenia;

/**
 * Has no instance state, so only one transaction's data is held at a time, and each step reads
 * whatever the previous step left in the fields.
 */
public class NACF3 {

	/**
	 * IN. 전문구분
	 */
	public static String strServiceType = KisUtil.rightPad("", " ", 2);
	/**
	 * IN. 단말기번호
	 */
	public static String inPosNo = KisUtil.leftPad("1", "0", 3);
	/**
	 * IN. 거래고유번호
	 */
	public static String inTranNo = KisUtil.leftPad("1", "0", 6);
	/**
	 * IN. 단말입력정보
	 */
	public static String inPosEntryMode = KisUtil.rightPad("", " ", 1);
	/**
	 * IN. 카드번호
	 */
	public static String inCardNo = KisUtil.rightPad("", " ", 39);
	/**
	 * IN. 할부개월
	 */
	public static String inInstallment = KisUtil.leftPad("", "0", 2);
	/**
	 * IN. 거래금액
	 */
	public static String inTranAmt = KisUtil.leftPad("0", "0", 8);
	/**
	 * IN. 단말기 ID
	 */
	public static String inCatId = KisUtil.rightPad("", " ", 10);
	/**
	 * IN. 부가세금액
	 */
	public static String inVatAmt = KisUtil.leftPad("0", "0", 8);
	/**
	 * IN. 봉사료
	 */
	public static String inSvcAmt = KisUtil.leftPad("0", "0", 8);
	/**
	 * IN. 원거래 승인번호
	 */
	public static String inOrgAuthNo = KisUtil.rightPad("", " ", 8);
	/**
	 * IN. 원거래 승인일자
	 */
	public static String inOrgAuthDate = KisUtil.rightPad("", " ", 6);
	/**
	 * IN. 현금영수증번호
	 */
	public static String inCashAuthId = KisUtil.rightPad("", " ", 39);
	/**
	 * IN. 현금영수증 거래구분
	 */
	public static String inCashAuthType = KisUtil.leftPad("", "0", 2);
	/**
	 * IN. 현금영수증취소 사유구분
	 */
	public static String inCashCancelType = KisUtil.rightPad("", " ", 1);
	/**
	 * IN. PIN블록
	 */
	public static String inPinBlock = KisUtil.rightPad("", " ", 4);
	/**
	 * IN. 포인트 적립구분
	 */
	public static String inPointDepositType = KisUtil.rightPad("", " ", 1);
	/**
	 * OUT. 응답코드
	 */
	public static String outReplyCode = KisUtil.rightPad("", " ", 4);
	/**
	 * OUT. 매입사코드
	 */
	public static String outAcceptorCode = KisUtil.rightPad("", " ", 2);
	/**
	 * OUT. 매입사명
	 */
	public static String outAcceptorName = KisUtil.rightPad("", " ", 20);
	/**
	 * OUT. 승인번호
	 */
	public static String outAuthNo = KisUtil.rightPad("", " ", 12);
	/**
	 * OUT. 승인일시
	 */
	public static String outAuthDate = KisUtil.rightPad("", " ", 12);
	/**
	 * OUT. 카드발급사코드
	 */
	public static String outIssuerCode = KisUtil.rightPad("", " ", 2);
	/**
	 * OUT. 카드발급사명
	 */
	public static String outIssuerName = KisUtil.rightPad("", " ", 20);
	/**
	 * OUT. 가맹점번호
	 */
	public static String outMerchantRegNo = KisUtil.rightPad("", " ", 20);
	/**
	 * OUT. 메세지
	 */
	public static String outDisplayMsg = KisUtil.rightPad("", " ", 40);
	/**
	 * OUT. 적립포인트
	 */
	public static String outAddedPoint = KisUtil.rightPad("", " ", 9);
	/**
	 * OUT. 총 포인트
	 */
	public static String outTotalPoint = KisUtil.rightPad("", " ", 8);
	/**
	 * OUT. 가용 포인트
	 */
	public static String outUsablePoint = KisUtil.rightPad("", " ", 8);

	/**
	 * Last framed request built by MakeNACF3; its initial width of 182 equals the framed length of
	 * a D1, D2, H1 or H2 message when every field fits its width.
	 */
	public static String strSendData = KisUtil.rightPad("", " ", 182);
	public static String strSignGubun = KisUtil.rightPad("", " ", 1);
	public static String strSignData = KisUtil.rightPad("", " ", 1);
	/**
	 * The raw reply is read from slot 0 of this one-element array; InitNACF3 empties the slot but
	 * keeps the same array.
	 */
	public static String[] strRecvData = { "" };

	/**
	 * 클래스 변수 초기화
	 */
	public static void InitNACF3() {
		// Run this before each transaction, because MakeNACF3 and GetNACF3 read whatever the
		// static fields last held; each field is reset to a blank or zero value of its declared
		// width.
		strServiceType = KisUtil.rightPad("", " ", 2);
		inPosNo = KisUtil.leftPad("1", "0", 3);
		inTranNo = KisUtil.leftPad("1", "0", 6);
		inPosEntryMode = KisUtil.rightPad("", " ", 1);
		inCardNo = KisUtil.rightPad("", " ", 39);
		inInstallment = KisUtil.leftPad("", "0", 2);
		inTranAmt = KisUtil.leftPad("0", "0", 8);
		inCatId = KisUtil.rightPad("", " ", 10);
		inVatAmt = KisUtil.leftPad("0", "0", 8);
		inSvcAmt = KisUtil.leftPad("0", "0", 8);
		inOrgAuthNo = KisUtil.rightPad("", " ", 8);
		inOrgAuthDate = KisUtil.rightPad("", " ", 6);
		inCashAuthId = KisUtil.rightPad("", " ", 39);
		inCashAuthType = KisUtil.leftPad("", "0", 2);
		inCashCancelType = KisUtil.leftPad("", " ", 1);
		inPinBlock = KisUtil.rightPad("", " ", 4);
		inPointDepositType = KisUtil.rightPad("", " ", 1);
		outReplyCode = KisUtil.rightPad("", " ", 4);
		outAcceptorCode = KisUtil.rightPad("", " ", 2);
		outAcceptorName = KisUtil.rightPad("", " ", 20);
		outAuthNo = KisUtil.rightPad("", " ", 12);
		outAuthDate = KisUtil.rightPad("", " ", 12);
		outIssuerCode = KisUtil.rightPad("", " ", 2);
		outIssuerName = KisUtil.rightPad("", " ", 20);
		outMerchantRegNo = KisUtil.rightPad("", " ", 20);
		outDisplayMsg = KisUtil.rightPad("", " ", 40);
		outAddedPoint = KisUtil.rightPad("", " ", 9);
		outTotalPoint = KisUtil.rightPad("", " ", 8);
		outUsablePoint = KisUtil.rightPad("", " ", 8);
		strSendData = KisUtil.rightPad("", " ", 182);
		strSignGubun = KisUtil.rightPad("", " ", 1);
		strSignData = KisUtil.rightPad("", " ", 1);
		strRecvData[0] = "";
	}

	/**
	 * 전송 전문 생성
	 *
	 * @return String
	 */
	public static String MakeNACF3() {
		// Appends the fields in a fixed order, padding each to its width, so every value lands at
		// a fixed position in the message.
		String strRtn = "";

		/*** 전문 작성 시작 ***/
		strRtn += strServiceType; // 전문구분
		// The common header is 26 characters: type 2, terminal number 3, transaction number 6,
		// timestamp 14 and entry mode 1.
		strRtn += KisUtil.leftPad(inPosNo, "0", 3); // 단말기번호
		strRtn += KisUtil.leftPad(inTranNo, "0", 6); // 거래고유번호
		// The timestamp is taken from the clock when the message is built, not from any input
		// field.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		strRtn += format.format(new Date()); // Local Date Time
		strRtn += KisUtil.rightPad(inPosEntryMode, " ", 1); // 단말입력정보
		// Only D types carry the card number, and H types put the cash receipt number in the same
		// 39 positions. Any other type skips both and the 2-character field that follows, so its
		// body is only header, amount and terminal ID, 44 characters.
		if (strServiceType.equals("D1") || strServiceType.equals("D2")) { // 신용카드일 경우
			strRtn += KisUtil.rightPad(inCardNo, " ", 39);
		}

		// 현금영수증일 경우 현금영수증번호
		if (strServiceType.equals("H1") || strServiceType.equals("H2")) {
			strRtn += KisUtil.rightPad(inCashAuthId, " ", 39);
		}
		// 신용카드는 할부개월, 현금영수증은 거래구분
		if (strServiceType.equals("D1") || strServiceType.equals("D2")) {
			strRtn += KisUtil.leftPad(inInstallment, "0", 2);
		}
		if (strServiceType.equals("H1") || strServiceType.equals("H2")) {
			strRtn += KisUtil.leftPad(inCashAuthType, "0", 2);
		}

		// For D and H types the body is 26+39+2+8+10 = 85 characters after this amount and the
		// terminal ID.
		strRtn += KisUtil.leftPad(inTranAmt, "0", 8); // 거래금액
		strRtn += KisUtil.rightPad(inCatId, " ", 10); // 단말기 ID
		// The D1 tail is blanks, a fixed "US", the VAT and service amounts, then blanks:
		// 2+10+16+2+8+8+48 = 94, bringing the body to 179.
		if (strServiceType.equals("D1")) {
			strRtn += KisUtil.rightPad("", " ", 2);
			strRtn += KisUtil.rightPad("", " ", 10);
			strRtn += KisUtil.rightPad("", " ", 16);
			strRtn += "US";
			strRtn += KisUtil.leftPad(inVatAmt, "0", 8);
			strRtn += KisUtil.leftPad(inSvcAmt, "0", 8);
			strRtn += KisUtil.rightPad("", " ", 48);
		}

		// The D2 tail is the original approval number 8 and date 6, then 80 blanks, also 94
		// characters.
		if (strServiceType.equals("D2")) {
			strRtn += KisUtil.rightPad(inOrgAuthNo, " ", 8); // 신용카드 취소시 원거래 승인번호
			strRtn += KisUtil.rightPad(inOrgAuthDate, " ", 6); // 신용카드 취소시 원거래 승인일자
			strRtn += KisUtil.rightPad("", " ", 80);
		}

		// The H tail is VAT 8, "US", 4 blanks, service amount 8, original approval number padded
		// to 9, date 6, cancel reason 1 and 56 blanks, which is 94. Unlike D1, VAT comes before
		// "US" here.
		if (strServiceType.equals("H1") || strServiceType.equals("H2")) {
			strRtn += KisUtil.leftPad(inVatAmt, "0", 8);
			strRtn += "US";
			strRtn += KisUtil.rightPad("", " ", 4);
			strRtn += KisUtil.leftPad(inSvcAmt, "0", 8);
			strRtn += KisUtil.rightPad(inOrgAuthNo, " ", 9); // 현금영수증 취소시 원거래 승인번호
			strRtn += KisUtil.rightPad(inOrgAuthDate, " ", 6); // 현금영수증 취소시 원거래 승인일자
			strRtn += KisUtil.rightPad(inCashCancelType, " ", 1); // 현금영수증취소 사유구분
			strRtn += KisUtil.rightPad("", " ", 56);
		}

		// STX + 전문 + CR + ETX
		strRtn = (char) 0x02 + strRtn + (char) 0x0d + (char) 0x03;
		// The STX, CR and ETX characters add 3, so a full D or H message is 179+3 = 182. The
		// framed string is kept in strSendData as well as returned.
		strSendData = strRtn;
		return strRtn;
	}

	/**
	 * Returns null unless strRecvData[0] is longer than 200 characters; otherwise fills the out
	 * fields by service type and copies them into the table under fixed keys.
	 */
	public static Hashtable<String, String> GetNACF3() {

		Hashtable<String, String> rHash = new Hashtable<String, String>();
		if (!"".equals(strRecvData[0]) && strRecvData[0].length() > 200) {

			// The offset and length pairs are fixed positions in the reply; the last field read
			// ends at 118+40 = 158, inside the 200-character minimum.
			if (strServiceType.equals("D1") || strServiceType.equals("D2")) { // 신용카드일 경우
				outReplyCode = Welbenia.parseStringByBytes(strRecvData[0], 26, 4);
				outAcceptorCode = Welbenia.parseStringByBytes(strRecvData[0], 36, 2);
				outAcceptorName = Welbenia.parseStringByBytes(strRecvData[0], 98, 20);
				outAuthNo = Welbenia.parseStringByBytes(strRecvData[0], 70, 8);
				String authdate = Welbenia.parseStringByBytes(strRecvData[0], 12, 8);
				String authtime = Welbenia.parseStringByBytes(strRecvData[0], 20, 6);
				// Drops the first two characters of the 8-character date, so 6 date characters
				// plus the 6-character time give 12, the width of outAuthDate.
				outAuthDate = authdate.substring(2) + authtime;
				outIssuerCode = Welbenia.parseStringByBytes(strRecvData[0], 38, 2);
				outIssuerName = Welbenia.parseStringByBytes(strRecvData[0], 78, 20);
				outMerchantRegNo = Welbenia.parseStringByBytes(strRecvData[0], 40, 20);
				outDisplayMsg = Welbenia.parseStringByBytes(strRecvData[0], 118, 40);
			}

			if (strServiceType.equals("H1") || strServiceType.equals("H2")) { // 현금영수증
				outReplyCode = Welbenia.parseStringByBytes(strRecvData[0], 26, 4);
				outAcceptorCode = Welbenia.parseStringByBytes(strRecvData[0], 36, 2);
				outAcceptorName = Welbenia.parseStringByBytes(strRecvData[0], 98, 20);
				// The "09" prefix makes the cash receipt approval number 10 characters, against 8
				// for cards.
				outAuthNo = "09" + Welbenia.parseStringByBytes(strRecvData[0], 70, 8);
				String authdate = Welbenia.parseStringByBytes(strRecvData[0], 12, 8);
				String authtime = Welbenia.parseStringByBytes(strRecvData[0], 20, 6);
				outAuthDate = authdate.substring(2) + authtime;
				outIssuerCode = Welbenia.parseStringByBytes(strRecvData[0], 38, 2);
				outIssuerName = Welbenia.parseStringByBytes(strRecvData[0], 78, 20);
				outMerchantRegNo = Welbenia.parseStringByBytes(strRecvData[0], 40, 20);
				// The 60 characters start at the acceptor name's offset 98, so they cover those 20
				// plus the next 40.
				outDisplayMsg = Welbenia.parseStringByBytes(strRecvData[0], 98, 60);
			}

			// The "" + concatenation turns a null field into the text "null", so Hashtable.put
			// never gets a null value. For a type other than D or H, the out fields keep their
			// earlier values.
			rHash.put("Status", "" + outReplyCode);
			rHash.put("매입처코드", "" + outAcceptorCode);
			rHash.put("매입사명", "" + outAcceptorName);
			rHash.put("승인번호", "" + outAuthNo);
			rHash.put("승인일시", "" + outAuthDate);
			rHash.put("발급사코드", "" + outIssuerCode);
			rHash.put("카드발급처명", "" + outIssuerName);
			rHash.put("가맹점번호", "" + outMerchantRegNo);
			rHash.put("NOTICE", "" + outDisplayMsg);
		} else {
			rHash = null;
		}

		return rHash;
	}

}
