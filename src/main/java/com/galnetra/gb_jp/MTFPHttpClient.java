/*
 * Runs one HTTP or HTTPS request on a background RequestThread and hands the response to native
 * code in chunks of at most 5 KB, announcing each step with "EN_00" events that carry clientId.
 * The caller sets the timeout, proxy and redirects, then calls sR, which starts the thread. The
 * thread connects, writes any POST or PUT body, records the response code, Content-Length,
 * Location and x-append-json under lock, pauses itself and sends status 0. The caller reads these
 * with gRH, gLU and getAppendJson, then calls sFC so the thread starts reading. The thread fills
 * responseBuffer until it holds 5 KB, pauses and sends status 1 so the caller can drain it with
 * gRB and call sFC again; the end of the body sends status 2, errors go out through notifyError,
 * and CU cancels the request.
 */
package com.galnetra.gb_jp;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.ssl.HttpsURLConnection;

/**
 * ＨＴＴＰクライアントクラス
 */
class MTFPHttpClient {

    //-------------------------------------------------------------------------
    // CONSTS
    //-------------------------------------------------------------------------

    private final int methodGet = 0x00;
    /**
     * run maps these to GET, POST, PUT and DELETE; any other value skips every branch, and
     * getResponseCode then connects with HttpURLConnection's default GET.
     */
    private final int methodPost =0x01;
    private final int methodPut = 0x02;
    private final int methodDelete = 0x03;

    private final int resultNone = 0x00;
    private final int flagOne = 0x01;
    private final int flagTwo = 0x02;
    private final int flagFour = 0x04;
    private final int flagEight = 0x08;
    private final int flagSixteen = 0x10;
    private final int flagThirtyTwo = 0x20;

    /**
     * stateFailed and stateTimedOut are sent as error codes by notifyError; TLS setup failure
     * sends the literal 1.
     */
    private final int stateIdle = 0;
    private final int stateRunning = 1;
    private final int stateFailed = 2;
    private final int stateTimedOut = 3;

    private final int eventConnected =1;
    private final int eventResponse =2;
    private final int eventFinished =3;

    /**
     * Status values in notifyStatus events: 0 once headers are recorded, 1 when the buffer is
     * full, and stateComplete at the end of the body.
     */
    private final int stateUnset = 0;
    private final int stateStarted =1;
    private final int stateComplete =2;

    //-------------------------------------------------------------------------
    // VARS
    //-------------------------------------------------------------------------

    private Context context = null;

    private String requestHeaders = null;
    private String requestBody = null;
    /**
     * Copied in by the body-taking RequestThread constructor and null for the other one; run
     * writes it only for POST and PUT.
     */
    private byte[] requestBodyBytes = null;
    /**
     * Written as host or host:port; run splits it on ':' and uses port 8080 when none is given.
     */
    private String proxyAddress = null;
    private int requestMethod = methodGet;
    private int proxyPort = 0;
    /**
     * Non-zero turns on setInstanceFollowRedirects for the request.
     */
    private int followRedirects = 0;
    private String contentType = null;
    private byte[] contentBytes = null;
    private int contentByteCount = 0;
    /**
     * Milliseconds, used for both the connect and the read timeout; 0 means no timeout for
     * URLConnection.
     */
    private int timeout = 0;
    /**
     * Set by sR and cleared only by CU; run never clears it, so after a finished request sR starts
     * nothing until CU has been called, and the read loop compares it with itself to find out it
     * was cancelled.
     */
    private volatile RequestThread requestThread = null;
    /**
     * 0 at start, 1 after the thread pauses itself, and 2 after sFC; isPaused tests only for 1.
     */
    private volatile int paused = 0;
    private int started = 0;
    private final int readBufferSize = 1024;
    /**
     * 5 × 1024 = 5120 bytes may pile up in responseBuffer before the thread pauses for a gRB
     * drain.
     */
    private final int maxBufferSize = readBufferSize * 5; //5Kb
    private int responseCode = 0;
    private int contentLength = 0;
    private String locationUrl = null;
    private String appendJson = null;
    private long clientId;
    /**
     * Filled by the request thread and emptied by gRB and sR.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    MTFPEvent event;

    // ロック用の変数
    Object lock = new Object();

    /**
     * リクエストスレッド
     */
    class RequestThread extends Thread {
        /**
         * Holds one request's URL, connections and streams; closeConnections reads them from other
         * threads.
         */
        String url = null;
        URL connectionUrl = null;
        URLConnection urlConnection = null;
        HttpURLConnection httpConnection = null;//接続
        HttpsURLConnection httpsConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] readBuffer = new byte[readBufferSize];

