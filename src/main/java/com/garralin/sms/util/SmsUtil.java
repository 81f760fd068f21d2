/*
 * Wraps the HTTP API of an SMS gateway as static calls for sending messages, personalised batches,
 * status reports, incoming replies, balance and templates. Most calls build a Params set with
 * appId, a 14-digit timestamp and an MD5 sign made from that same timestamp, send it as a query
 * string through post or get, and check both the HTTP status and the response's success flag.
 * Template calls instead send gzipped, AES-encrypted JSON through securePost. customMessage and
 * buildMessages turn a batch reply into one Message per phone number.
 */
package com.garralin.sms.util;

import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.base.response.BaseResponse;
import com.garralin.base.response.ObjectResponse;
import com.garralin.sms.config.MessageStatus;
import com.garralin.sms.dto.Params;
import com.garralin.sms.dto.ShortMessage;
import com.garralin.sms.dto.smsResponse.BalanceResponse;
import com.garralin.sms.dto.smsResponse.MoResponse;
import com.garralin.sms.dto.smsResponse.ReportResponse;
import com.garralin.sms.dto.smsResponse.ResponseData;
import com.garralin.sms.dto.smsResponse.SmsResponse;
import com.garralin.sms.entity.Message;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * 短信接口 调用工具类
 */
public class SmsUtil {

    // 基础地址
    private static final String HOST = System.getProperty("sms.host", "http://www.btom.cn:8080");
    // 短信发送地址
    private static final String URL = HOST + "/simpleinter/sendSMS";
    // 短信状态报告
    private static final String REPORT_URL = HOST + "/simpleinter/getReport";
    // 上行短信查询
    private static final String MO_URL = HOST + "/simpleinter/getMo";
    // 个性化短信批量发送
    private static final String CUSTOM_SMS_URL = HOST + "/simpleinter/sendPersonalitySMS";
    // 申请短信状态报告
    private static final String RETRIEVE_REPORT_URL = HOST + "/report/retrieveReport";
    // 查询余额
    private static final String BALANCE_URL = HOST + "/simpleinter/getBalance";
    // 模板短信接口创建、查询
    private static final String TEMPLATE_CREATE_URL = HOST + "/inter/createTemplateSMS";
    /**
     * Every URL is resolved once, when the class loads, from the sms.host system property, so
     * changing the property later has no effect.
     */
    private static final String TEMPLATE_QUERY_URL = HOST + "/inter/queryTemplateSMS";
    private static final boolean fixNum = false;
    // 账号 固定参数
    private static final String APP_ID = "YOUR_APP_ID";
    /**
     * Used both as part of the MD5 sign input and, as its default-charset bytes, as the AES key,
     * so its byte length must be a valid AES key size (16, 24 or 32).
     */
    private static final String SECRET = "YOUR_SECRET_KEY_";

    /**
     * Manual check that prints the remaining balance; check throws before this prints if the
     * gateway reports failure.
     */
    public static void main(String[] args) {
        // 余额查询
        ResponseData<BalanceResponse> balance = balance();
        BalanceResponse data = balance.getData();
        if (data != null) {
            System.out.println("当前短信账号剩余额度为 : [" + data.getBalance() + "]  (数据可能略有延迟)");
        }
    }

    /**
     * 发送短信
     *
     * @param shortMessage 短信消息
     */
    public static ResponseData<SmsResponse[]> doSendMessage(ShortMessage shortMessage) {
        // The timestamp is taken once and reused for both the timestamp and sign parameters,
        // because the sign hashes that exact string.
        var now = timestamp();
        Params params = new Params()
                .param("appId", APP_ID)
                .param("timestamp", now)
                .param("sign", sign(now))
                .param("mobiles", shortMessage.getPhones())
                .param("content", buildContent(shortMessage.realContent()))
                .param("timerTime", buildTiming(shortMessage.getTiming()))
                .param("customSmsId", shortMessage.getCustomId());
        // A fresh 6-digit extended code is sent with the request and also written back onto
        // shortMessage, so the caller keeps the value that was used.
        var extendCode = extendCode();
        params.param("extendedCode", extendCode);
        shortMessage.setExtendCode(extendCode);
        return check(post(URL + "?" + params.build(), new TypeReference<ResponseData<SmsResponse[]>>() {
        }));
    }

    /**
     * Throws with the response code as the message whenever success() is false, so callers only
     * ever receive successful responses.
     */
    private static <T> ResponseData<T> check(ResponseData<T> responseData) {
        if (!responseData.success()) {
            throw new RuntimeException(responseData.getCode());
        }
        return responseData;
    }

    private static String extendCode() {
        return RandomUtil.randomNumbers(6);
    }

