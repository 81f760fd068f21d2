/*
 * Exposes the "sms" REST endpoints: sending single, batch and per-number custom messages, and
 * querying reports, replies and the account balance. Each send path validates its input here,
 * throwing BadRequestException (or IllegalStateException for custom phones) before anything
 * reaches SmsService. Valid requests are handed to SmsService unchanged, except that check may
 * fill in a default tag. The service result is wrapped in ObjectResponse, or in PageResponse for
 * the paged queries. The query endpoints do no validation and pass their raw parameters straight
 * to the service.
 */
package com.garralin.sms.controller;

import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.base.response.BaseResponse;
import com.garralin.base.response.ObjectResponse;
import com.garralin.base.response.PageResponse;
import com.garralin.sms.dto.ShortMessage;
import com.garralin.sms.service.SmsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.ws.rs.BadRequestException;

import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 短信
 */
@Api(tags = "短信")
@RestController
@RequestMapping("sms")
public class SmsController {

    /**
     * Sole collaborator; every endpoint delegates to it, so all sending and querying logic lives
     * behind this reference.
     */
    @Resource
    private SmsService smsService;

    /**
     * 发送单条短信
     *
     * @param message 短信
     *                {@link ShortMessage}
     */
    @ApiOperation("发送单条短信")
    @PostMapping
    private ResponseEntity<BaseResponse> sendMessage(ShortMessage message) {
        // Validation runs first and throws on bad input, so the service only ever receives a
        // message that passed check, possibly with its tag defaulted.
        check(message);
        return ObjectResponse.ok(smsService.sendMessage(message));
    }

    /**
     * 群发短信
     *
     * @param messages 短信列表
     *                 {@link ShortMessage}
     */
    @ApiOperation("批量发送短信")
    @ApiImplicitParams(@ApiImplicitParam(name = "messages", value = "短信json数组, 属性见发送单条短信", dataTypeClass = String.class))
    @PostMapping("batch")
    private ResponseEntity<BaseResponse> sendMessages(@RequestParam String messages) {
        // The request parameter is a JSON array string, and each element is mapped onto
        // ShortMessage by property name; malformed JSON fails inside the parse before any
        // validation.
        List<ShortMessage> shortMessages = JSONUtil.toList(JSONUtil.parseArray(messages), ShortMessage.class);
        // Every message is checked before any is sent, so one invalid element aborts the whole
        // batch and nothing is delivered.
        shortMessages.forEach(this::check);
        return ObjectResponse.ok(smsService.sendMessages(shortMessages));
    }

