/*
 * Holds the fields of one crash report in a bean that has setters only, so its values are read
 * back only by deserializing the whole object. MyCrashHandler fills it and stores it with Java
 * serialization, which makes these field names and types the stored format.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import java.io.Serializable;

/**
 * 闪退报告实体, 由 MyCrashHandler 序列化后保存
 */
public class CarshReportEntity implements Serializable {
    /**
     * With no declared serialVersionUID, Java derives one from the class shape, so adding,
     * removing or retyping a field makes reports saved before the change fail to deserialize with
     * InvalidClassException.
     */
    private String deviceModel;
    private String deviceSystem;
    /**
     * Numeric fields that are never set are stored as 0.
     */
    private int edition;
    private int errorCode;
    private int gameId;
    private int platformId;
    private int productId;
    private String source;
    private String statisticsNo;
    private String terminal;
    private int terminalType;
    private long userId;
    private String version;
    private String versionCode;
    private String logInfo;

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceSystem(String deviceSystem) {
        this.deviceSystem = deviceSystem;
    }

    public void setEdition(int edition) {
        this.edition = edition;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setStatisticsNo(String statisticsNo) {
        this.statisticsNo = statisticsNo;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setTerminalType(int terminalType) {
        this.terminalType = terminalType;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }
}
