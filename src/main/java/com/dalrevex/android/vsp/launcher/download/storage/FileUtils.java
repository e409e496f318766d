package com.dalrevex.android.vsp.launcher.download.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xutils.common.util.LogUtil;

/**
 * 文件工具类
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A folder that does not exist yet is judged by the nearest folder above it that does.
     */
    private static File existingParent(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file;
    }

    public static boolean isWritable(String path) {
        File dir = existingParent(path);
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /**
     * @return free bytes that this app may use on the storage holding path
     */
    public static long getAvailableSpace(String path) {
        File dir = existingParent(path);
        return dir == null ? 0 : dir.getUsableSpace();
    }

    /**
     * @return the lower-case hex MD5 of the file, or "" when it cannot be read
     */
    public static String computeMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024 * 16];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogUtil.e("computeMd5 " + file, e);
            return "";
        }
    }
}
