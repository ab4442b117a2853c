/*
 * Holds a product's id, the ids of its upgrade products, and the linked upgrade product objects.
 * The ids are the input and the list is filled from them.
 */
package com.jalnovia.android.wo.music.mall.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品，upgradeProducts由ProductCatalog.cacheProducts按upgradeProductIds填入
 */
public class WMMProduct {

    private String productId;

    /**
     * May be null when a product has no upgrade ids.
     */
    private List<String> upgradeProductIds;

    /**
     * The list starts empty and non-null and has no setter, so callers fill it through the getter.
     * A product without upgrades keeps an empty list.
     */
    private List<WMMProduct> upgradeProducts = new ArrayList<WMMProduct>();

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public List<String> getUpgradeProductIds() {
        return upgradeProductIds;
    }

    public void setUpgradeProductIds(List<String> upgradeProductIds) {
        this.upgradeProductIds = upgradeProductIds;
    }

    public List<WMMProduct> getUpgradeProducts() {
        return upgradeProducts;
    }
}
