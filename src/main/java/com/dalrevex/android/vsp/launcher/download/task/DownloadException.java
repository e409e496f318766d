/*
 * Checked exception that pairs a numeric error code (299 unless a constructor sets it) with the
 * message that DownloadStatus.toString reports.
 */
package com.dalrevex.android.vsp.launcher.download.task;

public final class DownloadException extends Exception {

    int code = 299;

    String message;

    public DownloadException(int code, String mes) {
        super(mes);
        this.code = code;
        this.message = mes;
    }

    public DownloadException(int code, String mes, Throwable throwable) {
        super(mes, throwable);
        this.code = code;
        this.message = mes;
    }
}