    public static String retrieveReport(Long start) {
        var now = timestamp();
        // The window is fixed at 10 minutes: start 0 gives endTime 600000. A null start throws
        // NullPointerException on unboxing.
        long endTime = start + 1000 * 60 * 10;
        Params params = new Params()
                .param("appId", APP_ID)
                .param("timestamp", now)
                .param("startTime", timestamp(new Date(start)))
                .param("endTime", timestamp(new Date(endTime)))
                .param("sign", sign(now));
        // Unlike the other calls, the raw body is returned without status or success checks.
        return HttpUtil.createPost(RETRIEVE_REPORT_URL + "?" + params.build())
                .execute()
                .body();
    }

    /**
     * 短信状态报告
     */
    public static ResponseData<ReportResponse[]> report() {
        var now = timestamp();
        Params params = new Params()
                .param("appId", APP_ID)
                .param("timestamp", now)
                .param("sign", sign(now));
        return check(get(REPORT_URL + "?" + params.build(), new TypeReference<ResponseData<ReportResponse[]>>() {
        }));
    }

    /**
     * 余额查询
     */
    public static ResponseData<BalanceResponse> balance() {
        var now = timestamp();
        Params params = new Params()
                .param("appId", APP_ID)
                .param("timestamp", now)
                .param("sign", sign(now));
        return check(get(BALANCE_URL + "?" + params.build(), new TypeReference<ResponseData<BalanceResponse>>() {
        }));
    }

    /**
     * 上行短信查询
     */
    public static ResponseData<MoResponse[]> mo() {
        var now = timestamp();
        Params params = new Params()
                .param("appId", APP_ID)
                .param("timestamp", now)
                .param("sign", sign(now));
        return check(get(MO_URL + "?" + params.build(), new TypeReference<ResponseData<MoResponse[]>>() {
        }));
    }

    /**
     * 创建模板
     *
     * @param content 模板内容
     */
    public static String createTemplate(String content) {
        // Template calls carry requestTime in epoch milliseconds and a validity period of 60, not
        // the appId, timestamp and sign parameters.
        Params params = new Params()
                .param("templateContent", content)
                .param("requestTime", String.valueOf(now()))
                .param("requestValidPeriod", "60");
        return securePost(TEMPLATE_CREATE_URL, params);
    }

    /**
     * 查询模板
     *
     * @param templateId 模板id
     */
    public static String queryTemplate(String templateId) {
        Params params = new Params()
                .param("templateId", templateId)
                .param("requestTime", String.valueOf(now()))
                .param("requestValidPeriod", "60");
        return securePost(TEMPLATE_QUERY_URL, params);
    }

    // 使用AES和GZIP的请求
    private static String securePost(String url, Params params) {
        // The JSON is printed to standard output before it is encrypted.
        var json = params.json();
        System.out.println(json);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        AES aes = SecureUtil.aes(SECRET.getBytes());
        HttpResponse httpResponse = HttpUtil.createPost(url)
                .timeout(5000)
                .charset("UTF-8")
                .header("appId", APP_ID)
                .header("encode", "UTF-8")
                .header("gzip", "on")
                .body(aes.encrypt(ZipUtil.gzip(bytes)))
                .execute();
        // Must run before decryption, so an error body is reported as text rather than fed to the
        // AES decrypt.
        checkSecureResponse(httpResponse);
        return new String(ZipUtil.unGzip(aes.decrypt(httpResponse.bodyBytes())), StandardCharsets.UTF_8);
    }

    private static void checkSecureResponse(HttpResponse response) {
        if (!response.isOk()) {
            throw new RuntimeException("请求短信服务失败 : " + response.getStatus() + " 错误信息为 : " + response.body());
        }
        // Success is signalled by a result header equal to SUCCESS. A missing header also fails,
        // with a null message.
        var result = response.header("result");
        if (!"SUCCESS".equals(result)) {
            throw new RuntimeException(result);
        }
    }

    private static <T> T post(String url, TypeReference<T> typeReference) {
        HttpResponse httpResponse = HttpUtil.createPost(url)
                .execute();
        if (!httpResponse.isOk()) {
            throw new RuntimeException("请求短信服务失败 : " + httpResponse.getStatus() + " 错误信息为 : " + httpResponse.body());
        }
        // Any non-2xx status throws with the body included. The JSON is mapped into the generic
        // type with conversion errors ignored.
        return JSONUtil.toBean(httpResponse.body(), typeReference, true);
    }

    private static <T> T get(String url, TypeReference<T> typeReference) {
        HttpResponse httpResponse = HttpUtil.createGet(url)
                .execute();
        if (!httpResponse.isOk()) {
            throw new RuntimeException("请求短信服务失败 : " + httpResponse.getStatus() + " 错误信息为 : " + httpResponse.body());
        }
        return JSONUtil.toBean(httpResponse.body(), typeReference, true);
    }

