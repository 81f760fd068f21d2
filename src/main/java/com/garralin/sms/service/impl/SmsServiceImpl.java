/*
 * Implements the SMS service on top of SmsUtil, which talks to the gateway, and two repositories
 * that store sent messages and received replies. Sending builds one Message per gateway response,
 * starting as SENDING or WAITING, and saves it. The polling methods doForReports, doForReplies and
 * retrieveReports later ask the gateway for reports and replies, moving messages to a delivered,
 * gateway-given or UNKNOWN state. Queries turn their filters into a Condition of phones and a time
 * window, which defaults to the last ten minutes.
 */
package com.garralin.sms.service.impl;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.log.StaticLog;

import com.garralin.sms.config.MessageStatus;
import com.garralin.sms.dao.MessageDao;
import com.garralin.sms.dao.ReplyDao;
import com.garralin.sms.dto.ShortMessage;
import com.garralin.sms.dto.smsResponse.BalanceResponse;
import com.garralin.sms.dto.smsResponse.MoResponse;
import com.garralin.sms.dto.smsResponse.ReportResponse;
import com.garralin.sms.dto.smsResponse.ResponseData;
import com.garralin.sms.dto.smsResponse.SmsResponse;
import com.garralin.sms.entity.Message;
import com.garralin.sms.entity.Reply;
import com.garralin.sms.service.SmsService;
import com.garralin.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class SmsServiceImpl implements SmsService {

    @Autowired
    private MessageDao messageDao;
    @Autowired
    private ReplyDao replyDao;

    @Override
    public List<Message> sendMessage(ShortMessage shortMessage) {
        List<Message> messages = doSendMessage(shortMessage);
        // Records are saved only after the gateway has answered, so a failed send throws before
        // anything is stored.
        messageDao.saveAll(messages);
        return messages;
    }

    private List<Message> doSendMessage(ShortMessage shortMessage) {
        ResponseData<SmsResponse[]> responseData = SmsUtil.doSendMessage(shortMessage);
        SmsResponse[] smsResponses = responseData.getData();
        // An empty or missing response array is treated as a failure, which lets sendMessages
        // record the batch item as ERROR.
        if (smsResponses == null || smsResponses.length == 0) {
            throw new RuntimeException("未查询到发送状态");
        }
        // The gateway returns one response per phone, so a single ShortMessage with several phones
        // yields several records.
        return Arrays.stream(smsResponses).map(sr -> this.buildMessage(shortMessage, sr))
                .collect(Collectors.toList());
    }

    @Override
    public List<Message> sendMessages(List<ShortMessage> shortMessages) {
        List<Message> list = new ArrayList<>();
        for (ShortMessage shortMessage : shortMessages) {
            List<Message> messages;
            try {
                // A failure of one item is caught so that the remaining items are still sent.
                messages = this.doSendMessage(shortMessage);
            } catch (Exception e) {
                messages = new ArrayList<>();
                String realContent = shortMessage.realContent();
                // Builds one ERROR record per comma-separated phone, mirroring the
                // one-record-per-phone shape of a successful send. For example, "a,b" gives two
                // records.
                for (String phone : shortMessage.getPhones().split(",")) {
                    Message message = new Message();
                    // There is no gateway id on failure, so a random id stands in as the primary
                    // key.
                    message.setSmsId(IdUtil.fastSimpleUUID());
                    message.setPhone(phone);
                    message.setCustomId(shortMessage.getCustomId());
                    message.setContent(realContent);
                    message.setState(MessageStatus.ERROR.name());
                    message.setDesc("发送失败 : " + e.getMessage());
                    Long timing = shortMessage.getTiming();
                    if (timing != null) {
                        message.setTiming(new Date(timing));
                    }
                    message.setSubmitTime(new Date());
                    messages.add(message);
                }
            }
            list.addAll(messages);
        }
        // Successful and failed records are written together in one saveAll at the end.
        messageDao.saveAll(list);
        return list;
    }

    @Override
    public List<Message> customMessage(JSONObject jsonObject, String customId, Long timing, String tag) {
        // Unlike sendMessage, SmsUtil builds the records itself here, and this method only
        // persists them.
        List<Message> messages = SmsUtil.customMessage(jsonObject, customId, timing, tag);
        messageDao.saveAll(messages);
        return messages;
    }

    @Override
    public Message buildMessage(ShortMessage shortMessage, SmsResponse sr) {
        Message message = new Message();
        message.setSmsId(sr.getSmsId());
        message.setPhone(sr.getMobile());
        message.setCustomId(sr.getCustomSmsId());
        message.setContent(shortMessage.realContent());
        message.setState(MessageStatus.SENDING.name());
        message.setSubmitTime(new Date());
        message.setExtendCode(shortMessage.getExtendCode());
        if (shortMessage.validTiming()) {
            Long timing = shortMessage.getTiming();
            // 定时时间超过当前10秒以上视为等待发送
            long diff = 10000;
            // Example: a timing 15000 ms ahead gives a difference of 15000, which is over 10000,
            // so the state becomes WAITING. A timing 5000 ms ahead stays SENDING but still keeps
            // its timing.
            if (timing - System.currentTimeMillis() > diff) {
                message.setState(MessageStatus.WAITING.name());
            }
            message.setTiming(new Date(timing));
        }
        return message;
    }

    @Override
    public void doForReports() {
        // SENDING and WAITING messages are matched; a WAITING message gets its report once the
        // gateway sends it at its timing. When none are pending, the gateway is not asked at all.
        List<Message> messages = new ArrayList<>(messageDao.findAllByState(MessageStatus.SENDING.name()));
        messages.addAll(messageDao.findAllByState(MessageStatus.WAITING.name()));
        if (messages.isEmpty()) {
            return;
        }
        // A single report call covers all pending messages, and each message is then looked up in
        // that array.
        ResponseData<ReportResponse[]> responseData = SmsUtil.report();
        ReportResponse[] reports = responseData.getData();
        int count = 0;
        if (reports != null && reports.length > 0) {
            for (Message m : messages) {
                String smsId = m.getSmsId();
                // This is a linear scan per message; if several reports share an smsId, the first
                // one wins. Messages without a report keep their state for the next poll.
                ReportResponse report = Arrays.stream(reports).filter(r -> r.getSmsId().equals(smsId))
                        .findFirst().orElse(null);
                if (report == null) {
                    continue;
                }
                String state = report.getState();
                // Only DELIVRD is translated. Any other gateway state is stored as is, so a state
                // may hold a string that is not a MessageStatus name.
                if ("DELIVRD".equals(state)) {
                    state = MessageStatus.DELIVERED.name();
                }
                m.setState(state);
                m.setReceiveTime(SmsUtil.parse(report.getReceiveTime()));
                m.setDesc(report.getDesc());
                messageDao.save(m);
                count++;
            }
        }
        StaticLog.info("待处理短信请求 : " + messages.size() + " 条");
        StaticLog.info("获取到短信报告 : " + count + " 条");
    }

    @Override
    public void doForReplies() {
        // Every fetched reply is stored as a new row with a random id, and the reply is not linked
        // to a message here. Linking happens at query time by phone and time.
        ResponseData<MoResponse[]> responseData = SmsUtil.mo();
        MoResponse[] mos = responseData.getData();
        if (mos != null && mos.length > 0) {
            List<Reply> replies = Arrays.stream(mos).map(this::toReply).collect(Collectors.toList());
            replyDao.saveAll(replies);
            StaticLog.info("收到 " + mos.length + "条短信回复");
        }
    }

    @Override
    public void checkBalance() {
        ResponseData<BalanceResponse> balance = SmsUtil.balance();
        BalanceResponse data = balance.getData();
        if (data != null) {
            StaticLog.warn("当前短信账号剩余额度为 : [" + data.getBalance() + "]  (数据可能略有延迟)");
        }
    }

    /**
     * Example: a message submitted 5 minutes ago is not marked, but a retrieval is still
     * requested. One submitted 12 minutes ago becomes UNKNOWN first.
     */
    @Override
    public void retrieveReports() {
        long now = System.currentTimeMillis();
        // Looks only at the oldest SENDING message submitted more than two minutes ago.
        Date date = new Date(now - (60 * 2) * 1000);
        Message message = messageDao.findFirstByStateAndSubmitTimeLessThanOrderBySubmitTime(MessageStatus.SENDING.name(), date);
        if (message != null) {
            if (now - message.getSubmitTime().getTime() > 10 * 60 * 1000) {
                message.setState(MessageStatus.UNKNOWN.name());
                message.setDesc("未获取到报告");
                messageDao.save(message);
            }
            // The gateway is asked to regenerate reports from ten minutes ago onward, whether or
            // not the message was just marked UNKNOWN.
            StaticLog.warn("有短信10分钟未抓取到报告, 开始重新生成报告 -->>"
                    + SmsUtil.retrieveReport(now - 10 * 60 * 1000));
        }
    }

    private Reply toReply(MoResponse moResponse) {
        Reply reply = new Reply();
        reply.setId(IdUtil.fastSimpleUUID());
        reply.setPhone(moResponse.getMobile());
        reply.setContent(moResponse.getContent());
        reply.setTime(SmsUtil.parse(moResponse.getMoTime()));
        String extendedCode = moResponse.getExtendedCode();
        // An empty extended code leaves the field null instead of storing an empty string.
        if (StrUtil.isNotEmpty(extendedCode)) {
            reply.setExtendCode(extendedCode);
        }
        return reply;
    }

    @Override
    public Page<Reply> getReplies(String smsId, String phones, Long from, Long to, int page, int size) {
        // An smsId takes precedence, and phones, from, to, page and size are then ignored. An
        // unknown id makes Assert fail.
        if (StrUtil.isNotEmpty(smsId)) {
            Message message = messageDao.findById(smsId).orElse(null);
            Assert.notNull(message, "未查询到指定短信");
            return getReplies(message);
        }
        Condition condition = buildCondition(phones, from, to);
        // page is 1-based, so page 1 maps to index 0; a page below 1 makes PageRequest.of reject
        // the negative index.
        return replyDao.findAllByPhoneInAndTimeBetween(condition.phones, condition.from, condition.to, PageRequest.of(page - 1, size));
    }

    private Page<Reply> getReplies(Message message) {
        // Only a delivered message has a receiveTime, which serves as the start of its reply
        // window.
        if (!MessageStatus.DELIVERED.toString().equals(message.getState())) {
            return Page.empty();
        }
        // 回复时间范围为本条短信送达到同号码下一条短信送达之间
        Message nextMessage = messageDao.findFirstByStateAndPhoneAndReceiveTimeGreaterThanOrderByReceiveTime(MessageStatus.DELIVERED.toString(), message.getPhone(), message.getReceiveTime());
        long to;
        // Example: deliveries to the same phone at 10:00 and 10:30 give the first message the
        // window 10:00 to 10:30. The latest delivery's window runs until now.
        if (nextMessage != null) {
            to = nextMessage.getReceiveTime().getTime();
        } else {
            to = System.currentTimeMillis();
        }
        Condition condition = buildCondition(message.getPhone(), message.getReceiveTime().getTime(), to);
        // All replies in the window come back as one page of up to 10000 entries.
        return replyDao.findAllByPhoneInAndTimeBetween(condition.phones, condition.from, condition.to, Pageable.ofSize(10000));
    }

    /**
     * Null bounds default to the last ten minutes, so a query with neither from nor to covers [now
     * − 600000 ms, now].
     */
    private Condition buildCondition(String phones, Long from, Long to) {
        long now = System.currentTimeMillis();
        Date dateFrom = new Date(now - 10 * 60 * 1000);
        Date dateTo = new Date(now);
        if (from != null) {
            dateFrom = new Date(from);
        }
        if (to != null) {
            dateTo = new Date(to);
        }
        List<String> phoneList = new ArrayList<>();
        // Phones are split on commas without trimming. A null or empty string gives an empty list.
        if (StrUtil.isNotEmpty(phones)) {
            Collections.addAll(phoneList, phones.split(","));
        }
        return new Condition(phoneList, dateFrom, dateTo);
    }

    /**
     * smsIds take precedence over all other filters. Otherwise, state is applied only when it is
     * non-empty.
     */
    @Override
    public Page<Message> getReports(String smsIds, String phones, Long from, Long to, String state, int page, int size) {
        Page<Message> messages;
        if (StrUtil.isNotEmpty(smsIds)) {
            List<String> ids = Arrays.stream(smsIds.split(",")).collect(Collectors.toList());
            messages = messageDao.findAllBySmsIdIn(ids, PageRequest.of(page - 1, size));
        } else {
            Condition condition = buildCondition(phones, from, to);
            if (StrUtil.isNotEmpty(state)) {
                messages = messageDao.findAllByStateAndPhoneInAndSubmitTimeBetween(state, condition.phones,
                        condition.from, condition.to, PageRequest.of(page - 1, size));
            } else {
                messages = messageDao.findAllByPhoneInAndSubmitTimeBetween(condition.phones, condition.from, condition.to,
                        PageRequest.of(page - 1, size));
            }
        }
        // Replies are looked up once per message on the page, and messages that are not delivered
        // get an empty list.
        messages.forEach(message -> message.setReplies(getReplies(message).getContent()));
        return messages;
    }

    @Override
    public Long getBalance() {
        ResponseData<BalanceResponse> responseData = SmsUtil.balance();
        BalanceResponse data = responseData.getData();
        // A missing balance fails with the gateway's response code in the message, instead of
        // returning null.
        Assert.notNull(data, "获取余额失败 : " + responseData.getCode());
        return data.getBalance();
    }

    /**
     * Carries the phone list and date bounds from buildCondition to the repository queries.
     */
    static class Condition {
        List<String> phones;
        Date from;
        Date to;

        public Condition(List<String> phones, Date from, Date to) {
            this.phones = phones;
            this.from = from;
            this.to = to;
        }
    }
}
