package com.garralin.sms.config;

/**
 * 短信状态
 */
public enum MessageStatus {
    /**
     * 待发送
     */
    WAITING("waiting", "待发送"),
    /**
     * 发送中
     */
    SENDING("sending", "发送中"),
    /**
     * 已发送
     */
    DELIVERED("delivered", "已发送"),
    /**
     * 失败
     */
    FAIL_SEND_FILTER("fail", "失败"),
    /**
     * 错误
     */
    ERROR("error", "错误"),
    /**
     * 用户退订
     */
    FAIL_UNSUBSCRIBE("fail_unsubscribe", "用户退订"),
    /**
     * 签名错误
     */
    FAIL_SIGN("fail_sign", "签名错误"),
    /**
     * 未知
     */
    UNKNOWN("unknown", "未知");

    /**
     * The constant name, not the value code, is what gets stored. FAIL_SEND_FILTER carries "fail",
     * so names and codes differ.
     */
    public String value, desc;

    MessageStatus(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }
}
