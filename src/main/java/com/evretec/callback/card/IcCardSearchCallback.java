/*
 * Reports the outcome of an IC card search as one result code.
 */
package com.evretec.callback.card;

/**
 * 功能：IC卡寻卡
 */
public interface IcCardSearchCallback {

    void onSearchResult(int resultCode);
}
