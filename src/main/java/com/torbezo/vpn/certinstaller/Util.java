/*
 * Small file helpers for the certificate installer: read a whole file into memory, write bytes to
 * a path, delete a file and create a directory chain. Errors are logged and returned as null or
 * false rather than thrown, so callers must check the result.
 */
package com.torbezo.vpn.certinstaller;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 从p12格式证书中导出cert和private文件工具类
 *
 */
public class Util {

    private static final String TAG = Util.class.getSimpleName();

    /**
     * Allocates a buffer of the file's length and fills it with one read; any exception, such as a
     * missing file, yields null.
     */
    static byte[] readFile(File file) {
        try {
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            in.read(buffer);
            in.close();
            return buffer;
        } catch (Exception e) {
            Log.w(TAG, "cert file read error: " + e);
            return null;
        }
    }

    /**
     * A null file counts as success; only a failed delete returns false.
     */
    static boolean deleteFile(File file) {
        if (file != null) {
            if (!file.delete()) {
                Log.w(TAG, "cannot delete cert: " + file);
                return false;
            }
        }
        return true;
    }

    /**
     * 导出private和certs证书
     *
     * @param path 存放private和certs证书的路径
     * @param key  要写入的数据
     * @return 是否写入成功
     */
    static boolean writeFile(String path, byte[] key) {
        try {
            FileOutputStream f = new FileOutputStream(path);
            f.write(key);
            f.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found :" + path);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "wirte file failed :" + path);
            return false;
        }
        return true;
    }

    /**
     * Creates the whole directory chain when it is missing; a failure here shows up only later,
     * when writeFile cannot open a file inside it.
     */
    public static void checkPath(String s) {
        File filePath = new File(s);
        if (filePath != null && !filePath.exists()) {
            filePath.mkdirs();
        }
    }

    private Util() {

    }

}
