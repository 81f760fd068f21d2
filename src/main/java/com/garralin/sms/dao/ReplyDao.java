package com.garralin.sms.dao;

import com.garralin.sms.entity.Reply;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 短信回复
 */
@Repository
public interface ReplyDao extends JpaRepository<Reply, String> {

    /**
     * 根据电话号码和时间获取回复
     *
     * @param phones 电话号码
     * @param from   起始时间
     * @param to     截至时间
     * @param pr     pageable
     * @return page
     */
    Page<Reply> findAllByPhoneInAndTimeBetween(List<String> phones, Date from, Date to, Pageable pr);
}
