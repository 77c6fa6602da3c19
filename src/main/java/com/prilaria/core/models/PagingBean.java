package com.prilaria.core.models;

/** Page number (from 1) and page size of a paged list. */
public class PagingBean {
    public int mPageIndex = 1;
    public int mPageSize = 10;

    public void addIndex() {
        mPageIndex++;
    }
}
