/*
 * Holds an order's ids, status, amount, payment info and owning member. It is Serializable so it
 * can travel inside Intents or Bundles. isPaid is the only logic: it compares the status id with
 * STATUS_PAID. The amount is a BigDecimal, so sums and comparisons stay exact.
 */
package com.jalnovia.android.wo.music.mall.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 订单
 */
public class WMMOrder implements Serializable {

    /** 已支付的订单状态 */
    public static final String STATUS_PAID = "ORDER_PAID";

    private String orderId;

    private String orderNo;

    private String statusId;

    private BigDecimal amount;

    /** 支付方式所需的支付信息 */
    private String paymentInfo;

    private String ownerMemberId;

    public boolean isPaid() {
        // The constant is on the left, so a null statusId simply gives false.
        return STATUS_PAID.equals(statusId);
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getPaymentInfo() {
        return paymentInfo;
    }

    public void setPaymentInfo(String paymentInfo) {
        this.paymentInfo = paymentInfo;
    }

    public String getOwnerMemberId() {
        return ownerMemberId;
    }

    public void setOwnerMemberId(String ownerMemberId) {
        this.ownerMemberId = ownerMemberId;
    }
}
