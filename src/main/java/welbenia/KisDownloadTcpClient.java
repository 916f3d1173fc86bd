/*
 * Sends one request over a TLS 1.2 connection, keeps the first chunk of the reply, then
 * acknowledges it and waits for a final line. The constructor only stores the host, port and
 * outgoing bytes. run does all network work in this order: connect with a 5 s timeout, start TLS
 * on that same socket, write and flush the request, poll for the first non-empty read, send five
 * 0x06 bytes, then read one line. The outcome goes to the static iRtn, which every instance
 * shares, and the kept chunk goes to bytRecvData.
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

public class KisDownloadTcpClient {
    /**
     * run sets this to 999 while working, -23 if connecting or the handshake fails, 1 after any
     * later I/O error or an empty final line, and 0 otherwise.
     */
    public static int iRtn;

    //멤버변수
    private String host;
    private int port;
    private byte[] bytSendData;
    private int iSendLen;
    public byte[] bytRecvData;

    /**
     * run writes exactly bufSize bytes from szData, so a bufSize above szData.length throws
     * partway through and leaves iRtn at 1.
     */
    public KisDownloadTcpClient(String IPADDRESS, int PORT, byte[] szData, int bufSize, byte[] szReData) {
        host 		 = IPADDRESS;
        port		 = PORT;
        bytSendData  = szData;
        iSendLen	 = bufSize;
    }

    public void run() {
        iRtn = 999;

        SSLContext 		sslcontext 	= null;
        SSLSocket 		ssls 		= null;
        SSLSocketFactory sslsf 		= null;
        Socket 			sock 		= null;

        BufferedOutputStream boSSL 	= null;
        BufferedOutputStream boSOCK = null;
        BufferedReader biSSL 		= null;

        String strRecvData = "";
        // Callers see an empty array rather than an earlier reply if run returns early.
        bytRecvData = strRecvData.getBytes();


        try{
            sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, new TrustManager[]{new CustomTrustManager()}, new SecureRandom());
            sslsf = sslcontext.getSocketFactory();

            sock = new Socket();
            SocketAddress adr = new InetSocketAddress(host, port);
            sock.connect(adr, 5000);

            // The TLS layer wraps the already connected socket instead of opening a second one,
            // and autoClose true makes closing ssls close sock as well.
            ssls = (SSLSocket)sslsf.createSocket(sock,host, port,true);
            ssls.setEnabledProtocols(new String[] {"TLSv1.2"});
            ssls.startHandshake();

            boSSL  = new BufferedOutputStream(ssls.getOutputStream() );
            boSOCK = new BufferedOutputStream(sock.getOutputStream() );

            sock.setSoTimeout(20000);
        }catch (Exception e) {
            iRtn = -23;
            try {
                if (sock != null) sock.close();
            } catch (IOException e2) {
            }
            return;
        }

        try  {
            for(int i=0;i<iSendLen;i++) {
                boSSL.write(bytSendData[i]);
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
            biSSL  = new BufferedReader(new InputStreamReader(ssls.getInputStream(), "euc-kr"));
        } catch(IOException    e) {
            iRtn = 1;
        }

        int iCnt = 0;
        // Polls up to 201 times, 100 ms apart, until one read yields text. One read takes at most
        // 2048 chars, so a 3000-char reply yields at most its first 2048, and the rest stays in
        // the reader for the readLine below. A read of -1 or an exception, such as the 20 s
        // timeout, stops the polling.
        while( "".equals(strRecvData) && iCnt <= 200) {
            try {
                char cbuf[] = new char[2048];
                int iRead = biSSL.read(cbuf, 0, 2048);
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

        // The bytes are re-encoded with the platform default charset, not euc-kr; the line read
        // after the acknowledgement only decides iRtn.
        bytRecvData = strRecvData.getBytes();

        // ACK(0x06) 5회 전송, 실패 시 나머지 전송과 flush 생략
        try {
            for (int i =0; i < 5 ; i ++ ) {
                boSSL.write(6);
            }
            try  {
                boSSL.flush();
                boSOCK.flush();
            } catch(Exception e) {
                iRtn = 1;
            }
        } catch(Exception e) {
            iRtn = 1;
        }

        try {
            strRecvData = biSSL.readLine();
        } catch(IOException    e) {
            iRtn = 1;
        }

        if( strRecvData == null || "".equals(strRecvData) ) {
            iRtn = 1;
        } else if( iRtn == 999 ) {
            iRtn = 0;

        }

        try{
            ssls.close();
            sock.close();

        }catch (Exception e) {

        }

    }

}
