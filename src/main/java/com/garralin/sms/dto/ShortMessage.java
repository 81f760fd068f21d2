/*
 * Carries one send request, bound from request parameters or a JSON array element. Phones is a
 * comma-separated list of numbers, content the text, tag a label prefixed to the text, timing an
 * optional send time in epoch milliseconds, and customId a caller-chosen identifier. The smsId is
 * hidden from the API documentation. realContent builds the text actually sent, and validTiming
 * decides whether the timing is usable.
 */
package com.garralin.sms.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class ShortMessage {
    /**
     * 短信id
     */
    @ApiModelProperty(hidden = true)
    private String smsId;
    /**
     * 扩展码, 专号特有
     */
    @ApiModelProperty(name = "extendCode", value = "扩展码, 专号特有, 示例: 666666")
    private String extendCode;
    /**
     * 手机号, 多个之间逗号分隔
     */
    @ApiModelProperty(name = "phones", value = "手机号, 多个之间逗号分隔, 示例: 13312341234", required = true)
    private String phones;
    /**
     * 标签
     */
    @ApiModelProperty(name = "tag", value = "标签, 示例: 示例单位")
    private String tag = "示例单位";
    /**
     * 短信内容
     */
    @ApiModelProperty(name = "content", value = "短信内容", required = true)
    private String content;
    /**
     * 定时发送时间, 毫秒数
     */
    @ApiModelProperty(name = "timing", value = "定时发送时间, 毫秒数")
    private Long timing;
    /**
     * 自定义标识, 支持英文数字下划线
     */
    @ApiModelProperty(name = "customId", value = "自定义标识, 支持英文数字下划线", required = true)
    private String customId;

    public String getExtendCode() {
        return extendCode;
    }

    public void setExtendCode(String extendCode) {
        this.extendCode = extendCode;
    }

    public String getSmsId() {
        return smsId;
    }

    public void setSmsId(String smsId) {
        this.smsId = smsId;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getTiming() {
        return timing;
    }

    public void setTiming(Long timing) {
        this.timing = timing;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * Prefixes the tag in full-width brackets, e.g. tag "示例单位" and content "aaa" give "【示例单位】aaa";
     * a null tag is concatenated as the text "null".
     */
    public String realContent() {
        return "【" + tag + "】" + content;
    }

    /**
     * True only when a timing is present and strictly later than the current clock, e.g. now minus
     * 1000 ms yields false.
     */
    public boolean validTiming() {
        return timing != null && timing > System.currentTimeMillis();
    }
}
