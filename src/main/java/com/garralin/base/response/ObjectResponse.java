/*
 * Wraps a single result as an HTTP 200 answer with status "ok"; message stays null.
 */
package com.garralin.base.response;

import org.springframework.http.ResponseEntity;

/**
 * 单个对象响应
 */
public class ObjectResponse extends BaseResponse {
    /**
     * 数据
     */
    private Object data;

    /**
     * Any value, including null or a list, goes into data unchanged.
     */
    public static ResponseEntity<BaseResponse> ok(Object data) {
        ObjectResponse response = new ObjectResponse();
        response.setData(data);
        response.setStatus("ok");
        return ResponseEntity.ok(response);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