    /**
     * 自定义短信, 发送给不同的号码不同的内容
     *
     * @param customMessage JSON
     *                      key-value
     *                      key: 电话号码
     *                      value: 短信内容
     *                      {"13312341234": "aaa"}
     * @param customId      自定义标识, 支持英文数字下划线
     */
    @ApiOperation("自定义短信")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "customMessage", value = "自定义短信, 示例格式: {\"13312341234\":\"aaa\"}", dataTypeClass = String.class),
            @ApiImplicitParam(name = "customId", value = "自定义标识, 支持英文数字下划线", dataTypeClass = String.class),
            @ApiImplicitParam(name = "tag", value = "标签", dataTypeClass = String.class),
            @ApiImplicitParam(name = "timing", value = "定时发送时间, 毫秒数", dataTypeClass = Long.class)
    })
    @PostMapping("custom")
    private ResponseEntity<BaseResponse> customMessage(@RequestParam String customMessage, @RequestParam String customId, @RequestParam(required = false) Long timing,
                                                       @RequestParam(required = false) String tag) {
        // Keys are phone numbers and values are the text for that number, e.g.
        // {"13312341234":"aaa"} sends "aaa" to one phone.
        JSONObject jsonObject = JSONUtil.parseObj(customMessage);
        // Spring's Assert.state throws IllegalStateException, not BadRequestException, so a bad
        // phone key such as "123" surfaces differently from a bad customId.
        jsonObject.keySet().forEach(phone -> Assert.state(Validator.isMobile(phone), "invalid phone : " + phone));
        // Only letters, digits and underscore pass, e.g. "batch_01" is accepted while "batch-01"
        // is rejected.
        if (!Validator.isGeneral(customId)) {
            throw new BadRequestException("customId格式有误, 支持英文数字下划线");
        }
        // Unlike the single and batch paths, timing and tag are forwarded unchecked and may be
        // null here.
        return ObjectResponse.ok(smsService.customMessage(jsonObject, customId, timing, tag));
    }

    /**
     * 按入参获取短信回执
     * 短信id可以是多个, 电话号码可以是多个
     *
     * @param smsIds 短信id, 多个之间逗号分隔
     * @param phones 电话号码, 多个之间逗号分隔
     * @param state  短信状态
     * @param from   起始发送时间(默认10分钟前), 毫秒数
     * @param to     截至发送时间(默认当前时间), 毫秒数
     * @param page   页码
     * @param size   每页大小
     * @return spring data web page
     */
    @ApiOperation("获取短信报告")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "smsIds", value = "短信id, 多个之间逗号分隔", dataTypeClass = String.class),
            @ApiImplicitParam(name = "phones", value = "手机号, 多个之间逗号分隔", dataTypeClass = String.class),
            @ApiImplicitParam(name = "from", value = "发送起始时间, 毫秒数, 默认10分钟前", dataTypeClass = Long.class),
            @ApiImplicitParam(name = "to", value = "发送截至时间, 毫秒数, 默认当前时间", dataTypeClass = Long.class),
            @ApiImplicitParam(name = "state", value = "短信状态, 可选值WAITING, SENDING, DELIVERED, FAIL_SEND_FILTER, ERROR", dataTypeClass = String.class),
            @ApiImplicitParam(name = "page", value = "页码", dataTypeClass = Integer.class, defaultValue = "1"),
            @ApiImplicitParam(name = "size", value = "每页数量", dataTypeClass = Integer.class, defaultValue = "10")
    })
    @GetMapping("reports")
    private ResponseEntity<BaseResponse> getReports(@RequestParam(required = false) String smsIds, @RequestParam(required = false) String phones,
                                                    @RequestParam(required = false) Long from, @RequestParam(required = false) Long to, @RequestParam(required = false) String state,
                                                    @RequestParam(required = false, defaultValue = "1") int page, @RequestParam(required = false, defaultValue = "10") int size) {
        // The comma-separated smsIds and phones and the state name are passed through unparsed.
        // Only page and size get defaults here, 1 and 10.
        return PageResponse.ok(smsService.getReports(smsIds, phones, from, to, state, page, size));
    }

    /**
     * 按入参获取短信回复
     * 电话号码可以是多个
     *
     * @param smsId  短信id
     * @param phones 电话号码, 多个之间逗号分隔
     * @param from   回复起始时间(默认10分钟前), 毫秒数
     * @param to     回复截至时间(默认当前时间), 毫秒数
     * @param page   页码
     * @param size   每页大小
     * @return spring data web page
     */
    @ApiOperation("获取短信回复")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "smsId", value = "短信id", dataTypeClass = String.class),
            @ApiImplicitParam(name = "phones", value = "手机号, 多个之间逗号分隔", dataTypeClass = String.class),
            @ApiImplicitParam(name = "from", value = "回复起始时间, 毫秒数, 默认10分钟前", dataTypeClass = Long.class),
            @ApiImplicitParam(name = "to", value = "回复截至时间, 毫秒数, 默认当前时间", dataTypeClass = Long.class),
            @ApiImplicitParam(name = "page", value = "页码", dataTypeClass = Integer.class, defaultValue = "1"),
            @ApiImplicitParam(name = "size", value = "每页数量", dataTypeClass = Integer.class, defaultValue = "10")
    })
    @GetMapping("replies")
    private ResponseEntity<BaseResponse> getReplies(@RequestParam(required = false) String smsId, @RequestParam(required = false) String phones, @RequestParam(required = false) Long from,
                                                    @RequestParam(required = false) Long to, @RequestParam(required = false, defaultValue = "1") int page,
                                                    @RequestParam(required = false, defaultValue = "10") int size) {
        // Same pass-through as getReports, but with a single smsId and no state filter.
        return PageResponse.ok(smsService.getReplies(smsId, phones, from, to, page, size));
    }

    /**
     * 获取短信账号余额
     */
    @ApiOperation("获取短信账号余额")
    @GetMapping("balance")
    private ResponseEntity<BaseResponse> balance() {
        return ObjectResponse.ok(smsService.getBalance());
    }

    /**
     * 检查参数
     *
     * @param shortMessage 短信
     */
    private void check(ShortMessage shortMessage) {
        // Mutates its argument as well as validating it, so callers must run it before handing the
        // message to the service.
        String phones = shortMessage.getPhones();
        if (StrUtil.isEmpty(phones)) {
            throw new BadRequestException("phones can not be empty");
        }
        // Numbers are split on "," without trimming, so "13312341234, 13412341234" fails on the
        // leading space. "a,,b" fails on the empty element. String.split drops trailing empties,
        // so "13312341234," still passes.
        if (Arrays.stream(phones.split(",")).anyMatch(phone -> !Validator.isMobile(phone))) {
            throw new BadRequestException("invalid phones");
        }
        if (StrUtil.isEmpty(shortMessage.getContent())) {
            throw new BadRequestException("empty content");
        }
        // Emptiness is tested separately from the format check below, so a missing customId gets
        // its own error message.
        if (StrUtil.isEmpty(shortMessage.getCustomId())) {
            throw new BadRequestException("empty customId");
        }
        if (!Validator.isGeneral(shortMessage.getCustomId())) {
            throw new BadRequestException("customId格式有误, 支持英文数字下划线");
        }
        // The field already defaults to this tag, but a request that sends an empty tag overwrites
        // that default; this restores it.
        if (StrUtil.isEmpty(shortMessage.getTag())) {
            shortMessage.setTag("示例单位");
        }
    }
}
