package com.garralin.base.response;

/**
 * 接口响应
 */
public class BaseResponse {
    /**
     * 状态
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
