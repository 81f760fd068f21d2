/*
 * One entry per phone in a send answer: the gateway's message id, the phone and the custom id of
 * the request. With these, a batch answer can be matched back phone by phone.
 */
package com.garralin.sms.dto.smsResponse;

/**
 * 短信发送结果
 */
public class SmsResponse {
    /**
     * 短信id
     */
    private String smsId;
    /**
     * 手机号
     */
    private String mobile;
    /**
     * 自定义id
     */
    private String customSmsId;

    public String getSmsId() {
        return smsId;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCustomSmsId() {
        return customSmsId;
    }

    public void setCustomSmsId(String customSmsId) {
        this.customSmsId = customSmsId;
    }
}
