/*
 * Downloads a patch in two fetches: the first URL returns an encoded body that decodes to the
 * patch's own URL, and that URL returns the encoded patch bytes. Both bodies go through
 * decodeFile, which reads the whole stream, Base64-decodes it, drops the first byte and passes the
 * rest to EncryptUtil.decode. The decoded patch is accepted only if its MD5 hex matches the
 * expected value. It is then written to the new-patch path from AdPatchManager. On any failure the
 * result is false and a file at that path is removed.
 */
package com.tencent.ads.service;

import com.tencent.ads.utility.EncryptUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.SLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class AdPatchHelper {

    /**
     * Returns true only when the patch was fetched, its MD5 matched the expected value ignoring
     * case, and the file was written and closed without error; the save path is read before the
     * try so the finally block can delete it.
     */
    public static boolean checkPatch(String url, String md5)
    {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        boolean patchAvailable = false;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        String savefilePath = AdPatchManager.getInstance(Utils.CONTEXT).getNewPatchFilePath();
        try
        {
            conn = getHttpConnection(url);

            inputStream = conn.getInputStream();

            // The first body, once decoded, is the patch URL as text in the platform default
            // charset.
            byte[] data = decodeFile(inputStream);

            conn.disconnect();

            // Null means decodeFile caught an IOException; the finally block still runs, closing
            // streams and removing any file at the save path.
            if (data == null)
            {
                return false;
            }

            String patchUrl = new String(data);

            SLog.d("patchUrl:" + patchUrl);

            conn = getHttpConnection(patchUrl);

            inputStream = conn.getInputStream();

            data = decodeFile(inputStream);

            MessageDigest messagedigest = MessageDigest.getInstance("MD5");

            messagedigest.update(data);
            String patchMd5 = Utils.toHexString(messagedigest.digest(), "");

            SLog.d("patchMd5:" + patchMd5);

            // A null md5 throws NullPointerException here, which the catch below turns into a
            // false result.
            if(!md5.equalsIgnoreCase(patchMd5))
            {
                SLog.d("md5 not match");
                return false;
            }
            else
            {
                SLog.d("md5 ok");
            }

            fos = new FileOutputStream(savefilePath);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
            bos.flush();
            patchAvailable = true;
        }
        catch (Throwable t)
        {
            // Any error lands here as a failed check, including a null connection from
            // getHttpConnection or null decoded data on the second fetch.
            patchAvailable = false;
            t.printStackTrace();
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }

                if (fos != null)
                {
                    fos.close();
                }

                if (bos != null)
                {
                    bos.close();
                }

                if (conn != null)
                {
                    conn.disconnect();
                }
            }
            catch (Throwable e)
            {
                // A failure while closing also marks the patch unavailable, so a written but not
                // cleanly closed file is deleted below.
                patchAvailable = false;
                e.printStackTrace();
            }

            // 补丁无效时删除已保存的文件
            if (!patchAvailable)
            {
                File saveFile = new File(savefilePath);

                // Only existence is checked, so this also removes a file already at that path from
                // an earlier run.
                if (saveFile.exists())
                {
                    saveFile.delete();
                }
            }
        }

        return patchAvailable;
    }

    /**
     * Returns a GET connection with 30-second connect and read timeouts, or null if the URL is
     * malformed or opening fails; no request is sent until getInputStream is called.
     */
    private static HttpURLConnection getHttpConnection(String url)
    {
        HttpURLConnection conn = null;
        int timeout = 30 * 1000;

        try
        {
            URL connectionUrl = new URL(url);
            conn = (HttpURLConnection) connectionUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
        }
        catch (Throwable e)
        {
            SLog.e("getHttpConnection " + url, e);
        }
        return conn;
    }

    /**
     * Returns null only on IOException; the stream is read to its end in 1000-byte chunks and
     * closed here, so callers must not reuse it.
     */
    private static byte[] decodeFile(InputStream inputStream)
    {
        byte[] rawData = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);

        byte[] byteArray = new byte[1000];

        int count = 0;

        try {
            while((count = inputStream.read(byteArray)) != -1)
            {
                baos.write(byteArray, 0, count);
            }

            byte[] buffer = baos.toByteArray();
            inputStream.close();
            baos.close();
            buffer = EncryptUtil.base64Decode(buffer);
            // 去掉首字节后再解密
            byteArray = new byte[buffer.length - 1];
            // Copies bytes 1 through n-1, so a 10-byte Base64 result gives 9 bytes to decode; a
            // zero-length result gives a negative array size, which is not an IOException and
            // propagates to the caller.
            System.arraycopy(buffer, 1, byteArray, 0, buffer.length - 1);
            rawData = EncryptUtil.decode(byteArray);
            SLog.d("decodeFile OK");
        } catch (IOException e) {
            SLog.d("decodeFile FAILED");
            e.printStackTrace();
        }

        return rawData;
    }
}
