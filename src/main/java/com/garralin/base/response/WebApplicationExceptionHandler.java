/*
 * Turns any JAX-RS WebApplicationException from a controller into an answer with status "error"
 * and the exception's message.
 */
package com.garralin.base.response;

import javax.ws.rs.WebApplicationException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * WebApplicationException (如参数错误 BadRequestException) 以其自身状态码和错误信息响应
 */
@RestControllerAdvice
public class WebApplicationExceptionHandler {

    @ExceptionHandler(WebApplicationException.class)
    public ResponseEntity<BaseResponse> handle(WebApplicationException e) {
        BaseResponse response = new BaseResponse();
        response.setStatus("error");
        response.setMessage(e.getMessage());
        // The HTTP status comes from the exception's own Response, so a BadRequestException gives
        // 400; other exception types are not caught here.
        return ResponseEntity.status(e.getResponse().getStatus()).body(response);
    }
}
