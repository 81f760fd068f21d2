/*
 * Maps one SMS sent to one phone number onto the sms_message table, with its content, submit and
 * report times, state and gateway description. Replies are attached to it only in memory, for
 * report queries.
 */
package com.garralin.sms.entity;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 短信实体
 */
@Entity
@Table(name = "`sms_message`")
public class Message {

    /**
     * Comes from the gateway's response for a sent message, or is a random UUID when a send fails.
     * It is both the primary key and the key that gateway reports are matched on.
     */
    @Id
    private String smsId;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 短信内容
     */
    private String content;

    /**
     * 提交时间
     */
    private Date submitTime;

    /**
     * 接收到状态时间
     */
    private Date receiveTime;

    /**
     * 短信状态
     */
    private String state;

    /**
     * 描述
     */
    private String desc;

    /**
     * 定时发送时间
     */
    private Date timing;

    /**
     * 扩展子号
     */
    private String extendCode;

    /**
     * 自定义ID
     */
    private String customId;

    /**
     * Not persisted. getReports fills this with the replies received between this message's
     * delivery and the next delivery to the same phone, and with an empty list when the state is
     * not DELIVERED.
     */
    @Transient
    private List<Reply> replies;

    public String getSmsId() {
        return smsId;
    }

    public String getPhone() {
        return phone;
    }

    public String getContent() {
        return content;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public String getState() {
        return state;
    }

    public String getDesc() {
        return desc;
    }

    public Date getTiming() {
        return timing;
    }

    public String getExtendCode() {
        return extendCode;
    }

    public String getCustomId() {
        return customId;
    }

    public List<Reply> getReplies() {
        return replies;
    }


    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * Holds a MessageStatus name or, once a report arrives, the gateway's own state string, with
     * DELIVRD stored as DELIVERED.
     */
    public void setState(String state) {
        this.state = state;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTiming(Date timing) {
        this.timing = timing;
    }

    public void setExtendCode(String extendCode) {
        this.extendCode = extendCode;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public void setReplies(List<Reply> replies) {
        this.replies = replies;
    }
}
