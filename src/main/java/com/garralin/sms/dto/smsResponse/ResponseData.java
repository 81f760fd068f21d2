/*
 * Generic envelope of gateway answers: a result code plus typed data.
 */
package com.garralin.sms.dto.smsResponse;

/**
 * 短信接口响应
 *
 * @param <T> 数据类型
 */
public class ResponseData<T> {
    /**
     * 响应码, SUCCESS 为成功
     */
    private String code;
    /**
     * 数据
     */
    private T data;

    public boolean success() {
        // Only the exact code SUCCESS counts; a null or missing code gives false rather than an
        // exception.
        return "SUCCESS".equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
