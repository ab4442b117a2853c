/*
 * Tracks the page number, page size and total for paged requests, and works out the page count
 * lazily. invalidate marks the count stale with -1, and getPageCount recomputes it from total and
 * size only while it is stale. A fresh instance starts at 0, not -1, so getPageCount returns 0
 * until invalidate or setSize has been called.
 */
package com.jalnovia.android.api.model;

import java.io.Serializable;

public class Pagination implements Serializable {

    /**
     * 默认 pageSize 大小
     */
    public static int DEFAULT_SIZE = 20;

    /**
     * 最大 pageSize 大小
     */
    public static int MAX_SIZE = 200;

    /**
     * 当前页
     */
    private int page = 1;

    /**
     * 每页数量
     */
    private int size = DEFAULT_SIZE;

    /**
     * 总条数
     */
    private int total;

    /**
     * 总页数
     */
    private int pageCount;

    public Pagination invalidate() {
        pageCount = -1;
        return this;
    }

    public int getPageCount() {
        if (pageCount < 0) {
            // Rounds up, so a partial last page counts: total 45 with size 20 gives 2.25, which
            // becomes 3; total 0 gives 0.
            this.pageCount = (int) Math.ceil((double) total / size);
        }
        return pageCount;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public Pagination setPage(int page) {
        this.page = page;
        return this;
    }

    public Pagination setSize(int size) {
        // Zero or negative sizes fall back to DEFAULT_SIZE, which keeps the division in
        // getPageCount off zero.
        this.size = size > 0 ? size : DEFAULT_SIZE;
        return invalidate();
    }

    @Override
    public String toString() {
        // Calls getPageCount, so printing may refresh the cached count.
        return String.format("size: %d, total: %d, page: %d/%d", size, total,
                page, getPageCount());
    }
}
