package com.evretec.callback.card;

/**
 * 功能：射频寻卡回调
 */
public interface RfSearchCallback {
    /**
     * Besides the result code, RF search also hands over an int and a raw byte array.
     */
    void onSearchResult(int resultCode,int cardType,byte[] data);
}
