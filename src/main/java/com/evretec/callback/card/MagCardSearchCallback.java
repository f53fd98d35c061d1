/*
 * Reports the outcome of a magnetic card search as one result code.
 */
package com.evretec.callback.card;

/**
 * 功能：磁条卡寻卡回调
 */
public interface MagCardSearchCallback {
    void onSearchResult(int resultCode);
}
