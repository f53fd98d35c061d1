/*
 * Exposes a lazily created singleton that forwards magnetic card operations to
 * MagCardCommand.getInstance(). These operations are searching with a byte-sized item and timeout,
 * enabling and disabling the reader, reporting the swipe status and reading card data. Each method
 * turns any failure into an SDKException, keeping only the error code when the cause already was
 * one. The Context from the first getInstance call is the one kept.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.magcard.CardInfo;
import com.evretec.command.magcard.MagCardCommand;
import com.evretec.exception.SDKException;

public class MagCardController {
    /**
     * Volatile so the double-checked locking in both getInstance overloads publishes a fully built
     * instance.
     */
    private static volatile MagCardController magCardController = null;
    public Context context;

    public static MagCardController getInstance(){
        if(magCardController == null){
            synchronized (MagCardController.class){
                if (magCardController == null){
                    magCardController = new MagCardController();
                }
            }
        }
        return magCardController;
    }
    private MagCardController(){ }

    /**
     * Returns the existing instance if either overload already ran, and ignores the given context.
     */
    public static MagCardController getInstance(Context context){
        if(magCardController == null){
            synchronized (MagCardController.class){
                if (magCardController == null){
                    magCardController = new MagCardController(context);
                }
            }
        }
        return magCardController;
    }

    private MagCardController(Context context) {
        this.context = context;
    }

    public int search(int timeout)throws SDKException {
        try{
            // Searches with item 1. An SDKException from the two-argument overload is rebuilt from
            // its code a second time here, and the code stays the same.
            return search(1,timeout);
        } catch (Exception e){
            if (e instanceof SDKException){
                throw new SDKException(((SDKException) e).getErrCode());
            }
            throw new SDKException(e.getMessage());
        }

    }

    public int search(int item,int timeout)throws SDKException {
        try{
            // Both arguments are narrowed to a byte, so values above 127 wrap: a timeout of 300 is
            // sent as 44.
            return MagCardCommand.getInstance().queryParam((byte)item,(byte)timeout);
        }
        catch (Exception e){
            if (e instanceof SDKException){
                throw new SDKException(((SDKException) e).getErrCode());
            }
            throw new SDKException(e.getMessage());
        }
    }
    /**
     * Opening the reader goes through enableReader, and closing it (below) goes through
     * disableReader.
     */
    public void openMagCardReader()throws SDKException {
        try {
            MagCardCommand.getInstance().enableReader();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            }throw new SDKException(e.getMessage());
        }
    }
    public void colsedMagCardReader() throws SDKException {
        try {
            MagCardCommand.getInstance().disableReader();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            }throw new SDKException(e.getMessage());
        }
    }
    /**
     * Passes the raw status byte through without interpreting it.
     */
    public byte getSwipingCardStatus() throws SDKException {
        try {
            return MagCardCommand.getInstance().getCardStatus();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            }throw new SDKException(e.getMessage());
        }
    }
    public CardInfo read()throws SDKException {
        try {
            // Always sends the fixed arguments 7 and 0; callers cannot choose them.
            return MagCardCommand.getInstance().readCard((byte) 7, 0);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            }throw new SDKException(e.getMessage());
        }
    }

}
