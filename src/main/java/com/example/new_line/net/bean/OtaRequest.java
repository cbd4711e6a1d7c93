/*
 * Holds the device and app details an update check sends: hardware identifiers, OS and firmware
 * versions, the installed package's name and version, and time zone. Every field is public and
 * mutable with no checks, so callers fill them in directly, and toString renders all of them for
 * logging.
 */
package com.example.new_line.net.bean;

public class OtaRequest {
    /**
     * 手机的序列号
     **/
    public String serialNumber;

    /**
     * 安卓系统版本控制
     **/
    public String versionControl ;

    /**
     * 应用包名
     **/
    public String packageName;

    /**
     * 应用版本名称
     **/
    public String versionName;

    /**
     * 应用版本号
     **/
    public int versionCode;

    /**
     * MAC地址
     **/
    public String macAddress;

    /**
     * 手机时区
     **/
    public String currentTimeZone;

    /**
     * 平台ID(手机主板)
     **/
    public String platformCode;

    /**
     * 手机固件版本
     **/
    public String firmwareVersion;

    /**
     * 手机品牌
     **/
    public String brandName;

    /**
     * 手机型号
     **/
    public String model;

    /**
     * 设备ID
     **/
    public String deviceId;

    /**
     * 手机的操作系统
     **/
    public String os;

    /**
     * 手机操作系统的版本(安卓的API版本)
     **/
    public int osVersion;

    @Override
    public String toString() {
        // Each string field is wrapped in single quotes, so a null one prints as 'null'; osVersion
        // is an int but is quoted as well, e.g. osVersion='30', while versionCode is printed bare.
        return "OtaRequest{" +
                "serialNumber='" + serialNumber + '\'' +
                ", versionControl='" + versionControl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", macAddress='" + macAddress + '\'' +
                ", currentTimeZone='" + currentTimeZone + '\'' +
                ", platformCode='" + platformCode + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", brandName='" + brandName + '\'' +
                ", model='" + model + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", os='" + os + '\'' +
                ", osVersion='" + osVersion + '\'' +
                '}';
    }
}
