package com.garralin.sms.service;

import cn.hutool.json.JSONObject;

import com.garralin.sms.dto.ShortMessage;
import com.garralin.sms.dto.smsResponse.SmsResponse;
import com.garralin.sms.entity.Message;
import com.garralin.sms.entity.Reply;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * Page numbers for getReplies and getReports are 1-based, because the implementation subtracts one
 * before paging. from and to are epoch milliseconds, and when absent the window defaults to the
 * last ten minutes. The smsIds and phones arguments are comma-separated lists.
 */
public interface SmsService {

    /**
     * 发送短信
     *
     * @param shortMessage 短信对象
     * @return 短信记录
     */
    List<Message> sendMessage(ShortMessage shortMessage);

    /**
     * 批量发送短信, 发送失败的短信记录为错误状态
     *
     * @param shortMessages 内容为短信对象的列表
     * @return 短信记录
     */
    List<Message> sendMessages(List<ShortMessage> shortMessages);

    /**
     * @param content  内容
     * @param customId 自定义ID
     * @param timing   定时时间
     * @param tag      标签
     * @return 短信对象
     */
    List<Message> customMessage(JSONObject content, String customId, Long timing, String tag);

    /**
     * 构建短信
     *
     * @param shortMessage 短信
     * @param sr           短信响应
     * @return 短信
     */
    Message buildMessage(ShortMessage shortMessage, SmsResponse sr);

    /**
     * 处理短信报告
     */
    void doForReports();

    /**
     * 获取并保存回复
     */
    void doForReplies();

    /**
     * 检查余额
     */
    void checkBalance();

    /**
     * 主动抓取报告
     */
    void retrieveReports();

    /**
     * 分页获取短信回复
     *
     * @param smsId  短信ID
     * @param phones 手机号
     * @param from   开始时间戳
     * @param to     终止时间戳
     * @param page   页码
     * @param size   大小
     * @return 回复记录
     */
    Page<Reply> getReplies(String smsId, String phones, Long from, Long to, int page, int size);

    /**
     * 分页获取短信报告
     *
     * @param smsIds 短信ID
     * @param phones 手机号
     * @param from   开始时间戳
     * @param to     终止时间戳
     * @param state  状态
     * @param page   页码
     * @param size   大小
     * @return 短信记录
     */
    Page<Message> getReports(String smsIds, String phones, Long from, Long to, String state, int page, int size);

    /**
     * 获取短信余额
     *
     * @return 余额
     */
    Long getBalance();
}
