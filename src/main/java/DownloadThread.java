/*
 * Downloads one HTTP resource on a background thread into a byte array and reports start,
 * progress, completion and errors to a registered listener. startDownload stores the URL, resets
 * progress and starts a thread whose run calls download. download opens the connection, sizes the
 * buffer from the reported length, reads byte by byte and checks that the first four bytes match
 * that length. Every notification goes through fireEvent, which does nothing without a listener,
 * so setListener should be called before startDownload.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DownloadThread extends Thread {

    public String url;
    ProgressListener listener;
    public static final byte EVENT_START = 0;
    public static final byte EVENT_DONE = 1;
    public static final byte EVENT_PROGRESS = 2;
    public static final byte EVENT_ERROR = 3;
    /**
     * Value sent with every EVENT_ERROR notification, so a listener cannot tell one kind of
     * failure from another.
     */
    public static final byte ERROR_CODE = 101;
    /**
     * Last percentage sent in an EVENT_PROGRESS event; download compares against it so that each
     * percent is reported only once.
     */
    private int progress;

    public byte[] buffer;
    private boolean cancelled;

    /**
     * 启动下载任务，url 先按 UTF-8 编码转换。
     */
    public void startDownload(String url) {
        try {
            this.url = new String(url.getBytes("UTF-8"));
        } catch (Exception e) {
        }
        progress = 0;
        // A new Thread wrapping this object runs its run method, which calls download with the
        // stored URL.
        new Thread(this).start();
    }

    /**
     * 直接设置下载进度。
     */
    public void setProgress(int p) {
        this.progress = p;
    }

    /**
     * 获取当前下载进度。
     */
    public int getProgress() {
        return this.progress;
    }

    /**
     * 线程运行时自动下载。
     */
    public void run() {
        try {
            download(url);
        } catch (IOException e) {
        }
    }

    /*** 实际下载逻辑实现，数据长度不符时通知 101 错误，否则下载到 buffer，并分发下载进度事件 **/
    public void download(String urlToDownload) throws IOException {

        HttpConnection request = null;
        InputStream is = null;
        int ch;

        int count = 0;

        fireEvent(EVENT_START, 0);
        this.progress = 0;
        
        try {

            //建立 http 连接并设置请求头
            request = (HttpConnection) Connector.open(urlToDownload);
            request.setRequestProperty("Connection", "Close");

            is = request.openInputStream();
            // The buffer is sized from this value; if the server reports an unknown length (-1),
            // allocating the array throws and the catch below reports an error.
            int length = (int) request.getLength();
            
            buffer = new byte[length];

            while ((ch = is.read()) != -1) {
                // The body must begin with its own length as a big-endian int, e.g. length 1000
                // needs bytes 0x00 0x00 0x03 0xE8; the check runs once, when the fifth byte
                // arrives.
                if ((count == 4) && (((buffer[0] << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF)) != length)) {
                    is.close();
                    request.close();
                    buffer = null;
                    System.gc();
                    fireEvent(EVENT_ERROR, ERROR_CODE);
                    return;
                }
                buffer[count] = (byte) ch;
                count++;
                // Reading stops once the buffer is full, even if the stream still has data.
                if (count >= length || cancelled) {
                    break;
                }
                // Only bodies over 256 bytes report intermediate progress, one event per whole
                // percent; e.g. length 1000 at count 10 gives 1.
                if (((count * 100) / length) != this.progress && length > 256) {
                    progress = (count * 100) / length;
                    fireEvent(EVENT_PROGRESS, (count * 100) / length);
                }
            }
            // a body that ends before its length is an error, not a finished download
            if (count < length) {
                buffer = null;
                fireEvent(EVENT_ERROR, ERROR_CODE);
                return;
            }

            // 100 is always sent before done, including for small bodies that produced no
            // intermediate events.
            progress = 100;
            fireEvent(EVENT_PROGRESS, progress);
            fireEvent(EVENT_DONE, 0);

        } catch (Exception e) {
            e.printStackTrace();
            fireEvent(EVENT_ERROR, ERROR_CODE);
        } finally {
            if (is != null) {
                is.close();
            } else {
                fireEvent(EVENT_ERROR, ERROR_CODE);
            }
            if (request != null) {
                request.close();
            } else {
                fireEvent(EVENT_ERROR, ERROR_CODE);
            }
            System.gc();
        }
    }

    protected final void fireEvent(int id, int value) {
        if (listener != null) {
            listener.onProgress(id, value);
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }
}
