/*
 * JPA entity for a stored reply in table sms_reply; the backticks quote the table name in the
 * generated SQL.
 */
package com.garralin.sms.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 短信回复
 */
@Entity
@Table(name = "`sms_reply`")
public class Reply {

    /**
     * The id has no generator, so it must be set before saving; saving again with an id already
     * stored updates that row instead of adding a second one.
     */
    @Id
    private String id;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 回复内容
     */
    private String content;

    /**
     * 回复时间
     */
    private Date time;

    /**
     * 扩展码
     */
    private String extendCode;

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getContent() {
        return content;
    }

    public Date getTime() {
        return time;
    }

    public String getExtendCode() {
        return extendCode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setExtendCode(String extendCode) {
        this.extendCode = extendCode;
    }
}
