/*
 * Concrete BaseTask that stores progress through DownloadDbManager and downloads into
 * folder/fileName plus ".kod". After the transfer, verifyFile compares the MD5 of that file (or of
 * the final file if the temp one is gone) with the record's cid, and renameToFinal strips the
 * suffix to give the final name. Both tolerate a temp file that is already gone as long as the
 * final file exists, so repeated calls after a finished rename still succeed.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import android.text.TextUtils;

import com.dalrevex.android.vsp.launcher.download.database.DownloadDbManager;
import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;
import com.dalrevex.android.vsp.launcher.download.storage.FileUtils;

import java.io.File;

import org.xutils.common.util.LogUtil;

/**
 * file download task
 */
public final class FileDownloadTask extends BaseTask {

    private DownloadDbManager taskStore;

    public FileDownloadTask(DownloadTaskRecord taskRecord, DownloadDbManager taskStore,
                            DownloadTask.StatusListener listener) {
        super(taskRecord, listener);
        this.taskStore = taskStore;
    }

    /**
     * save download info
     */
    @Override
    protected final void saveInfo(DownloadTaskRecord taskRecord) {
        // Each save overwrites the stored row for this record.
        taskStore.update(taskRecord);
    }

    /**
     * rename temp file to final file
     *
     * @param tempFile
     *            temp file
     * @return true - succussful, false otherwise
     */
    @Override
    protected final boolean renameToFinal(File tempFile) {
        File file;

        if (tempFile != null) {
            if (tempFile.exists()) {
                // Every ".kod" in the absolute path is removed, e.g. "/d/a.apk.kod" becomes
                // "/d/a.apk"; an existing final file is deleted first so the rename can take its
                // place.
                file = new File(tempFile.getAbsolutePath().replace(".kod", ""));
                file.delete();
                return tempFile.renameTo(file);
            } else {
                // With no temp file, success depends only on the final file already existing; a
                // null argument returns false.
                file = new File(tempFile.getAbsolutePath().replace(".kod", ""));
                if (file.exists()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * verify file
     *
     * @return true if success
     */
    @Override
    protected final boolean verifyFile(File tempFile, String cid) {

        // An empty or null cid skips verification entirely.
        if (TextUtils.isEmpty(cid)) {
            return true;
        }

        File finalFile = new File(tempFile.getAbsolutePath().replace(".kod", ""));
        String fileCid;
        if (!tempFile.exists()) {
            fileCid = FileUtils.computeMd5(finalFile);
        } else {
            fileCid = FileUtils.computeMd5(tempFile);
        }
        LogUtil.d("download file cid:" + fileCid);
        // The comparison is exact, so the cid must match computeMd5's output character for
        // character, including case.
        return fileCid.equals(cid);
    }

    /**
     * 返回临时文件
     */
    @Override
    protected final File getTargetFile(DownloadTaskRecord taskRecord) {
        File path = taskRecord.folder;
        // The result of mkdirs is not checked; a folder that cannot be created surfaces later when
        // the file is written.
        if (!path.exists()) {
            path.mkdirs();
        }
        File specFile = new File(path, taskRecord.fileName + ".kod");
        return specFile;
    }
}
