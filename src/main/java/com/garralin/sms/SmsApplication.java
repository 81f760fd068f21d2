/*
 * Starts the Spring Boot service; scanning from com.garralin rather than com.garralin.sms also
 * picks up beans under com.garralin.base, such as the response error handler.
 */
package com.garralin.sms;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 短信服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.garralin")
public class SmsApplication {

    public static void main(String[] args) {
        SpringApplication.run(SmsApplication.class, args);
    }
}
