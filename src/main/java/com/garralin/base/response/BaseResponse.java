/*
 * Common JSON body of every answer: the shown factories and handler set status to "ok" or "error",
 * and only errors fill message.
 */
package com.garralin.base.response;

/**
 * 接口响应
 */
public class BaseResponse {
    /**
     * 状态
     */
    private String status;
    /**
     * 错误信息
     */
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
