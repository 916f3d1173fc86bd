package welbenia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import kr.co.gallevel.common.van.kis.KisUtil;

/**
 * The link to the VAN server: it runs the three clients against the server of the current mode and
 * reads their replies. Requests are framed STX ... CR ETX, as NACF3 frames the approvals; the
 * offsets below are EUC-KR byte offsets.
 *
 * Download request: "DL", business number 10, terminal ID 10, agent number 10, region code 4.
 * Download reply (KisDownloadTcpClient: the reply, the client's five ACKs, a closing line):
 *   0 "DL", 2 reply code 4 ("0000" registered), 6 terminal ID 10, 16 working key 16,
 *   32 shop name 40, 72 address 80, 152 representative 20, 172 business number 10, 182 phone 16.
 * Terminal check request: "CK", terminal ID 10, business number 10, agent number 10.
 * Terminal check reply: 0 "CK", 2 reply code 4 ("0000" the three values belong together).
 */
public class Welbenia {

    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    /** The system property that holds the VAN server of a mode, as host:port. */
    public static final String SERVER_PROPERTY = "welbenia.van.";
    public static final String DEFAULT_SERVER = "localhost:9051";

    /** The clients' code for a failed exchange; also a reply whose code is not a number. */
    private static final int BAD_REPLY = 1;

    private static String mode = "R";

    /**
     * Selects the VAN server that the next requests go to: the system property SERVER_PROPERTY
     * followed by the mode ("R" is the live server), by default DEFAULT_SERVER.
     */
    public static void setMode(String newMode) {
        mode = newMode;
    }

    private static String server() {
        return System.getProperty(SERVER_PROPERTY + mode, DEFAULT_SERVER);
    }

    private static String host() {
        String server = server();
        return server.substring(0, server.lastIndexOf(':'));
    }

    private static int port() {
        String server = server();
        return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }

    private static byte[] frame(String body) {
        return ((char) 0x02 + body + (char) 0x0d + (char) 0x03).getBytes(EUC_KR);
    }

    /**
     * Registers the terminal and fills the out arrays (element 0) from the VAN's reply, trimmed. On
     * a refusal or no reply they stay as they are. Returns 0, or the failure's code.
     */
    public static int Pos_download(String CORP_NUM, String CAT_ID, String UC_CODE, String Phone_Num,
                                   String[] szCatId, String[] szWorkingKey, String[] szMerchantName,
                                   String[] szMerchantAddr, String[] szChipName, String[] szOutBusinessNo,
                                   String[] szTelephoneNo) {
        byte[] request = frame("DL" + KisUtil.rightPad(CORP_NUM, " ", 10) + KisUtil.rightPad(CAT_ID, " ", 10)
                + KisUtil.rightPad(UC_CODE, " ", 10) + KisUtil.rightPad(Phone_Num, " ", 4));

        KisDownloadTcpClient client = new KisDownloadTcpClient(host(), port(), request, request.length, null);
        client.run();
        if (KisDownloadTcpClient.iRtn != 0) {
            return KisDownloadTcpClient.iRtn;
        }

        // The client turned the reply into bytes in the platform's charset.
        String reply = new String(client.bytRecvData);
        int code = replyCode(reply);
        if (code == 0) {
            szCatId[0] = parseStringByBytes(reply, 6, 10).trim();
            szWorkingKey[0] = parseStringByBytes(reply, 16, 16).trim();
            szMerchantName[0] = parseStringByBytes(reply, 32, 40).trim();
            szMerchantAddr[0] = parseStringByBytes(reply, 72, 80).trim();
            szChipName[0] = parseStringByBytes(reply, 152, 20).trim();
            szOutBusinessNo[0] = parseStringByBytes(reply, 172, 10).trim();
            szTelephoneNo[0] = parseStringByBytes(reply, 182, 16).trim();
        }
        return code;
    }

    /**
     * Asks the VAN whether the terminal ID, business number and agent number belong together.
     * Returns 0 when they do, else the refusal's or the failure's code.
     */
    public static int CheckPosAuthValue(String CAT_ID, String CORP_NUM, String UC_CODE) {
        byte[] request = frame("CK" + KisUtil.rightPad(CAT_ID, " ", 10) + KisUtil.rightPad(CORP_NUM, " ", 10)
                + KisUtil.rightPad(UC_CODE, " ", 10));

        KisHWTcpClient client = new KisHWTcpClient(host(), port(), request, request.length, null, 0, null, 0, null);
        client.strGubun = "DOWNLOAD";
        client.run();
        if (KisHWTcpClient.iRtn != 0) {
            return KisHWTcpClient.iRtn;
        }
        return replyCode(new String(client.bytRecvData));
    }

    /**
     * Sends an approval request built by NACF3. With signGubun "B", signData is the path of the
     * signature file, whose bytes follow the request. On success recvData[0] is the reply and it
     * returns 0, else the client's code (-23 when no connection was made).
     */
    public static int Nacf_Sign_Approval(String sendData, int sendLen, String signGubun, String signData,
                                         int signLen, String[] recvData) {
        byte[] request = sendData.substring(0, sendLen).getBytes(EUC_KR);
        byte[] image = new byte[0];
        if ("B".equals(signGubun)) {
            try {
                image = Files.readAllBytes(new File(signData.substring(0, signLen)).toPath());
            } catch (IOException e) {
                // Without its signature the request is not sent.
                return BAD_REPLY;
            }
        }

        KisTcpClient client = new KisTcpClient(host(), port(), request, request.length, image, image.length, null);
        client.run();
        if (KisTcpClient.iRtn != 0) {
            return KisTcpClient.iRtn;
        }
        recvData[0] = new String(client.bytRecvData);
        return 0;
    }

    /**
     * The field at these byte positions of the text in EUC-KR, cut short where the text ends.
     */
    public static String parseStringByBytes(String text, int offset, int length) {
        byte[] bytes = text.getBytes(EUC_KR);
        int from = Math.min(offset, bytes.length);
        int to = Math.min(offset + length, bytes.length);
        return new String(bytes, from, to - from, EUC_KR);
    }

    private static int replyCode(String reply) {
        String code = parseStringByBytes(reply, 2, 4).trim();
        return code.matches("[0-9]+") ? Integer.parseInt(code) : BAD_REPLY;
    }
}
