package com.evretec.callback.card;

/**
 * 功能：射频寻卡回调
 */
public interface RfSearchCallback {
    /**
     * Besides the result code, RF search also hands over the card type and the card's data.
     */
    void onSearchResult(int resultCode,int cardType,byte[] data);
}
