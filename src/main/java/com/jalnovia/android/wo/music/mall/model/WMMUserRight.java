/*
 * Holds a user's right on one product: the product id and the quantity paid for.
 */
package com.jalnovia.android.wo.music.mall.model;

/**
 * 用户在某产品上的权益：产品及已支付的数量
 */
public class WMMUserRight {

    private String productId;

    private int quantity;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