        /**
         * Writes the outer request fields on the caller's thread before sR starts the thread, so
         * run sees them once Thread.start has been called.
         */
        public RequestThread(String url, int requestMethod, String requestHeader) {
            this.url = url;
            requestHeaders = requestHeader;
            MTFPHttpClient.this.requestMethod = requestMethod;
            requestBodyBytes = null;
            responseCode = 0;
            contentLength = 0;
            TraceLog.logInfo("MTFPHttpClient", "-- url --");
            TraceLog.logInfo("MTFPHttpClient", this.url);
        }

        /**
         * Copies the first bodyLength bytes; a body shorter than bodyLength makes System.arraycopy
         * throw on the caller's thread.
         */
        public RequestThread(String url, int requestMethod, String requestHeader, byte[] body, int bodyLength) {
            this.url = url;
            requestHeaders = requestHeader;
            MTFPHttpClient.this.requestMethod = requestMethod;
            requestBodyBytes = new byte[bodyLength];
            System.arraycopy(body, 0, requestBodyBytes, 0, bodyLength);
            responseCode = 0;
            contentLength = 0;
            TraceLog.logInfo("MTFPHttpClient", "-- url --");
            TraceLog.logInfo("MTFPHttpClient", this.url);
        }

        /**
         * サーバーからのレスポンスを読む
         */
        private void readResponse(InputStream inputStream) {
            // Each read is capped at the space left under 5120 bytes: after four full reads hold
            // 4096, a 600-byte read brings 4696, so the next read asks for at most 424 bytes, and
            // reaching 5120 pauses the loop.
            int bufferLength = readBufferSize;
            int writeLength;

            // 無限にデータを蓄積できないので簡易的な制御
            while (true) {
                // 一時停止中は再開されるまで待つ
                if (isPaused()) {
                    // Spins while paused is 1; sFC sets it to 2, which counts as running. A request
                    // that CU cancelled ends here.
                    if (requestThread != this) {
                        return;
                    }
                    continue;
                }
                try {
                    writeLength = inputStream.read(readBuffer, 0, bufferLength);

                    // 最後まで読み込んだ場合
                    if (writeLength < 0) {
                        // Bytes still in responseBuffer stay there for a final gRB after this
                        // status.
                        notifyStatus(stateComplete);
                        return;
                    }
                    responseBuffer.write(readBuffer, 0, writeLength);

                    // バッファサイズが一定以上なら処理を停止する
                    if (maxBufferSize <= responseBuffer.size()) {
                        // The pause comes before the event, so an sFC sent in reply cannot be
                        // overwritten by a later pause and leave the loop stuck.
                        pause();
                        notifyStatus(1);
                    } else {
                        // 次の読み込みサイズをバッファの残り容量までに抑える
                        bufferLength = maxBufferSize - responseBuffer.size();
                        if (bufferLength > readBufferSize) {
                            bufferLength = readBufferSize;
                        }
                    }
                } catch (IOException e) {
                    TraceLog.logError("MTFPHttpClient", "[Http Exception]");
                    TraceLog.logError("MTFPHttpClient", e.getMessage());
                    // A read failure partway through the body ends the request with stateFailed.
                    notifyError(stateFailed);
                    return;
                }
            }
        }

        /**
         * リクエストヘッダを適用
         */
        private void applyRequestHeaders() {
            // Splits the headers on CRLF and uses each line's text before the first ": " as the
            // name and the rest as the value; lines without ": " are skipped. This must run before
            // connect, since setRequestProperty throws once the connection is open.
            if (requestHeaders != null) {
                String[] header = requestHeaders.split("\r\n");
                String name;
                String value;
                int index = 0;
                for (int i = 0; i < header.length; i++) {
                    if (-1 < (index = header[i].indexOf(": ", 0))) {
                        name = header[i].substring(0, index);
                        value = header[i].substring(index+2);
                        httpConnection.setRequestProperty(name, value);
                    }
                }
            }
        }

