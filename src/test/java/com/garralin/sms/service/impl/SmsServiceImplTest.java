/*
 * Calls the service directly against the database and the gateway. sent() goes through
 * sendMessage, while sending() saves a SENDING record the gateway never saw, with a submit time
 * set minutes back. Tests delete the records they save directly, so later tests do not meet them.
 */
package com.garralin.sms.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.sms.GatewayTest;
import com.garralin.sms.dao.MessageDao;
import com.garralin.sms.dto.ShortMessage;
import com.garralin.sms.entity.Message;
import com.garralin.sms.service.SmsService;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SmsServiceImplTest extends GatewayTest {

    @Autowired
    private SmsService smsService;
    @Autowired
    private MessageDao messageDao;

    private Message sent(String phone) {
        ShortMessage shortMessage = new ShortMessage();
        shortMessage.setPhones(phone);
        shortMessage.setContent("hello");
        shortMessage.setCustomId("s_1");
        // Returns the stored record of the only phone.
        return smsService.sendMessage(shortMessage).get(0);
    }

    /**
     * 直接存入的发送中短信, minutesAgo 分钟前提交
     */
    private Message sending(String smsId, int minutesAgo) {
        Message message = new Message();
        message.setSmsId(smsId);
        message.setPhone("13370000009");
        message.setState("SENDING");
        // Example: 12 minutes gives a submit time 720000 ms before now.
        message.setSubmitTime(new Date(System.currentTimeMillis() - minutesAgo * 60 * 1000L));
        return messageDao.save(message);
    }

    private String state(String smsId) {
        return messageDao.findById(smsId).orElseThrow().getState();
    }

    @Test
    void reportsTurnSentMessageDeliveredAndLeaveOthersSending() {
        String smsId = sent("13370000001").getSmsId();
        Message waiting = sent("13370000002");
        // Expects a WAITING record to be moved to DELIVERED by its report as well.
        waiting.setState("WAITING");
        messageDao.save(waiting);
        // The gateway never received this record, so no report comes for it and it must stay
        // SENDING.
        sending("no_report", 0);
        // The gateway gives receive times in whole seconds, so the stored time can fall up to 999
        // ms before the real moment; one second of slack covers that.
        long before = System.currentTimeMillis() - 1000;
        smsService.doForReports();
        Message delivered = messageDao.findById(smsId).orElseThrow();
        assertEquals("DELIVERED", delivered.getState());
        assertEquals("用户已接收", delivered.getDesc());
        assertTrue(delivered.getReceiveTime().getTime() >= before);
        assertEquals("DELIVERED", state(waiting.getSmsId()));
        assertEquals("SENDING", state("no_report"));
        messageDao.deleteById("no_report");
    }

    @Test
    void retrieveReportsMarksOldestStaleRecordUnknownAfterTenMinutes() {
        sending("stale_12", 12);
        sending("stale_11", 11);
        sending("stale_3", 3);
        // After one call only stale_12 changes, though stale_11 is also older than ten minutes.
        smsService.retrieveReports();
        Message stale = messageDao.findById("stale_12").orElseThrow();
        assertEquals("UNKNOWN", stale.getState());
        assertEquals("未获取到报告", stale.getDesc());
        assertEquals("SENDING", state("stale_11"));
        // After two more calls stale_11 is UNKNOWN too, while stale_3, at three minutes, stays
        // SENDING.
        smsService.retrieveReports();
        smsService.retrieveReports();
        assertEquals("UNKNOWN", state("stale_11"));
        assertEquals("SENDING", state("stale_3"));
        messageDao.deleteAllById(List.of("stale_12", "stale_11", "stale_3"));
    }
}
