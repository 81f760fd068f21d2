/*
 * Registers four background jobs on the service: report and reply fetching, report retrieval, and
 * one balance check at startup. Fixed-delay jobs wait the full delay after a run ends, so runs of
 * one job never overlap.
 */
package com.garralin.sms.config;

import com.garralin.sms.service.SmsService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 定时任务: 按 SmsConfig 的间隔获取短信回执、短信回复并检查回执, 启动时检查一次余额.
 * 单次执行失败只记录日志, 不影响之后的执行
 */
@Configuration
@EnableScheduling
public class SmsSchedule implements SchedulingConfigurer {

    @Autowired
    private SmsConfig smsConfig;
    @Autowired
    private SmsService smsService;

    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        // report and reply are seconds and checkReports is minutes; report = 30 gives a 30000 ms
        // delay.
        registrar.addFixedDelayTask(smsService::doForReports, smsConfig.report * 1000L);
        registrar.addFixedDelayTask(smsService::doForReplies, smsConfig.reply * 1000L);
        registrar.addFixedDelayTask(smsService::retrieveReports, smsConfig.checkReports * 60 * 1000L);
        // The trigger returns now on its first call and null after, and a null next time ends the
        // task, so checkBalance runs once.
        registrar.addTriggerTask(smsService::checkBalance, context -> context.lastScheduledExecutionTime() == null ? new Date() : null);
    }
}