        /**
         * 接続を閉じる
         */
        public void closeConnections() {
            // Also called from CU on the caller's thread while run() may still be using these
            // streams, so the fields stay set: run() then fails on closed ones instead of null.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if(httpsConnection != null){
                httpsConnection.disconnect();
            }
            closeQuietly(outputStream);
            closeQuietly(inputStream);
        }

        /**
         * ストリームを閉じる
         * @param closeable ストリーム
         */
        public void closeQuietly(Closeable closeable){
            // Accepts null and ignores IOException from close.
            try {
                if(closeable != null){
                    closeable.close();
                }
            } catch (IOException e) {
            }
        }


        /**
         * 初期化処理に続いて実行される
         */
        @Override
        public void run() {
            try {
                connectionUrl = new URL(url);
                if (proxyAddress != null) {
                    //プロキシ
                    String[] proxy = proxyAddress.split(":");
                    String proxyAddress = proxy[0];
                    int proxyPort = 8080;
                    if(2 <= proxy.length){
                        proxyPort = Integer.parseInt(proxy[1]);
                    }
                    Proxy httpProxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(proxyAddress, proxyPort));
                    urlConnection = connectionUrl.openConnection(httpProxy);
                }else {
                    urlConnection = connectionUrl.openConnection();
                }

                urlConnection.setReadTimeout(timeout);
                urlConnection.setConnectTimeout(timeout);
                httpConnection = (HttpURLConnection) urlConnection;

                //HTTPSの処理
                if(url.indexOf("http://") == -1) {
                    httpsConnection = (HttpsURLConnection) httpConnection;
                    try {
                        TlsSocketFactory socketFactory = new TlsSocketFactory();
                        httpsConnection.setSSLSocketFactory(socketFactory);
                    } catch (Exception e) {
                        notifyError(1);
                        closeConnections();
                        return;
                    }
                }

                if (followRedirects != 0) {
                    httpConnection.setInstanceFollowRedirects(true);
                } else {
                    httpConnection.setInstanceFollowRedirects(false);
                }
                applyRequestHeaders();

                if (requestMethod == methodGet) {
                    httpConnection.setRequestMethod("GET");
                    httpConnection.connect();
                } else if (requestMethod == methodPost || requestMethod == methodPut) {
                    if (requestMethod == methodPost) {
                        httpConnection.setRequestMethod("POST");
                    } else {
                        httpConnection.setRequestMethod("PUT");
                    }
                    // POST and PUT both enable output for their body.
                    httpConnection.setDoOutput(true);
                    // The body is written only after connect; a null body sends the POST or PUT
                    // with an empty body.
                    httpConnection.setUseCaches(false);
                    httpConnection.connect();

                    if (requestBodyBytes != null) {
                        outputStream = new BufferedOutputStream(httpConnection.getOutputStream());
                        outputStream.write(requestBodyBytes);
                        outputStream.flush();
                        closeQuietly(outputStream);
                        outputStream = null;
                    }
                } else if (requestMethod == methodDelete) {
                    httpConnection.setRequestMethod("DELETE");
                    httpConnection.connect();
                }

                // getResponseCode waits for the response headers; the pause is set inside the
                // lock, so the read loop below spins until the caller calls sFC.
                synchronized (lock) {
                    // 中はコネクション毎の情報
                    responseCode = httpConnection.getResponseCode();
                    String lengthField = httpConnection.getHeaderField("Content-Length");
                    if (lengthField != null && !lengthField.isEmpty()) {
                        // A missing or empty Content-Length, as with a chunked response, is
                        // reported as 0.
                        contentLength = Integer.parseInt(lengthField);
                    }else{
                        contentLength = 0;
                    }
                    // ロケーション情報
                    locationUrl = httpConnection.getHeaderField("Location");
                    appendJson = httpConnection.getHeaderField("x-append-json");

                    pause();
                }

                // Tells the caller that gRH, gLU and getAppendJson now return this response's
                // values.
                notifyStatus(0);

                // getInputStream throws IOException for error responses, which leads to the catch
                // below.
                inputStream = httpConnection.getInputStream();
                if (inputStream != null) {
                    readResponse(inputStream);
                } else {
                    notifyError(stateFailed);
                }

            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first
                // to be reported as stateTimedOut.
                notifyError(stateTimedOut);
            } catch (IOException e) {
                // A non-zero responseCode means headers arrived, so the error body is streamed
                // through the same chunked path.
                if (responseCode != 0) {
                    inputStream = httpConnection.getErrorStream();
                    if (inputStream != null) {
                        readResponse(inputStream);
                    } else {
                        TraceLog.logError("MTFPHttpClient", "[Http Exception]");
                        TraceLog.logError("MTFPHttpClient", e.getMessage());
                        notifyError(stateFailed);
                    }
                } else {
                    TraceLog.logError("MTFPHttpClient", "[Http Exception]");
                    TraceLog.logError("MTFPHttpClient", e.getMessage());
                    notifyError(stateFailed);
                }
            } finally {
                // Runs on every exit path, including early returns and cancellation.
                closeConnections();
            }
        }
    }

    //-------------------------------------------------------------------------
    // PRIVATE
    //-------------------------------------------------------------------------

    /**
     * 処理を一時停止する
     */
    private void pause() {
        synchronized (lock) {
            paused = 1;
        }
    }

    /**
     * エラー通知を行う．
     */
    private void notifyError(int error) {
        // Sends 3, then clientId, then the error code.
        event = new MTFPEvent("EN_00", 3);
        event.setParameter(0, event.new IntParameter(3));
        event.setParameter(1, event.new LongParameter(clientId));
        event.setParameter(2, event.new IntParameter(error));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * ステータス更新を通知する
     */
    private void notifyStatus(int status) {
        // Sends the status, then clientId.
        event = new MTFPEvent("EN_00", 2);
        event.setParameter(0, event.new IntParameter(status));
        event.setParameter(1, event.new LongParameter(clientId));
        MTFPJNI.notifyEvent(event);
    }

    /**
     * 一時停止中かをチェック
     * @return 一時停止中かどうか
     */
    private boolean isPaused() {
        // Both 0 and the value 2 set by sFC count as running.
        return (paused == 1);
    }


    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------

    public MTFPHttpClient(Context context, long clientId) {
        TraceLog.logInfo("MTFPHttpClient", "MTFHttpClient Construct");
        this.context = context;
        this.paused = 0;
        this.clientId = clientId;
    }

    //-------------------------------------------------------------------------
    // PUBLIC
    //-------------------------------------------------------------------------

    /**
     * 通信をキャンセルする
     */
    public void CU() {
        // Closing the streams makes a blocking read in run fail, and clearing requestThread ends
        // the pause loop and lets sR start a new request.
        if (requestThread != null) {
            requestThread.closeConnections();
            requestThread = null;
        }
    }

    /**
     * ロケーションURLの取得
     * @param	urlObj	書き込み先のバッファ
     * @return 取得ステータスコード
     */
    public int gLU(Object urlObj) {
        // Writes the UTF-8 bytes of Location at the buffer's current position; a missing Location
        // or a buffer that is too small throws, and the method returns -1.
        ByteBuffer buffer = (ByteBuffer) urlObj;
        buffer.order(ByteOrder.nativeOrder());

        try {
            byte[] bytes = locationUrl.getBytes("UTF-8");
            buffer.put(bytes);
        } catch (Exception e) {
            TraceLog.logInfo("MTFPHttpClient", "getLocationUrl error");
            return -1;
        }

        return 0;
    }

    /**
     * 受信済みのレスポンスボディの取得
     * @param bodyObj 書き込み先のバッファ
     * @return 取得ステータスコード
     */
    public int gRB(Object bodyObj) {
        ByteBuffer buffer = (ByteBuffer) bodyObj;
        buffer.order(ByteOrder.nativeOrder());
        try {
            byte[] bytes = responseBuffer.toByteArray();
            // Layout: bytes 0–3 hold the byte count as a native-order int and the body starts at
            // byte 4, so a full 5120-byte chunk needs 5124 bytes; on an exception the method
            // returns -1 before the reset, so the data stays buffered.
            buffer.putInt(0, responseBuffer.size());
            ((Buffer) buffer).position(4);
            buffer.put(bytes);
            responseBuffer.reset();
        } catch (Exception e) {
            TraceLog.logError("MTFPHttpClient", "getRequestBody error");
            TraceLog.logError("MTFPHttpClient", e.getMessage());
            return -1;
        }
        
        return 0;
    }



    /**
     * レスポンス情報取得
     * @param urlObj ビットバッファーオブジェクト
     * @return ロケーションURLの長さ
     */
    public int gRH(Object urlObj) {
        ByteBuffer buffer = (ByteBuffer) urlObj;
        buffer.order(ByteOrder.nativeOrder());

        // Native-order ints: responseCode at offset 0 and contentLength at offset 4; the return
        // value is the number of UTF-16 chars in Location, or 0 if it was absent.
        buffer.putInt(0, responseCode);
        buffer.putInt(4, contentLength);
        if(locationUrl != null) {
            return locationUrl.length();
        }else{
            return 0;
        }
    }

    /**
     * 返却ヘッダの追加JSON情報取得
     * @return 追加情報JSON
     */
    public String getAppendJson(){
        // Null when the response had no x-append-json header.
        return appendJson;
    }

    /**
     * 返却ヘッダの追加JSON情報サイズ取得
     * @return 返却ヘッダの追加JSON情報サイズ
     */
    public int getAppendJsonSize(){
        // Length in UTF-16 chars, or 0 when the header was absent.
        int ret = 0;
        if(appendJson != null) {
            ret = appendJson.length();
        }
        return ret;
    }

    /**
     * コンテントタイプの設定
     */
    public void sC(String contentType) {
        this.contentType = contentType;
    }

    /**
     * コンテンツバイトを設定する
     * @param	contentBytes コンテンツバイト
     * @param byteCount コンテンツサイズ
     */
    public void sC(byte[] contentBytes, int byteCount) {
        // Copies the first byteCount bytes of contentBytes.
        this.contentBytes = new byte[byteCount];
        System.arraycopy(contentBytes, 0, this.contentBytes, 0, byteCount);
        this.contentByteCount = byteCount;
    }

    /**
     * リクエスト完了を設定する
     */
    public void sFC()
    {
        // Called after the caller has handled status 0 or drained a chunk with gRB.
        paused = 2;
    }

    /**
     * リクエスト開始
     * 非同期でリクエストが実行される
     *
     * @param url    リクエストするURL
     * @param method メソッド
     * @param header リクエストヘッダ
     */
    public void sR(String url, int method, String header) {
        // Starts nothing while requestThread is set; started is set in either case.
        started = 1;
        if (requestThread == null) {
            responseBuffer.reset();
            requestThread = new RequestThread(url, method, header);
            requestThread.start();
        }
    }

    public void sR(String url, int method, String header, byte [] bodyBytes, int dataLength) {
        started = 1;
        if (requestThread == null) {
            responseBuffer.reset();
            // Same as the other sR, with bodyBytes copied into requestBodyBytes.
            requestThread = new RequestThread(url, method, header, bodyBytes, dataLength);
            requestThread.start();
        }
    }

    /**
     * プロキシの設定
     *
     * @param	address プロキシサーバーのIPAddress:ポート
     * @param	redirects 自動リダイレクトの有効
     * @param	port ポート
     */
    public void sSF(String address, int redirects, int port) {
        // run takes the proxy port from address, not from port.
        proxyAddress = address;
        followRedirects = redirects;
        proxyPort = port;
    }

    /**
     * リクエストボディの指定
     *
     * @param	reqBody リクエストボディ
     */
    public void setRequestBody(String reqBody) {
        this.requestBody = reqBody;

    }

    /**
     * リクエストヘッダーを設定する
     *
     * @param	header ヘッダリクエスト文字列
     */
    public void setRequestHeader(String header) {
        // The RequestThread constructors overwrite requestHeaders with sR's header argument.
        requestHeaders = header;
    }

    /**
     * タイムアウト値を設定
     * @param	timeout タイムアウト(ms)。コネクションタイムアウトとリードタイムアウトが設定されます。
     */
    public void setTimeout(int timeout) {
        // Applies to requests that sR starts after this call; run reads the value when it opens
        // the connection.
        this.timeout = timeout;
    }
}
