/*
 * One incoming reply as listed in the gateway's answer, with every field, the time included, kept
 * as text. The code is extendedCode here but extendCode on Reply, so copying between the two by
 * property name leaves it out.
 */
package com.garralin.sms.dto.smsResponse;

/**
 * 上行短信
 */
public class MoResponse {
    /**
     * 手机号
     */
    private String mobile;
    /**
     * 内容
     */
    private String content;
    /**
     * 回复时间
     */
    private String moTime;
    /**
     * 扩展码
     */
    private String extendedCode;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMoTime() {
        return moTime;
    }

    public void setMoTime(String moTime) {
        this.moTime = moTime;
    }

    public String getExtendedCode() {
        return extendedCode;
    }

    public void setExtendedCode(String extendedCode) {
        this.extendedCode = extendedCode;
    }
}
