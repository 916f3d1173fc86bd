/*
 * Sends a request, optional encrypted card data and optional image data, then keeps the first
 * chunk of the server's reply. run connects with a 5 s timeout and starts TLS 1.2 on that socket.
 * The request and card bytes go through TLS, while the image bytes are written to the plain socket
 * beneath it. strGubun must be set before run, because it picks which stream the reply is read
 * from. The result goes to the static iRtn, which all instances share, and the reply to
 * bytRecvData.
 */
package welbenia;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class KisHWTcpClient {
    public static int iRtn;
    /**
     * "DOWNLOAD" reads the reply through TLS; any other value, including null, reads from the
     * plain socket.
     */
    public String strGubun;


    //멤버변수
    private String host;
    private int port;
    private byte[] bytSendData;
    private int iSendLen;
    private byte[] bytImgData;
    private int iImgLen;
    private byte[] bytCardEncryptData;
    private int iCardEncryptLen;
    public byte[] bytRecvData;

    /**
     * Each length is the number of leading bytes sent from its array, and a length of zero or less
     * skips the card or image send.
     */
    public KisHWTcpClient(String IPADDRESS, int PORT, byte[] szData, int bufSize, byte[] ImgData, int ImgSize, byte[] CardEncryptData, int CardEncryptLen, byte[] szReData) {
        host 				= IPADDRESS;
        port				= PORT;
        bytSendData    		= szData;
        iSendLen			= bufSize;
        bytImgData      	= ImgData;
        iImgLen				= ImgSize;
        bytCardEncryptData 	= CardEncryptData;
        iCardEncryptLen		= CardEncryptLen;
    }

    public void run() {
        iRtn = 999;
        SSLContext 		sslcontext 	= null;
        SSLSocket 		ssls 		= null;
        SSLSocketFactory sslsf 		= null;
        Socket 			sock 		= null;

        BufferedOutputStream boSSL 	= null;
        BufferedOutputStream boSOCK = null;
        BufferedReader biSOCK 		= null;
        BufferedReader biSSL 		= null;

        String strRecvData = "";
        bytRecvData = strRecvData.getBytes();

        try{
            sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, new TrustManager[]{new CustomTrustManager()}, new SecureRandom());
            sslsf = sslcontext.getSocketFactory();

            sock = new Socket();
            SocketAddress adr = new InetSocketAddress(host, port);
            sock.connect(adr, 5000);
            ssls = (SSLSocket)sslsf.createSocket(sock,host, port, true);
            ssls.setEnabledProtocols(new String[] {"TLSv1.2"});
            ssls.startHandshake();

            boSSL  = new BufferedOutputStream(ssls.getOutputStream());
            boSOCK = new BufferedOutputStream(sock.getOutputStream());

            sock.setSoTimeout(20000);
        }catch (Exception e) {
            iRtn = -23;
            try {
                if (sock != null) sock.close();
            } catch (IOException e2) {
            }
            return;
        }

        int i = 0;
        try  {
            for(i=0;i<iSendLen;i++) {
                boSSL.write(bytSendData[i]);
            }

           // The 50 ms pauses separate the three sends. An interrupt during a pause lands in the
           // catch below, which sets 1 and skips the remaining writes.
           Thread.sleep(50);

            if (iCardEncryptLen > 0) {
                for(i=0;i<iCardEncryptLen;i++) {
                    boSSL.write(bytCardEncryptData[i]);
                }
            }

            Thread.sleep(50);
            if(iImgLen > 0) {
                for(i=0;i<iImgLen;i++) {
                    // These bytes bypass the TLS layer and go out as raw bytes on the same
                    // connection.
                    boSOCK.write(bytImgData[i]);
                }
            }
        } catch(Exception e) {
            iRtn = 1;
        }


        try  {
            boSSL.flush();
            boSOCK.flush();
        } catch(Exception e) {
            iRtn = 1;
        }

        try  {
            biSOCK = new BufferedReader(new InputStreamReader(sock.getInputStream(), "euc-kr"));
            biSSL  = new BufferedReader(new InputStreamReader(ssls.getInputStream(), "euc-kr"));
        } catch(IOException    e) {
            iRtn = 1;
        }

        int iCnt = 0;
        // Polls up to 201 times, 100 ms apart, until a read returns text. One read takes at most
        // 2048 chars, so a 5000-char reply yields at most its first 2048. End of stream or an I/O
        // error, such as the 20 s timeout, stops the polling.
        while( "".equals(strRecvData) && iCnt <= 200) {
            try{
                char cbuf[] = new char[2048];

                int iRead;
                if("DOWNLOAD".equals(strGubun))
                    iRead = biSSL.read(cbuf, 0, 2048);
                else
                    iRead = biSOCK.read(cbuf, 0, 2048);

                if (iRead < 0) break;
                strRecvData = new String(cbuf, 0, iRead);

            } catch(IOException    e) {
                iRtn = 1;
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            iCnt++;
        }

        // Here iRtn depends only on whether text arrived, so a 1 set earlier by a failed write or
        // flush is overwritten by 0 when a reply came back.
        if( "".equals(strRecvData) ) {
            iRtn = 1;
        } else {
            iRtn = 0;
        }

        try{
            ssls.close();
            sock.close();

        }catch (Exception e) {
            // A failure while closing reports 1 even though a reply was already stored.
            iRtn = 1;
        }

        // This is set after closing, so during run the array stays empty. The text is re-encoded
        // with the platform default charset, not euc-kr.
        bytRecvData = strRecvData.getBytes();
    }
}
