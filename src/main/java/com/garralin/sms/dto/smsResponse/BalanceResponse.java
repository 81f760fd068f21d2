/*
 * Data part of a balance answer; balance is null when the answer has none.
 */
package com.garralin.sms.dto.smsResponse;

/**
 * 余额
 */
public class BalanceResponse {
    /**
     * 余额
     */
    private Long balance;

    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }
}
