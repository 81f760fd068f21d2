/*
 * Base for the integration tests. It starts one gateway process per JVM from stubs/SmsGateway.java
 * on the port of sms.host, writes the process output to target/gateway.log, and gives subclasses
 * MockMvc and a helper for the gateway's control calls. Report and reply intervals are set to an
 * hour, so the scheduled jobs run at startup and tests call the service methods themselves.
 */
package com.garralin.sms;

import cn.hutool.http.HttpUtil;

import java.io.File;
import java.net.URI;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 测试基类: 服务连接 H2 内存库, 短信接口为 stubs/SmsGateway.java 启动的替身 (sms.host 由 surefire 传入).
 * 定时任务只在启动时执行, 测试自己调用
 */
@SpringBootTest(properties = {"report-interval=3600", "reply-interval=3600", "check-reports-interval=60"})
@AutoConfigureMockMvc
@AutoConfigureTestDatabase
public abstract class GatewayTest {

    // Must be a full URL with a port: only the port is passed to the process, while calls go to
    // the whole value.
    protected static final String HOST = System.getProperty("sms.host");
    /**
     * 替身的输出, 每条收到的短信一行
     */
    protected static final File GATEWAY_LOG = new File("target/gateway.log");
    // Static, so later test classes in the same JVM reuse the running process and its state, such
    // as sent messages and balance.
    private static Process gateway;

    @Autowired
    protected MockMvc mvc;

    @BeforeAll
    static void startGateway() throws Exception {
        if (gateway != null) {
            return;
        }
        // stderr goes to the same log, where the process prints one line per accepted message;
        // tests search it for " to PHONE : CONTENT\n".
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsGateway.java",
                String.valueOf(URI.create(HOST).getPort())).redirectErrorStream(true).redirectOutput(GATEWAY_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        // Setting the balance to 1000 doubles as a readiness probe. Until the process listens the
        // call throws, and after 101 tries 200 ms apart, about 20 s, the last error is rethrown.
        for (int i = 0; ; i++) {
            try {
                stub("/stub/balance?balance=1000");
                return;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * 调用替身的控制接口
     */
    protected static void stub(String pathAndQuery) {
        HttpUtil.createPost(HOST + pathAndQuery).execute();
    }
}
