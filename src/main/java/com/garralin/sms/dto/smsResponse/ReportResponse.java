/*
 * One delivery report from the gateway, with all fields as text; smsId ties it to the id returned
 * when sending. state holds the gateway's own code, not necessarily the state stored on messages.
 */
package com.garralin.sms.dto.smsResponse;

/**
 * 短信状态报告
 */
public class ReportResponse {
    /**
     * 短信id
     */
    private String smsId;
    /**
     * 状态
     */
    private String state;
    /**
     * 接收时间
     */
    private String receiveTime;
    /**
     * 描述
     */
    private String desc;

    public String getSmsId() {
        return smsId;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
