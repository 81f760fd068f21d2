/*
 * Checks that the schedule works without the test calling the service. With reports fetched every
 * second, a sent message must show as DELIVERED within 30 s, and the one-time balance check must
 * have logged the balance. The context is discarded after the class, so its one-second job does
 * not keep running for other tests.
 */
package com.garralin.sms.config;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.garralin.sms.GatewayTest;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest(properties = "report-interval=1")
@ExtendWith(OutputCaptureExtension.class)
@DirtiesContext
class SmsScheduleTest extends GatewayTest {

    @Test
    void scheduleDeliversSentMessageByItselfAndLogsTheBalance(CapturedOutput output) throws Exception {
        mvc.perform(post("/sms").param("phones", "13380000001").param("content", "hello").param("customId", "t_1"));
        // Polls every 100 ms; the phone appears in the body only once the DELIVERED filter matches
        // its record.
        long deadline = System.currentTimeMillis() + 30000;
        while (!mvc.perform(get("/sms/reports").param("phones", "13380000001").param("state", "DELIVERED"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8).contains("13380000001")) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not delivered within 30 s");
            }
            Thread.sleep(100);
        }
        // Expects the line written by the startup run of checkBalance, captured from standard
        // output.
        assertTrue(output.getOut().contains("当前短信账号剩余额度为 : ["));
    }
}
