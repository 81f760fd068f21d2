/*
 * Drives the HTTP endpoints through MockMvc against the shared database and the gateway process,
 * checking stored records, the gateway log and the JSON answers. Records and gateway state persist
 * across tests and classes, so each test uses its own phone prefix, such as 1331000000 or
 * 1332000000, and counts filter by it. Tests that change the gateway balance set it back to 1000
 * for the same reason.
 */
package com.garralin.sms.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONUtil;

import com.garralin.sms.GatewayTest;
import com.garralin.sms.dao.MessageDao;
import com.garralin.sms.service.SmsService;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SmsControllerTest extends GatewayTest {

    @Autowired
    private MessageDao messageDao;
    @Autowired
    private SmsService smsService;

    /**
     * 发送并返回短信id
     */
    private List<String> send(String phones) throws Exception {
        String body = mvc.perform(post("/sms").param("phones", phones).param("content", "你好").param("customId", "c_1"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // One id per phone, in the order of the answer's data array.
        return JSONUtil.parseObj(body).getJSONArray("data").stream()
                .map(m -> JSONUtil.parseObj(m).getStr("smsId")).toList();
    }

    @Test
    void sendStoresOneSendingRecordPerPhone() throws Exception {
        // & and + in the content would split the query or turn into a space if they were not
        // encoded on the way; the log checks below show they arrive unchanged.
        mvc.perform(post("/sms").param("phones", "13310000001,13310000002").param("content", "a&b+c 你好").param("customId", "c_1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].phone").value(contains("13310000001", "13310000002")))
                .andExpect(jsonPath("$.data[*].state").value(contains("SENDING", "SENDING")));
        // Stored content carries the signature prefix added before sending, and each phone has its
        // own SENDING record.
        assertEquals(2, messageDao.findAll().stream().filter(m -> m.getPhone().startsWith("1331000000"))
                .filter(m -> "SENDING".equals(m.getState()) && "【示例单位】a&b+c 你好".equals(m.getContent())).count());
        // The log accumulates over all tests, so contains is used rather than equality.
        String received = FileUtil.readUtf8String(GATEWAY_LOG);
        assertTrue(received.contains(" to 13310000001 : 【示例单位】a&b+c 你好\n"), received);
        assertTrue(received.contains(" to 13310000002 : 【示例单位】a&b+c 你好\n"), received);
    }

    @Test
    void batchStoresRefusedSendAsErrorRecords() throws Exception {
        // The gateway charges one unit per phone: with balance 1 the first message (one phone)
        // leaves 0, and the second (two phones) is refused.
        stub("/stub/balance?balance=1");
        try {
            // Expects the refused phones as ERROR records, with the gateway's code in desc, inside
            // a successful answer.
            mvc.perform(post("/sms/batch").param("messages", "[{\"phones\":\"13320000001\",\"content\":\"a\",\"customId\":\"b1\"},"
                            + "{\"phones\":\"13320000002,13320000003\",\"content\":\"b\",\"customId\":\"b2\"}]"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.data[*].state").value(contains("SENDING", "ERROR", "ERROR")))
                    .andExpect(jsonPath("$.data[1].desc").value("发送失败 : ERROR_BALANCE"));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests short of
            // balance.
            stub("/stub/balance?balance=1000");
        }
        // Three records: one sent and two refused.
        assertEquals(3, messageDao.findAll().stream().filter(m -> m.getPhone().startsWith("1332000000")).count());
    }

    @Test
    void customSendsEachPhoneItsOwnContent() throws Exception {
        // customMessage maps each phone to its own text; the gateway takes these as query
        // parameters named by the phone.
        mvc.perform(post("/sms/custom").param("customMessage", "{\"13330000001\":\"甲&1\",\"13330000002\":\"乙+2\"}").param("customId", "c_3"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[*].state").value(contains("SENDING", "SENDING")));
        String received = FileUtil.readUtf8String(GATEWAY_LOG);
        assertTrue(received.contains(" to 13330000001 : 【示例机构】甲&1\n") && received.contains(" to 13330000002 : 【示例机构】乙+2\n"), received);
        // Both messages are found through the reports endpoint, in any order.
        mvc.perform(get("/sms/reports").param("phones", "13330000001,13330000002"))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].content").value(containsInAnyOrder("【示例机构】甲&1", "【示例机构】乙+2")));
    }

    @Test
    void reportsBySmsIdsAndByPhonesAndState() throws Exception {
        List<String> ids = send("13340000001,13340000002");
        mvc.perform(get("/sms/reports").param("smsIds", String.join(",", ids)))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].smsId").value(containsInAnyOrder(ids.toArray())));
        // Filtering by one phone and SENDING narrows the two ids to the second.
        mvc.perform(get("/sms/reports").param("phones", "13340000002").param("state", "SENDING"))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.data[0].smsId").value(ids.get(1)));
        // No report fetch has run since these were sent, because the schedule fires only at
        // startup here, so nothing is DELIVERED yet.
        mvc.perform(get("/sms/reports").param("phones", "13340000002").param("state", "DELIVERED"))
                .andExpect(jsonPath("$.total").value(0));
    }

    @Test
    void eachDeliveredMessageGetsTheRepliesUntilTheNextDelivery() throws Exception {
        String first = send("13390000001").get(0);
        // Marks the first message DELIVERED with the gateway's receive time.
        smsService.doForReports();
        // Gateway times have whole-second precision; waiting over a second keeps the delivery, the
        // reply and the later deliveries in distinct seconds.
        Thread.sleep(1100);
        // The reply arrives after the first delivery and before the next messages are sent.
        stub("/stub/reply?mobile=13390000001&content=first");
        smsService.doForReplies();
        Thread.sleep(1100);
        String second = send("13390000001").get(0);
        String third = send("13390000001").get(0);
        // Both later messages are delivered only now, after the reply.
        smsService.doForReports();
        // Expects the reply to be attached only to the first message, the one delivered before it,
        // and to none of the later ones.
        mvc.perform(get("/sms/reports").param("smsIds", first + "," + second + "," + third))
                .andExpect(jsonPath("$.data[*].state").value(contains("DELIVERED", "DELIVERED", "DELIVERED")))
                .andExpect(jsonPath("$.data[?(@.smsId == '" + first + "')].replies[*].content").value(contains("first")))
                .andExpect(jsonPath("$.data[*].replies[*].content").value(contains("first")));
        // The replies endpoint by smsId agrees: one reply for the first message and none for the
        // second.
        mvc.perform(get("/sms/replies").param("smsId", first)).andExpect(jsonPath("$.total").value(1));
        mvc.perform(get("/sms/replies").param("smsId", second)).andExpect(jsonPath("$.total").value(0));
    }

    @Test
    void unknownSmsIdIsReported() {
        // The lookup failure is not turned into an HTTP answer by the WebApplicationException
        // handler, so MockMvc rethrows it wrapped, and the message sits on the cause.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(get("/sms/replies").param("smsId", "unknown")));
        assertEquals("未查询到指定短信", e.getCause().getMessage());
    }

    @Test
    void badInputAnswers400AndSendsNothing() throws Exception {
        // Empty phones give 400 with the error handler's body.
        mvc.perform(post("/sms").param("phones", "").param("content", "a").param("customId", "c_1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.status").value("error"))
                .andExpect(jsonPath("$.message").value("phones can not be empty"));
        // The first batch entry is valid and the second has a hyphen in customId.
        mvc.perform(post("/sms/batch").param("messages", "[{\"phones\":\"13391000001\",\"content\":\"a\",\"customId\":\"b1\"},"
                        + "{\"phones\":\"13391000002\",\"content\":\"b\",\"customId\":\"bad-id\"}]"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("customId格式有误, 支持英文数字下划线"));
        // Neither the gateway nor the database sees the valid first entry, so every entry is
        // validated before any send.
        assertFalse(FileUtil.readUtf8String(GATEWAY_LOG).contains("13391000001"));
        assertTrue(messageDao.findAll().stream().noneMatch(m -> m.getPhone().startsWith("1339100000")));
    }

    @Test
    void replyIsStoredOnceAndFoundByPhone() throws Exception {
        // The gateway's extendedCode must come back stored as extendCode.
        stub("/stub/reply?mobile=13350000001&content=好&extendedCode=123456");
        // The gateway empties its reply list on each fetch, so the second call gets nothing new
        // and the phone keeps exactly one reply.
        smsService.doForReplies();
        smsService.doForReplies();
        mvc.perform(get("/sms/replies").param("phones", "13350000001"))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.data[0].content").value("好"))
                .andExpect(jsonPath("$.data[0].extendCode").value("123456"));
    }

    @Test
    void balanceIsTheGatewaysAfterSends() throws Exception {
        stub("/stub/balance?balance=50");
        send("13360000001,13360000002");
        // Two phones at one unit each: 50 − 2 = 48, read back from the gateway.
        mvc.perform(get("/sms/balance")).andExpect(jsonPath("$.data").value(48));
        stub("/stub/balance?balance=1000");
    }

    @Test
    void apiDescriptionListsTheSmsOperations() throws Exception {
        // The generated OpenAPI description must list the batch operation under the tag 短信 and
        // give the reports operation its summary.
        mvc.perform(get("/v3/api-docs"))
                .andExpect(jsonPath("$.paths['/sms/batch'].post.tags").value(contains("短信")))
                .andExpect(jsonPath("$.paths['/sms/reports'].get.summary").value("获取短信报告"));
    }
}
