/*
 * Wraps the Welbenia payment library for POS authentication, card and cash-receipt approvals and
 * cancellations, and builds a 1-bit signature image. Each request method writes its inputs into
 * static fields of NACF3, then calls approval(). approval() sets the library mode, has NACF3 build
 * strSendData, sends it with the signature fields, and turns the result code into a Hashtable.
 * Card requests first write the signature bytes to sign.bmp in the external cache directory
 * through fileSave(), so a Context must be set before they run. NACF3 fields a method does not
 * assign are not reset here.
 */
package kr.co.gallevel.common.van.kis;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import welbenia.Welbenia;

public class WelbeNia {

    /**
     * Singleton slot filled lazily by getInstance(Context); the public constructor does not touch
     * it, so instances created with new are separate objects.
     */
    private static WelbeNia      welbeNia;
    /**
     * Needed by fileSave() and the card methods for getExternalCacheDir(); stays null after the
     * public constructor until setContext() is called.
     */
    private              Context    mContext;

    /**
     * Leaves mContext unset, so setContext() must be called before any card request or fileSave(),
     * both of which dereference it.
     */
    public WelbeNia() {
        초기화();
    }

    /**
     * Calls NACF3.InitNACF3() on every construction, so each new instance re-initialises the
     * shared static NACF3 state.
     */
    private void 초기화() {
        NACF3.InitNACF3();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    private WelbeNia(Context pContext) {
        mContext = pContext;
        초기화();
    }

    /**
     * Returns the first instance created; later calls ignore their context argument, so the
     * context from the first call decides the cache directory used for sign.bmp.
     */
    public static WelbeNia getInstance(Context context) {
        if (welbeNia == null) {
            welbeNia = new WelbeNia(context);
        }
        return welbeNia;
    }

    public String[][] reqAuthentication(String CAT_ID, String CORP_NUM, String UC_CODE, String Phone_Num) {
        // Each one-element array acts as an out-parameter for Pos_download; a slot the library
        // does not fill stays "".
        String szCatId[] = {""};
        String szWorkingKey[] = {""};
        String szMerchantName[] = {""};
        String szMerchantAddr[] = {""};
        String szChipName[] = {""};
        String szOutBusinessNo[] = {""};
        String szTelephoneNo[] = {""};
        Welbenia.Pos_download(CORP_NUM, CAT_ID, UC_CODE, Phone_Num, szCatId, szWorkingKey, szMerchantName,
                szMerchantAddr, szChipName, szOutBusinessNo, szTelephoneNo);

        // Rows come back in a fixed order: catId, working key, merchant name, merchant address,
        // chip name, business number, telephone, each holding one string.
        return new String[][] { szCatId, szWorkingKey, szMerchantName, szMerchantAddr, szChipName, szOutBusinessNo, szTelephoneNo };
    }

    /**
     * Overload without a phone number that only checks authentication and returns the library's
     * int result unchanged.
     */
    public int reqAuthentication(String CAT_ID, String CORP_NUM, String UC_CODE) {
        return Welbenia.CheckPosAuthValue(CAT_ID, CORP_NUM, UC_CODE);
    }

    // 현금영수증 승인
    public Hashtable<String, String> reqCashApproval(String CAT_ID, String Phone_Num, String CardMonth, String 결제금액, String 부가세, String 봉사료){

        // 서비스구분  - H1 : 요청, H2 : 취소
        NACF3.strServiceType = "H1";
        // 단말기번호
        NACF3.inPosNo = "001";
        // 거래일련번호
        NACF3.inTranNo = "000001";
        // 15자리 이하는 키 입력(K), 그 외는 S
        NACF3.inPosEntryMode = Phone_Num.length() <= 15 ? "K" : "S";
        // 현금영수증인식번호
        NACF3.inCashAuthId = Phone_Num;
        // 현금영수증 인식구분
        NACF3.inCashAuthType = CardMonth;
        // 거래금액
        NACF3.inTranAmt = 결제금액;
        // CAT_ID
        NACF3.inCatId = CAT_ID;
        // 부가세 금액
        NACF3.inVatAmt = 부가세;
        // 봉사료금액
        NACF3.inSvcAmt = 봉사료;
        // 서명구분
        NACF3.strSignGubun = "";
        // 서명정보
        NACF3.strSignData = "";

        // 승인 요청
        return approval();
    }

    /**
     * 현금영수증 승인취소 메서드
     *
     * @param CAT_ID
     * @param Phone_Num   현금영수증인식번호
     * @param CardMonth   현금영수증 인식구분
     * @param 결제금액
     * @param 봉사료
     * @param 부가세
     * @param Appr_Num    원거래 승인번호
     * @param Appr_Date   원거래 승인일자
     * @param 승인취소사유
     */
    public Hashtable<String, String> reqCashCancel(String CAT_ID, String Phone_Num, String CardMonth, String 결제금액, String 봉사료, String 부가세,
                                                   String Appr_Num, String Appr_Date, String 승인취소사유) {

        // 서비스구분  - H1 : 요청, H2 : 취소
        NACF3.strServiceType = "H2";
        // 단말기번호
        NACF3.inPosNo = "001";
        // 거래일련번호
        NACF3.inTranNo = "000001";
        // 15자리 이하는 키 입력(K), 그 외는 S
        NACF3.inPosEntryMode = Phone_Num.length() <= 15 ? "K" : "S";
        // 현금영수증인식번호
        NACF3.inCashAuthId = Phone_Num;
        // 현금영수증 인식구분
        NACF3.inCashAuthType = CardMonth;
        // 승인취소사유
        NACF3.inCashCancelType = 승인취소사유;

        // 거래금액
        NACF3.inTranAmt = 결제금액;
        // CAT_ID
        NACF3.inCatId = CAT_ID;
        // 부가세 금액
        NACF3.inVatAmt = 부가세;
        // 봉사료금액
        NACF3.inSvcAmt = 봉사료;
        // 원거래번호
        NACF3.inOrgAuthNo = Appr_Num;
        // 원거래일자
        NACF3.inOrgAuthDate = Appr_Date;

        // 서명구분
        NACF3.strSignGubun = "";
        // 서명정보
        NACF3.strSignData = "";

        // 승인 요청
        return approval();
    }

    // 카드 승인
    public Hashtable<String, String> reqCardApproval(String CAT_ID, String  CardTidn, String CardMonth, String 결제금액, String 부가세, String 봉사료, byte[] bEncryptedSign) {
        // Stays null when the signature file cannot be written, so callers must check for null
        // before reading the result table.
        Hashtable<String, String> msg;

        // 서비스구분  - D1 : 요청, D2 : 취소
        NACF3.strServiceType = "D1";
        // 단말기번호
        NACF3.inPosNo = "001";
        // 거래일련번호
        NACF3.inTranNo = "000001";
        // 거래구분

        NACF3.inPosEntryMode = "S";
        // 카드번호
        NACF3.inCardNo = CardTidn;
        // 할부개월
        NACF3.inInstallment = CardMonth;
        // 거래금액
        NACF3.inTranAmt = 결제금액;
        // CAT_ID
        NACF3.inCatId = CAT_ID;
        // 부가세 금액
        NACF3.inVatAmt = 부가세;
        // 봉사료금액
        NACF3.inSvcAmt = 봉사료;

        // The signature goes to disk before the request because the library receives the file path
        // in strSignData, not the bytes.
        if (!fileSave(bEncryptedSign)) {
            msg = null;
        }else {
            // Sign type "B" is paired with the path of the file just written, built from the same
            // cache directory fileSave used.
            NACF3.strSignGubun = "B";
            NACF3.strSignData = mContext.getExternalCacheDir() + "/sign.bmp";
            msg = approval();
        }

        return msg;
    }


    /**
     * 카드 승인취소 메서드
     *
     * @param CAT_ID
     * @param CardTidn
     * @param CardMonth
     * @param 결제금액
     * @param 봉사료
     * @param 부가세
     * @param Appr_Num    원거래 승인번호
     * @param Appr_Date   원거래 승인일자
     * @param bEncryptedSign
     */
    public Hashtable<String, String> reqCardCancel(String CAT_ID, String  CardTidn, String CardMonth, String 결제금액, String 봉사료, String 부가세, String Appr_Num, String Appr_Date, byte[] bEncryptedSign) {
        // Unlike reqCardApproval, this takes 봉사료 before 부가세, so callers pass the service charge
        // fifth and the VAT sixth.
        Hashtable<String, String> msg;

        // 서비스구분  - D1 : 요청, D2 : 취소
        NACF3.strServiceType = "D2";
        // 단말기번호
        NACF3.inPosNo = "001";
        // 거래일련번호
        NACF3.inTranNo = "000001";
        // 거래구분

        NACF3.inPosEntryMode = "S";
        // 카드번호
        NACF3.inCardNo = CardTidn;
        // 할부개월
        NACF3.inInstallment = CardMonth;
        // 거래금액
        NACF3.inTranAmt = 결제금액;
        // CAT_ID
        NACF3.inCatId = CAT_ID;
        // 부가세 금액
        NACF3.inVatAmt = 부가세;
        // 봉사료금액
        NACF3.inSvcAmt = 봉사료;

        // 원거래번호, 원거래일자
        NACF3.inOrgAuthNo= Appr_Num;
        // These original-approval fields are set only by the cancel methods; the approval methods
        // leave them as they were.
        NACF3.inOrgAuthDate= Appr_Date;

        if (!fileSave(bEncryptedSign)) {
            msg = null;
        }else {
            NACF3.strSignGubun = "B";
            NACF3.strSignData = mContext.getExternalCacheDir() + "/sign.bmp";
            msg = approval();
        }

        return msg;
    }


    public Hashtable<String, String> approval() {
        Hashtable<String, String> msg;

        // The mode is set before MakeNACF3 builds the outgoing message from the static fields the
        // caller just wrote.
        Welbenia.setMode("R");
        NACF3.MakeNACF3();

        // Lengths come from the strings themselves; cash requests leave strSignData empty, so they
        // send length 0 with sign type "".
        int approvalRst = Welbenia.Nacf_Sign_Approval(NACF3.strSendData, NACF3.strSendData.length(), NACF3.strSignGubun, NACF3.strSignData, NACF3.strSignData.length(), NACF3.strRecvData);

        // Only a return of 0 counts as success and is parsed by GetNACF3; any other code, e.g. -1,
        // yields Status "-1" and NOTICE "네트워크 오류 [-1]" without calling GetNACF3.
        if (approvalRst == 0) {
            msg = NACF3.GetNACF3();
        } else {
            msg = new Hashtable<>();
            msg.put("Status", ""+approvalRst);
            msg.put("NOTICE", "네트워크 오류 [" + Integer.toString(approvalRst) + "]");
        }

        return msg;
    }

    /**
     * Overwrites sign.bmp in the external cache directory with the given bytes; returns false if
     * opening or writing throws, true otherwise.
     */
    public boolean fileSave(byte[] bEncryptedSign)
    {
        File file = new File(mContext.getExternalCacheDir(), "sign.bmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bEncryptedSign);
            fos.close();
        } catch (Exception e) {
            return false;
        } finally {
            // Closes a second time after the close in the try block; any exception here is
            // swallowed, so the result depends only on the open and the write.
            try { fos.close(); } catch (Exception e) {}
        }
        return true;
    }

    /**
     * Scales the image to 128x64 and packs it into a 1086-byte 1-bit BMP file image. Pixels equal
     * to _nBackgroundColor become palette index 1 and all others index 0.
     */
    public byte[] bitmapTo1BitBitmap(Bitmap _bitmap, int _nBackgroundColor)
    {
        int x, nBmpOffset;
        Bitmap bmpSign = Bitmap.createScaledBitmap(_bitmap, 128, 64, true);
        int[] nBits = new int[256];
        int nBitsIndex = 0;
        int nBitPosition = 0;
        // Rows run bottom to top because BMP stores the last image row first; each 128-pixel row
        // fills exactly four ints, so no row padding is needed.
        for (int y = bmpSign.getHeight() - 1; y >= 0; y--) {
            for (x = 0; x < bmpSign.getWidth(); x++) {
                // The word index advances before a pixel is written once 32 bits are used. 128*64
                // = 8192 pixels fill 256 ints, so the last pixel lands in index 255 and the array
                // never overflows.
                if (nBitPosition == 32) {
                    nBitsIndex++;
                    nBitPosition = 0;
                }
                // Exact colour match only: pixels from the filtered scaling that differ slightly
                // from the background count as foreground.
                if (bmpSign.getPixel(x, y) == _nBackgroundColor) {
                    switch(nBitPosition) {
                        // Position 0 sets the most significant bit, so after big-endian
                        // serialisation the leftmost pixel is the high bit of its byte, as 1-bit
                        // BMP expects.
                        case 0: nBits[nBitsIndex] |= 0x80000000; break;
                        case 1: nBits[nBitsIndex] |= 0x40000000; break;
                        case 2: nBits[nBitsIndex] |= 0x20000000; break;
                        case 3: nBits[nBitsIndex] |= 0x10000000; break;
                        case 4: nBits[nBitsIndex] |= 0x08000000; break;
                        case 5: nBits[nBitsIndex] |= 0x04000000; break;
                        case 6: nBits[nBitsIndex] |= 0x02000000; break;
                        case 7: nBits[nBitsIndex] |= 0x01000000; break;
                        case 8: nBits[nBitsIndex] |= 0x00800000; break;
                        case 9: nBits[nBitsIndex] |= 0x00400000; break;
                        case 10: nBits[nBitsIndex] |= 0x00200000; break;
                        case 11: nBits[nBitsIndex] |= 0x00100000; break;
                        case 12: nBits[nBitsIndex] |= 0x00080000; break;
                        case 13: nBits[nBitsIndex] |= 0x00040000; break;
                        case 14: nBits[nBitsIndex] |= 0x00020000; break;
                        case 15: nBits[nBitsIndex] |= 0x00010000; break;
                        case 16: nBits[nBitsIndex] |= 0x00008000; break;
                        case 17: nBits[nBitsIndex] |= 0x00004000; break;
                        case 18: nBits[nBitsIndex] |= 0x00002000; break;
                        case 19: nBits[nBitsIndex] |= 0x00001000; break;
                        case 20: nBits[nBitsIndex] |= 0x00000800; break;
                        case 21: nBits[nBitsIndex] |= 0x00000400; break;
                        case 22: nBits[nBitsIndex] |= 0x00000200; break;
                        case 23: nBits[nBitsIndex] |= 0x00000100; break;
                        case 24: nBits[nBitsIndex] |= 0x00000080; break;
                        case 25: nBits[nBitsIndex] |= 0x00000040; break;
                        case 26: nBits[nBitsIndex] |= 0x00000020; break;
                        case 27: nBits[nBitsIndex] |= 0x00000010; break;
                        case 28: nBits[nBitsIndex] |= 0x00000008; break;
                        case 29: nBits[nBitsIndex] |= 0x00000004; break;
                        case 30: nBits[nBitsIndex] |= 0x00000002; break;
                        case 31: nBits[nBitsIndex] |= 0x00000001; break;
                    }
                }
                nBitPosition++;
            }
        }

        // Size is a 62-byte header and palette plus 256 ints of 4 bytes each: 62 + 1024 = 1086.
        byte[] bBmp = new byte[1086];

        nBmpOffset = 62;    // pixel data follows the 62-byte header
        for (int i = 0; i < nBits.length; i++) {
            System.arraycopy(intToByte(nBits[i]), 0, bBmp, nBmpOffset, 4);
            nBmpOffset += 4;
        }

        // BMP signature "BM", then the file size 0x043E = 1086 as little-endian bytes 2 to 5.
        bBmp[0] = 0x42;
        bBmp[1] = 0x4d;
        bBmp[2] = 0x3e;
        bBmp[3] = 0x04;
        bBmp[4] = 0;
        bBmp[5] = 0;
        bBmp[6] = 0;
        bBmp[7] = 0;
        bBmp[8] = 0;
        bBmp[9] = 0;
        // Pixel data offset 0x3E = 62, matching nBmpOffset above; byte 14 starts the 40-byte
        // (0x28) info header.
        bBmp[10] = 0x3e;
        bBmp[11] = 0;
        bBmp[12] = 0;
        bBmp[13] = 0;
        bBmp[14] = 0x28;
        bBmp[15] = 0x00;
        bBmp[16] = 0;
        bBmp[17] = 0;
        // Width 0x80 = 128 and height 0x40 = 64; the height is positive, so rows are read
        // bottom-up.
        bBmp[18] = (byte)0x80;
        bBmp[19] = 0;
        bBmp[20] = 0;
        bBmp[21] = 0;
        bBmp[22] = 0x40;
        bBmp[23] = 0;
        bBmp[24] = 0;
        bBmp[25] = 0;
        // One plane and 1 bit per pixel; bytes 30 to 33 stay zero, meaning no compression.
        bBmp[26] = 0x01;
        bBmp[27] = 0x00;
        bBmp[28] = 0x01;
        bBmp[29] = 0x00;
        bBmp[30] = 0;
        bBmp[31] = 0;
        bBmp[32] = 0;
        bBmp[33] = 0;
        bBmp[34] = 0;
        // Image size 0x0400 = 1024 bytes, held in bytes 34 to 37.
        bBmp[35] = 0x04;
        bBmp[36] = 0;
        bBmp[37] = 0;
        bBmp[38] = 0;
        bBmp[39] = 0;
        bBmp[40] = 0;
        bBmp[41] = 0;
        bBmp[42] = 0;
        bBmp[43] = 0;
        bBmp[44] = 0;
        bBmp[45] = 0;
        bBmp[46] = 0;
        bBmp[47] = 0;
        bBmp[48] = 0;
        bBmp[49] = 0;
        bBmp[50] = 0;
        bBmp[51] = 0;
        bBmp[52] = 0;
        bBmp[53] = 0;
        bBmp[54] = 0;
        bBmp[55] = 0;
        bBmp[56] = 0;
        bBmp[57] = 0;
        // Palette entry 1 is white (blue, green, red all 0xFF) and entry 0 at bytes 54 to 57 is
        // black, so background pixels come out white and strokes black.
        bBmp[58] = (byte)0xff;
        bBmp[59] = (byte)0xff;
        bBmp[60] = (byte)0xff;
        bBmp[61] = 0x00;

        return bBmp;
    }

    // big-endian byte order
    private byte[] intToByte(final int integer) {
        // Masks each byte out of the int, and the array lists the top byte first. For example,
        // 0x80000001 gives {0x80, 0x00, 0x00, 0x01}.
        byte b1, b2, b3, b4;

        b1 = (byte) (integer & 0xFF);
        b2 = (byte) ((integer & 0xFF00) >>> 8);
        b3 = (byte) ((integer & 0xFF0000) >>> 16);
        b4 = (byte) ((integer & 0xFF000000) >>> 24);

        return new byte [] {b4, b3, b2, b1};
    }
}
