/*
 * Carries the server's answer to an update check: the package's download URL, size and MD5, its
 * version code and name, release notes and whether the update is forced.
 */
package com.example.new_line.net.bean;

public class OtaResponse {

    /**
     * 更新包的MD5
     **/
    public String apkFileMd5;

    /**
     * 更新包的大小
     **/
    public long apkFileSize;

    /**
     * 更新包的url
     **/
    public String apkFileUrl;

    /**
     * 更新包的版本号
     **/
    public int apkVersionCode;

    /**
     * 更新包的版本名称
     **/
    public String apkVersionName;

    /**
     * 更新说明
     **/
    public String releaseNote;

    /**
     * 是否强制更新
     **/
    public boolean forceUpdate;

    @Override
    public String toString() {
        // forceUpdate is quoted like a string, printing as forceUpdate='true', while apkFileSize
        // and apkVersionCode are printed bare.
        return "OtaResponse{" +
                "apkFileMd5='" + apkFileMd5 + '\'' +
                ", apkFileSize=" + apkFileSize +
                ", apkFileUrl='" + apkFileUrl + '\'' +
                ", apkVersionCode=" + apkVersionCode +
                ", apkVersionName='" + apkVersionName + '\'' +
                ", releaseNote='" + releaseNote + '\'' +
                ", forceUpdate='" + forceUpdate + '\'' +
                '}';
    }
}
