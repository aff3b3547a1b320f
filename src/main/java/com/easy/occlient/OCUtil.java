/*
 * Provides file, query-string and stream-copy helpers around one shared instance returned by
 * getInstent, whose public fields keep state between calls. loaderEZP drives the main path: on
 * first use it places storageDirectory under external storage, then records storageFile, copies an
 * input stream there through copyZipToSDCard and assetsDataToSD, and reports the absolute path or
 * a failure to the listener. saveJSONObjectToFile and readFileContentAsString work as a pair,
 * because the first writes with writeUTF and the second reads with readUTF. OCSchema depends on
 * the boolean and JSON array converters.
 */
package com.easy.occlient;

import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OCUtil {
    public String TAG = "OCUtil";
    public String EZP_NAME = "environment.ezp";
    public String CLOUD_EZP_NAME = "cloud_environment.ezp";
    public String EZP_DIR_NAME = "/garretix_oc/";
    /**
     * Null until setStorageDirectory runs. loaderEZP fills it from external storage only when it
     * is null or empty, so an earlier setStorageDirectory call takes precedence.
     */
    public String storageDirectory = null;
    /**
     * Each loaderEZP call sets this to the target of its copy, even when that copy then fails.
     */
    public File storageFile = null;
    public String supportDirectory = "/sdcard/garretix3d/occlient";

    static private OCUtil ocUtil;
    static private Object object = new Object();

    /**
     * Because the constructor is public, instances other than the getInstent one can exist, each
     * with its own storage fields.
     */
    public OCUtil() {

    }

    /**
     * Creates the shared instance lazily. The method lock and the inner lock on object both
     * serialize callers, so this path creates only one instance.
     */
    static synchronized public OCUtil getInstent() {

        synchronized (object) {
            if (ocUtil == null) {
                ocUtil = new OCUtil();
            }
            return ocUtil;
        }

    }

    /**
     * Appends each entry as key=value followed by '&', in the map's key iteration order and
     * without encoding. For a map iterating a=1 then b=2 and the url "base", the result is
     * "base?a=1&b=2&"; an empty map gives "base?".
     */
    public String addQueryParamToUrl(Map<String, String> params, String url) {

        String content = new String();

        for (String key: params.keySet()) {
            content += key + "=" + params.get(key) + "&";
        }

        return url + "?" + content;
    }

    public String getStorageDirectory() {
        return storageDirectory;
    }

    /**
     * For "/storage/emulated/0" this stores "/storage/emulated/0/garretix_oc/", always ending with a
     * separator.
     */
    public void setStorageDirectory(String rootPath) {
        storageDirectory = rootPath + EZP_DIR_NAME;
    }

    public String getSupportDirectory() {
        return supportDirectory;
    }

    //创建目录（含上级目录）
    public void ensureDirectory(String path) {
        File theFile = new File(path);
        theFile.mkdirs();
    }

    //按文件名判断文件是否存在
    private boolean pathExists(String fullFilename) {
        File theFile = new File(fullFilename);
        return theFile.exists();
    }

    //以byte获取file数据
    public byte[] readFileContentAsBytes(String fileFullPath) {

        Log.e("dev_user", "fileFullPath-----" + fileFullPath);
        // A missing file reports length 0, so like an empty file it returns null without opening a
        // stream. IOExceptions are printed, not thrown.
        byte[] theBytes = null;

        try {
            File theFile = new File(fileFullPath);

            long len = new File(fileFullPath).length();
            // Arrays are indexed by int, so files over Integer.MAX_VALUE bytes are refused with an
            // IOException that the catch below only prints.
            if (len > Integer.MAX_VALUE) {
                throw new IOException("File " + fileFullPath + " too large, was "
                        + len + " bytes.");
            }
            if (len > 0) {
                theBytes = new byte[(int) len];
                FileInputStream fis = new FileInputStream(theFile);
                fis.read(theBytes);
                fis.close();
                Log.d(TAG,
                        "readFileContentAsBytes Successfully to read out bytes from file "
                                + fileFullPath);
            } else {
                Log.d(TAG, "readFileContentAsBytes " + fileFullPath
                        + " exist! But its length is ZERO!");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return theBytes;
    }

    //以String获取file数据
    public String readFileContentAsString(String fileFullPath) {
        // Returns null for a missing path, an empty file or any IOException.
        String s = null;
        if (pathExists(fileFullPath) == false) {

        } else {
            DataInputStream dis;

            try {
                dis = new DataInputStream(new FileInputStream(fileFullPath));
                try {
                    long len = new File(fileFullPath).length();
                    if (len > Integer.MAX_VALUE) {
                        throw new IOException("File " + fileFullPath
                                + " too large, was " + len + " bytes.");
                    }
                    if (len > 0) {
                        // readUTF expects the two-byte length prefix and modified UTF-8 that
                        // writeUTF produces in saveJSONObjectToFile. A file without that prefix is
                        // not read as plain text.
                        s = dis.readUTF();
                        Log.d(TAG,
                                "readFileContentAsString Successfully to read out string from file "
                                        + fileFullPath);
                    } else {
                        Log.d(TAG, "readFileContentAsString " + fileFullPath
                                + " exist! But its length is ZERO!");
                    }
                } finally {
                    if (dis != null)
                        dis.close();
                }
            } catch (IOException e) {
                s = null;
                e.printStackTrace();
                Log.d(TAG,
                        "readFileContentAsString Fail to read out string from file "
                                + fileFullPath);
            }

        }
        return s;

    }

    //创建匹配路径的file
    public void touchFile(String fileFullPath) throws IOException {
        // Only creates a file that is missing, and leaves an existing one untouched. Parent
        // directories are made first so that createNewFile has somewhere to create the file.
        File theFile = new File(fileFullPath);
        if (theFile.exists() == false) {
            File parent = theFile.getParentFile();
            parent.mkdirs();
            theFile.createNewFile();
        }
    }

    //把一个字符串写入本地文件，如果文件不存在，就先创建文件夹和文件，不管字符串是否为 null 或空
    public void saveJSONObjectToFile(JSONObject saveDict,
                                     String fileFullPath) {

        try {
            // touchFile makes the parent directories, and FileOutputStream then truncates any
            // existing content.
            touchFile(fileFullPath);

            DataOutputStream dos = new DataOutputStream(new FileOutputStream(
                    fileFullPath));
            try {
                // writeUTF stores a two-byte length prefix, so JSON whose modified UTF-8 form
                // exceeds 65535 bytes throws. That error, like any other here, is only logged.
                dos.writeUTF(saveDict.toString());
                Log.d(TAG,
                        "saveJSONObjectToFile Successfully to write out string to file "
                                + fileFullPath);

            } finally {
                dos.close();

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,
                    "saveJSONObjectToFile Fail to write out string to file "
                            + fileFullPath);

        }
    }

    //安静地删除本地文件或文件夹（连同其内容），即当文件不存在时不会抛出异常
    public void deleteQuietly(String fileFullPath) {

        // listFiles returns null for plain files and missing paths, so the method recurses only
        // into directories. It empties them depth first so the final delete can remove them.
        File theFile = new File(fileFullPath);
        File[] children = theFile.listFiles();
        if (children != null) {
            for (File child : children) deleteQuietly(child.getPath());
        }
        if (theFile.exists()) {
            theFile.delete();
        }

    }

    //字符串转换成 bool 变量
    public boolean convertToBooleanFromString(String string) {
        // Only "1" gives true. "0" and anything else, including null, give false, and the
        // assertion fires for the other values only when assertions are enabled.
        boolean ret = false;
        if ("1".equals(string)) {
            ret = true;
        }

        else if ("0".equals(string)) {
            ret = false;
        }

        else {
            assert false;
        }

        return ret;
    }

    //字符串转换成 array
    public JSONArray jsonArrayOfStringFromString(String string) throws JSONException {
        // Throws JSONException when the text is not a JSON array. OCSchema catches it separately
        // for each field.
        return new JSONArray(string);
    }

    public boolean copyZipToSDCard(File file, InputStream inputStream) {
        return assetsDataToSD(file.getAbsolutePath(),
                inputStream);

    }

    /**
     * Copies in 4096-byte chunks until read returns -1, overwriting any existing file. The finally
     * block flushes and closes both streams, so the caller's stream is closed either way. It
     * returns false only when copying throws; a failure while closing is just printed.
     */
    private boolean assetsDataToSD(String fileName, InputStream inputStream) {
        InputStream myInput = null;

        OutputStream myOutput = null;

        try {
            myInput = inputStream;
            myOutput = new FileOutputStream(fileName);
            byte[] buffer = new byte[4096];
            int length = myInput.read(buffer);
            while (length != -1) {
                myOutput.write(buffer, 0, length);
                length = myInput.read(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (myOutput != null) {
                    myOutput.flush();
                    myOutput.close();
                }
                if (myInput != null) {
                    myInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void loaderEZP(String ezpName, InputStream inputStream, final LoaderEZPLisener loaderEZPLisener) {


        // On first use the directory goes under external storage, giving a path that ends with a
        // separator.
        if (getStorageDirectory() == null || getStorageDirectory().isEmpty()) {

            setStorageDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());

            File file = new File(
                    getStorageDirectory());
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        // storageDirectory already ends in '/', so this join produces a doubled separator.
        // java.io.File normalizes it away, so the path reported to the listener has single
        // slashes.
        storageFile = new File(
                getStorageDirectory() + "/" + ezpName);

        // Created here as well, because the directory may have been deleted or set through
        // setStorageDirectory without being made.
        File storageFileDir = new File(
                getStorageDirectory());
        if (!storageFileDir.exists()) {
            storageFileDir.mkdirs();
        }

        boolean mIsCopyed = copyZipToSDCard(
                storageFile, inputStream);
        // The listener is called synchronously on the calling thread, and onSucess receives the
        // copied file's absolute path.
        if (mIsCopyed) {

            loaderEZPLisener.onSucess(storageFile.getAbsolutePath());

        } else {

            loaderEZPLisener.fail();
        }
    }
}
