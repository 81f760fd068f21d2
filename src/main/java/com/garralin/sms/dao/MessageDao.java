package com.garralin.sms.dao;

import com.garralin.sms.entity.Message;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 短信
 */
@Repository
public interface MessageDao extends JpaRepository<Message, String> {
    /**
     * 根据短信状态获取短信
     *
     * @param state 状态
     * @return 短信列表
     */
    List<Message> findAllByState(String state);

    /**
     * 根据短信状态获取所有电话发送时间范围内的短信回执
     *
     * @param state  状态
     * @param phones 电话号码列表
     * @param from   起始发送时间
     * @param to     截至发送时间
     * @param pr     pageable
     * @return page
     */
    Page<Message> findAllByStateAndPhoneInAndSubmitTimeBetween(String state, List<String> phones, Date from, Date to, Pageable pr);

    /**
     * 根据短信状态获取电话在接收时间之后的第一条短信回执
     *
     * @param state       状态
     * @param phone       电话号码
     * @param receiveTime 接收时间
     * @return message
     */
    Message findFirstByStateAndPhoneAndReceiveTimeGreaterThanOrderByReceiveTime(String state, String phone, Date receiveTime);

    /**
     * 获取该状态和时间之前的最早一条短信
     *
     * @param state 状态
     * @param time  时间
     * @return message
     */
    Message findFirstByStateAndSubmitTimeLessThanOrderBySubmitTime(String state, Date time);

    /**
     * 根据短信id获取所有的短信回执
     *
     * @param smsIds 短信id列表
     * @param pr     pageable
     * @return page
     */
    Page<Message> findAllBySmsIdIn(List<String> smsIds, Pageable pr);

    /**
     * 获取所有电话发送时间范围内的短信回执
     *
     * @param phones 电话号码列表
     * @param from   起始发送时间
     * @param to     截至发送时间
     * @param pr     pageable
     * @return page
     */
    Page<Message> findAllByPhoneInAndSubmitTimeBetween(List<String> phones, Date from, Date to, Pageable pr);
}
