/*
 * Holds the fields of one order and turns them into a map of string parameters through toParams.
 * Callers fill the fields through the setters first and build the map afterwards. partnerUserId,
 * amount and paymentMethodTypeId have setters but no getters, so their values are read back only
 * through toParams. hasPartyId lets a caller check whether a user identifier has been set before
 * building the parameters.
 */
package com.jalnovia.android.api.model;

import com.jalnovia.android.util.MapUtils;
import com.jalnovia.android.util.StringUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 订单组装
 */
public class OrderRequest implements Serializable{

    /**
     * 产品标识
     */
    private String productId;

    /**
     * 商家标识
     */
    private String productStoreId;

    /**
     * 购买数量
     */
    private Integer quantity;

    /**
     * 应用合作伙伴编号, 由合作伙伴分配
     */
    private String partnerUserId;

    /**
     * 订单号
     */
    private String orderReference;

    /**
     * 手机号码
     */
    private String mdn;

    /**
     * 用户标识
     */
    private String partyId;

    /**
     * 支付金额
     */
    private Double amount;

    /**
     * 支付方式类型
     */
    private String paymentMethodTypeId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    /**
     * 设置应用合作伙伴编号, 由应用合作伙伴分配
     */
    public void setPartnerUserId(String partnerUserId) {
        // This field has no getter, so it is read only when toParams copies it into the map.
        this.partnerUserId = partnerUserId;
    }

    public String getOrderReference() {
        return orderReference;
    }

    /**
     * 设置订单号
     */
    public void setOrderReference(String orderReference) {
        this.orderReference = orderReference;
    }

    public String getMdn() {
        return mdn;
    }

    /**
     * 用户手机号码
     */
    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getPartyId() {
        return partyId;
    }

    /**
     * 用户编号
     */
    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getProductStoreId() {
        return productStoreId;
    }

    /**
     * 商家标识
     */
    public void setProductStoreId(String productStoreId) {
        this.productStoreId = productStoreId;
    }

    /**
     * This field has no getter; toParams turns it into text with Double.toString, so 9.5 is sent
     * as "9.5".
     */
    public void setAmount(Double amount) {
        this.amount = amount;
    }

    /**
     * 支付方式类型
     */
    public void setPaymentMethodTypeId(String paymentMethodTypeId) {
        this.paymentMethodTypeId = paymentMethodTypeId;
    }

    /**
     * quantity and amount must both be set, otherwise toString throws NullPointerException; other
     * fields may stay null.
     */
    public Map<String, String> toParams() {
        // Keys and values alternate in eight pairs. For example, quantity 2 and amount 9.5 give
        // the entries "quantity" to "2" and "amount" to "9.5", while the string fields are passed
        // as they are stored.
        return MapUtils.buildMap(
                "productId", productId,
                "quantity", quantity.toString(),
                "partnerUserId", partnerUserId,
                "mdn", mdn,
                "paymentMethodTypeId", paymentMethodTypeId,
                "amount", amount.toString(),
                "productStoreId", productStoreId,
                "partyId", partyId);
    }

    public boolean hasPartyId() {
        // Empty counts as absent, the same as null.
        return !StringUtils.isEmpty(partyId);
    }

}
