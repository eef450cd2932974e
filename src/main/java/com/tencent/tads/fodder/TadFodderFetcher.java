/*
 * Downloads one ad resource on a worker thread into a local file, choosing the method by type.
 * Images are fetched whole with TadUtil.fetchUrl, and only when the file is missing. Video and h5
 * resources resume from the item's saved progress using an HTTP Range request. They are written
 * into a RandomAccessFile while the item's progress and size are updated and stored. A
 * TadRequestListener reports start, success or failure for each attempt.
 */
package com.tencent.tads.fodder;

import com.tencent.tads.http.TadRequestListener;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * TAD Fodder TadFodderFetcher
 */
public class TadFodderFetcher implements Runnable {
    private String url;
    private String path;
    private int start;
    private int type;

    private TadFodderItem item;

    public TadFodderFetcher(TadFodderItem item, String path, int type) {
        this.item = item;
        this.url = item.url;
        this.start = item.progress;
        this.path = path;
        this.type = type;
    }

    /**
     * Leaves item null, but fetchFodder reads item, so types 1 and 2 need the other constructor.
     */
    public TadFodderFetcher(String url, String path, int type) {
        this.url = url;
        this.path = path;
        this.type = type;
    }

    @Override
    public void run() {
        // 0: image, 1: video, 2: h5
        switch (type) {
        case 0:
            fetchImage();
            break;
        case 1:
            fetchFodder("vi");
            break;
        case 2:
            fetchFodder("h5");
            break;
        default:
            break;
        }
    }

    private void fetchImage() {
        // An existing file is taken as already downloaded, whatever its size.
        if (!TadUtil.isFileExist(path)) {
            TadRequestListener listener = new TadRequestListener("im");
            listener.onStart();
            InputStream is = TadUtil.fetchUrl(url);
            if (is != null) {
                listener.onReceived();

                TadImageManager.get().saveInputStreamToFile(is, path);
            } else {
                listener.onFailed();
            }
        }
    }

    private void fetchFodder(String key) {
        InputStream is = null;
        // A fileSize of 0 means the size is still unknown, so only a known size that equals
        // progress counts as complete.
        if (item.fileSize > 0 && item.fileSize == item.progress) {
            return;
        }
        if (start < 0) {
            return;
        }
        URL u;
        try {
            u = new URL(url);
        } catch (Throwable t) {
            return;
        }
        TadRequestListener listener = new TadRequestListener(key);
        try {
            long st = System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10 * 1000);
            // Asks for everything from the saved offset. For example, progress 4096 sends
            // "bytes=4096-".
            conn.addRequestProperty("Range", "bytes=" + start + "-");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            int resCode = conn.getResponseCode();
            // Any code below 400 is accepted. A 200 ignored the range and sends the whole file,
            // so it is written from the start.
            if (resCode == HttpURLConnection.HTTP_OK) {
                start = 0;
                item.progress = 0;
            }
            if (resCode >= 0 && resCode < 400) {
                is = conn.getInputStream();
                saveFile(is);
                item.updateTime(System.currentTimeMillis() - st);
                // Success is reported only when progress reaches fileSize, so a download stopped
                // part way (for example, by losing LAN) reports nothing.
                if (item.progress == item.fileSize) {
                    listener.onReceived(item.time);
                }
            } else {
                listener.onFailed();
            }

        } catch (IOException e) {
            listener.onFailed();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Opens the file in "rwd" mode so content writes go to storage synchronously. It seeks to the
     * resume offset and appends 1024-byte chunks, persisting progress after each chunk through
     * updateProgress.
     */
    private void saveFile(InputStream inputStream) {
        RandomAccessFile threadfile = null;
        try {
            threadfile = new RandomAccessFile(path, "rwd");
        } catch (FileNotFoundException e) {
            return;
        }
        try {
            threadfile.seek(start);
            byte[] buffer = new byte[1024];
            int length = 0;
            // 视频只在lan下继续下载
            boolean checkNetwork = (type == 1);
            // For video, LAN is checked before every read. Leaving the loop this way leaves length
            // not equal to -1, so fileSize is not filled in and the saved progress allows a later
            // resume.
            while ((!checkNetwork || TadUtil.isLanConnected())
                    && (length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                threadfile.write(buffer, 0, length);
                item.progress += length;
                item.updateProgress();
            }
            if (length == -1) {
                // When the stream ended and the size was unknown, the bytes received become the
                // size. For example, 3000 bytes read sets fileSize to 3000.
                if (item.fileSize == 0) {
                    item.fileSize = item.progress;
                    item.update();
                }
            }
            SLog.d("Progress: " + item.progress);
        } catch (Throwable t) {
        } finally {
            if (threadfile != null) {
                try {
                    threadfile.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
