/*
 * Holds one page of a paged server result: the records list plus the current page, page count,
 * page size and total. Every field starts null except total, an int that starts at 0, and each one
 * is filled only through its setter.
 */
package com.zenvetix.android.update.http;

import java.util.List;

/****
 * [
 *  "records": [],
 *  "total": 0,
 *  "size": 0,
 *  "current": 0,
 *  "pages": 0
 * ]
 *
 * **/
public final class TerminalHttpPageResult<T> {
    private  Integer current;
    private  Integer pages;
    private List<T> records;
    private  Integer size;
    /**
     * Unlike the other counters, total is a primitive int, so getTotal never returns null.
     */
    private  int total;

    public TerminalHttpPageResult(){}

    public final Integer getCurrent(){
        return current;
    }

    public final Integer getPages(){
        return pages;
    }

    public final List<T> getRecords(){
        return records;
    }

    public final Integer getSize(){
        return size;
    }

    public final int getTotal(){
        return total;
    }
    public final void setCurrent(Integer param) {
        this.current = param;
    }

    public final void setPages(Integer param) {
        this.pages = param;
    }

    public final void setRecords(List<T> param) {
        this.records = param;
    }

    public final void setSize(Integer param) {
        this.size = param;
    }

    public final void setTotal(int param) {
        this.total = param;
    }
}
