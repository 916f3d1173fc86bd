/*
 * Runnable client that sends a request over TLS 1.2 and optional image bytes on the underlying
 * plain socket, then reads one reply line from that plain socket. run connects with a 5 s timeout,
 * starts TLS on the same socket, writes, flushes and polls for a non-empty line. A failure in
 * setup, writing, flushing or creating the reader logs its own message, sets the static iRtn
 * (shared by all instances) and closes both sockets through close before returning. On success,
 * bytRecvData holds the line and iRtn is 0.
 */
package welbenia;

import android.util.Log;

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

public class KisTcpClient implements Runnable {
    /**
     * Set to 999 while run works, -23 if connecting or the handshake fails, 1 after an I/O failure
     * or an empty reply, and 0 on success.
     */
    public static int iRtn;

    //멤버변수
    private String host;
    private int port;
    private byte[] bytSendData;
    private int iSendLen;
    private byte[] bytImgData;
    private int iImgLen;
    public  byte[] bytRecvData;


    /**
     * bufSize and ImgSize are counts of bytes taken from the start of szData and ImgData; an
     * ImgSize of zero or less sends no image.
     */
    public KisTcpClient(String IPADDRESS, int PORT, byte[] szData, int bufSize, byte[] ImgData, int ImgSize, byte[] szReData) {
        host 		 = IPADDRESS;
        port		 = PORT;
        bytSendData  = szData;
        iSendLen	 = bufSize;
        bytImgData   = ImgData;
        iImgLen	 	 = ImgSize;
    }

    @Override
    public void run() {
        iRtn = 999;

        Socket 			 sock = null;
        SSLSocket 		 ssls = null;
        BufferedOutputStream boSSL  = null;
        BufferedOutputStream boSOCK = null;
        BufferedReader biSOCK 		= null;

        String strRecvData = "";
        bytRecvData = strRecvData.getBytes();


        try{
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, new TrustManager[]{new CustomTrustManager()}, new SecureRandom());
            SSLSocketFactory sslsf = sslcontext.getSocketFactory();

            sock = new Socket();
            SocketAddress adr = new InetSocketAddress(host, port);
            sock.connect(adr, 5000);

            ssls = (SSLSocket)sslsf.createSocket(sock,host, port, true);
            ssls.setEnabledProtocols(new String[] {"TLSv1.2"});
            ssls.startHandshake();

            boSSL  = new BufferedOutputStream(ssls.getOutputStream() );
            boSOCK = new BufferedOutputStream(sock.getOutputStream() );
            sock.setSoTimeout(20000);
        } catch (Exception e) {
            Log.i("KisTcpClient", "aaaa");
            iRtn = -23;
            // ssls is still null here if the failure came before the TLS socket was created, which
            // close tolerates.
            close(ssls, sock);
            return;
        }

        try  {
            for(int i=0;i<iSendLen;i++) {
                boSSL.write(bytSendData[i]);
            }

            if(iImgLen > 0) {
                for(int i=0;i<iImgLen;i++) {
                    boSOCK.write(bytImgData[i]);
                }
            }
        } catch(Exception e) {
            Log.i("KisTcpClient", "bbb");
            iRtn = 1;
            close(ssls, sock);
            return;
        }

        try  {
            boSSL.flush();
            boSOCK.flush();
        } catch(Exception e) {
            Log.i("KisTcpClient", "ccc");
            iRtn = 1;
            close(ssls, sock);
            return;
        }

        try{
            biSOCK = new BufferedReader(new InputStreamReader(sock.getInputStream(), "euc-kr"));

        } catch(IOException    e) {
            Log.i("KisTcpClient", "eee");
            iRtn = 1;
            close(ssls, sock);
            return;
        }

        int iCnt = 0;
        Log.i("KisTcpClient", "strRecvData1 :" + strRecvData);

        // readLine drops the line terminator, so "OK\r\n" gives "OK" on the first try. An empty
        // line repeats the poll after 100 ms, up to 201 tries. A null (stream ended) exits at once
        // because it no longer equals "".
        while( "".equals(strRecvData) && iCnt <= 200) {
            try{
                strRecvData = biSOCK.readLine();

            } catch(IOException    e) {
                Log.i("KisTcpClient", "ffff");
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

        Log.i("KisTcpClient", "strRecvData :" + strRecvData);
        Log.i("KisTcpClient", "iCnt :" + Integer.toString(iCnt));

        // Both null and "" count as no reply and leave bytRecvData empty. The success branch
        // re-encodes the line with the platform default charset, not euc-kr.
        if( strRecvData == null || "".equals(strRecvData) ) {
            bytRecvData = "".getBytes();
            iRtn = 1;
        } else {
            bytRecvData = strRecvData.getBytes();
            iRtn = 0;
        }

        Log.i("KisTcpClient", "iRtn :" + Integer.toString(iRtn));

        close(ssls, sock);
    }

    /**
     * The null checks let this run after a partial setup. An exception from either close is only
     * logged, and one thrown by ssls.close skips sock.close.
     */
    private void close(SSLSocket ssls, Socket sock) {
        try{
            if (ssls != null) ssls.close();
            if (sock != null) sock.close();

        }catch (Exception e) {
            Log.i("KisTcpClient", "gggg");
        }
    }
}
