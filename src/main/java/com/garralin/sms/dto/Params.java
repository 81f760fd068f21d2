/*
 * Collects request parameters in insertion order and renders them either as a query string or as a
 * JSON object.
 */
package com.garralin.sms.dto;

import cn.hutool.json.JSONUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 短信接口请求参数, 值为空的参数不传
 */
public class Params {

    private final Map<String, String> params = new LinkedHashMap<>();

    public Params param(String key, String value) {
        // Null values are skipped; a repeated key overwrites the earlier value but keeps its first
        // position.
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    /**
     * @return k=v&amp;k=v, 用于请求地址
     */
    public String build() {
        // Keys and values are joined as given, with no URL encoding;
        // param("a","1").param("b",null).param("c","2") yields a=1&c=2, and no parameters yield an
        // empty string.
        return params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    /**
     * @return 参数的JSON
     */
    public String json() {
        return JSONUtil.toJsonStr(params);
    }
}
