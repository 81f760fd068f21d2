package com.garralin.sms.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 配置
 */
@Configuration
public class SmsConfig {
    /**
     * 短信回执的时间间隔
     */
    @Value("${report-interval:10}")
    public int report;
    /**
     * 短信回复的时间间隔
     */
    @Value("${reply-interval:15}")
    public int reply;
    /**
     * 检查短信回执的时间间隔
     */
    @Value("${check-reports-interval:2}")
    public int checkReports;
}
