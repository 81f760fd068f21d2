/*
 * Runs the utility's static calls against the gateway process: main must print the balance, and a
 * template that is created and then queried must come back with the same content.
 */
package com.garralin.sms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.sms.GatewayTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class SmsUtilTest extends GatewayTest {

    @Test
    void mainPrintsTheBalance(CapturedOutput output) {
        // The distinct value 321 shows the printed balance comes from the gateway; it is reset to
        // 1000 before the assertion, so a failure does not leave it low.
        stub("/stub/balance?balance=321");
        SmsUtil.main(new String[0]);
        stub("/stub/balance?balance=1000");
        assertTrue(output.getOut().contains("当前短信账号剩余额度为 : [321]"));
    }

    @Test
    void createdTemplateComesBackFromQuery() {
        // Quotes and ${code} in the content check that the text survives the compressed, encrypted
        // round trip unchanged.
        JSONObject created = JSONUtil.parseObj(SmsUtil.createTemplate("【示例单位】您的验证码为 \"${code}\""));
        JSONObject queried = JSONUtil.parseObj(SmsUtil.queryTemplate(created.getStr("templateId")));
        assertEquals("【示例单位】您的验证码为 \"${code}\"", queried.getStr("templateContent"));
        // An unknown id makes the gateway answer with an error result, which queryTemplate must
        // raise as a RuntimeException carrying that code.
        RuntimeException e = assertThrows(RuntimeException.class, () -> SmsUtil.queryTemplate("no-such-template"));
        assertEquals("ERROR_TEMPLATE_NOT_EXIST", e.getMessage());
    }
}
