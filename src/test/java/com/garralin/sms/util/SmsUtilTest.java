package com.garralin.sms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.sms.GatewayTest;

import org.junit.jupiter.api.Test;

class SmsUtilTest extends GatewayTest {

    @Test
    void createdTemplateComesBackFromQuery() {
        JSONObject created = JSONUtil.parseObj(SmsUtil.createTemplate("【示例单位】您的验证码为 \"${code}\""));
        JSONObject queried = JSONUtil.parseObj(SmsUtil.queryTemplate(created.getStr("templateId")));
        assertEquals("【示例单位】您的验证码为 \"${code}\"", queried.getStr("templateContent"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> SmsUtil.queryTemplate("no-such-template"));
        assertEquals("ERROR_TEMPLATE_NOT_EXIST", e.getMessage());
    }
}
