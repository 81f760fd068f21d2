/*
 * Turns a Spring Data page into an HTTP 200 answer with status "ok", the current page's items and
 * the count over all pages; the fields have no setters, so only ok fills them.
 */
package com.garralin.base.response;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.http.ResponseEntity;

/**
 * 分页响应
 */
public class PageResponse extends BaseResponse {
    /**
     * 本页数据
     */
    private List<?> data;
    /**
     * 总数
     */
    private long total;

    public static ResponseEntity<BaseResponse> ok(Page<?> page) {
        PageResponse response = new PageResponse();
        response.data = page.getContent();
        // Example: 25 rows read 10 per page, second page: data holds those 10 rows and total is
        // 25.
        response.total = page.getTotalElements();
        response.setStatus("ok");
        return ResponseEntity.ok(response);
    }

    public List<?> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }
}