    /**
     * 构建短信发送时间
     *
     * @param timing 毫秒为单位的时间戳
     */
    private static String buildTiming(Long timing) {
        // A missing time, or one at or before the current millisecond, yields null, so only future
        // times are formatted as a scheduled send time.
        if (timing == null || timing <= now()) {
            return null;
        }
        return timestamp(new Date(timing));
    }

    private static String buildContent(String realContent) {
        try {
            // Content is URL-encoded as UTF-8 here, before it is handed to Params. Any failure is
            // rethrown with only its message.
            return URLEncoder.encode(realContent, "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static String sign(String timestamp) {
        // Sign is the MD5 hex of appId, secret and timestamp concatenated in that order, so the
        // timestamp parameter must be the identical string.
        return SecureUtil.md5(APP_ID + SECRET + timestamp);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String timestamp() {
        return timestamp(new Date());
    }

    private static String timestamp(Date date) {
        // A new formatter is built per call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyyMMddHHmmss")
                .format(date);
    }

    public static Date parse(String dateString) {
        try {
            // This parses the dash-and-colon format, not the compact one produced by timestamp.
            // Unparseable input returns null instead of throwing.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Strings are printed as-is; any other object is printed as its JSON form.
     */
    private static void print(Object o) {
        if (o instanceof String) {
            System.out.println(o);
        } else {
            System.out.println(JSONUtil.toJsonStr(o));
        }
    }

    /**
     * Each key of jsonObject is a phone number and becomes a request parameter name. Its value,
     * prefixed with the bracketed tag, is that number's content. An empty or null tag falls back
     * to the default label.
     */
    public static List<Message> customMessage(JSONObject jsonObject, String customId, Long timing, String tag) {
        if (StrUtil.isEmpty(tag)) {
            tag = "示例机构";
        }
        var now = timestamp();
        Params params = new Params()
                .param("appId", APP_ID)
                .param("timestamp", now)
                .param("sign", sign(now))
                .param("timerTime", buildTiming(timing))
                .param("customSmsId", customId);
        // 扩展码
        String extendCode = extendCode();
        params.param("extendedCode", extendCode);
        for (String s : jsonObject.keySet()) {
            params.param(s, buildContent("【" + tag + "】" + jsonObject.getStr(s)));
        }
        // The whole batch shares one customId, one extended code and one optional send time.
        ResponseData<SmsResponse[]> responseInfo = check(post(CUSTOM_SMS_URL + "?" + params.build(), new TypeReference<ResponseData<SmsResponse[]>>() {
        }));
        var smsResponses = responseInfo.getData();
        // An empty or missing data array is treated as a failure even though check passed.
        if (smsResponses == null || smsResponses.length == 0) {
            throw new RuntimeException("未查询到发送状态");
        }
        return buildMessages(jsonObject, customId, smsResponses, extendCode, timing, tag);
    }

    /**
     * Builds one Message per key in jsonObject, in key order. The message text is rebuilt with the
     * same tag prefix that was sent.
     */
    private static List<Message> buildMessages(JSONObject jsonObject, String customId, SmsResponse[] srs, String extendCode, Long timing, String tag) {
        List<Message> messages = new ArrayList<>();
        for (String phone : jsonObject.keySet()) {
            var message = new Message();
            message.setPhone(phone);
            message.setCustomId(customId);
            // Replies are matched to phones by mobile number. For keys A and B with a reply only
            // for A, A gets its smsId and SENDING, and B gets a random UUID, ERROR and the
            // unknown-error description.
            SmsResponse smsResponse = Arrays.stream(srs).filter(sr -> phone.equals(sr.getMobile())).findFirst().orElse(null);
            if (smsResponse != null) {
                message.setSmsId(smsResponse.getSmsId());
                message.setState(MessageStatus.SENDING.name());
            } else {
                message.setSmsId(IdUtil.fastSimpleUUID());
                message.setState(MessageStatus.ERROR.name());
                message.setDesc("未知错误");
            }
            message.setContent("【" + tag + "】" + jsonObject.getStr(phone));
            message.setExtendCode(extendCode);
            message.setSubmitTime(new Date());
            // The requested time is stored even when it was past and buildTiming therefore sent no
            // time.
            if (timing != null) {
                message.setTiming(new Date(timing));
            }
            messages.add(message);
        }
        return messages;
    }

    /**
     * Always answers HTTP 200 with status ok, passing the gateway data through unchanged.
     */
    public static <T> ResponseEntity<BaseResponse> from(ResponseData<T> responseData) {
        ObjectResponse result = new ObjectResponse();
        result.setData(responseData.getData());
        result.setStatus("ok");
        return ResponseEntity.ok(result);
    }

}
