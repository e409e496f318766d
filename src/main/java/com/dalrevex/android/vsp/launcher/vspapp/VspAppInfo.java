package com.dalrevex.android.vsp.launcher.vspapp;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * An app known to the launcher, one row of the xUtils app database
 */
@Table(name = "vsp_app")
public final class VspAppInfo {

    @Column(name = "id", isId = true)
    public int id;

    // 应用包名
    @Column(name = "pkg")
    public String pkg;

    // apk下载地址
    @Column(name = "download_url")
    public String downloadUrl;
}
