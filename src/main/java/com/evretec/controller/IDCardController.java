/*
 * Wraps a shared IdCardReader in a lazily created singleton so callers can detect, read and
 * exchange commands with an ID card reader. Each public method except SAMCommond forwards to
 * IdCardReader.getInstance() and turns any failure into an SDKException, keeping only the error
 * code when the cause already was one. readIDCard2 runs a timed sequence: detectIDCardWhile powers
 * on and polls isReady, then readIDcardInfoWhile polls searchCard, and both share one time budget.
 * The only shared state is the singleton and its Context.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.SerialCommand;
import com.evretec.command.idcard.IdCardReader;
import com.evretec.entity.IDCardInfo;
import com.evretec.exception.SDKException;

import java.io.IOException;

public class IDCardController {
    /**
     * Volatile so that the double-checked locking in both getInstance overloads hands other
     * threads a fully constructed instance.
     */
    private static volatile IDCardController idCardController = null;
    public  Context context;

    public static IDCardController getInstance(){
        if(idCardController == null){
            synchronized (IDCardController.class){
                if (idCardController == null){
                    idCardController = new IDCardController();
                }
            }
        }
        return idCardController;
    }
    private IDCardController (){

    }

    /**
     * Whichever overload runs first creates the singleton. A later call with a Context returns the
     * existing instance and leaves its context unchanged, so context stays null if the no-argument
     * form ran first.
     */
    public static IDCardController getInstance(Context context){
        if(idCardController == null){
            synchronized (IDCardController.class){
                if (idCardController == null){
                    idCardController = new IDCardController(context);
                }
            }
        }
        return idCardController;
    }

    private IDCardController(Context context) {
        this.context = context;
    }

    public IDCardInfo readIDCard(int pos)throws SDKException, IOException {
      try {
          return IdCardReader.getInstance().readCard(pos);
      } catch (Exception e){
          // The new SDKException is built from the error code alone, so the original message and
          // stack trace are not carried over. Any other exception is wrapped using its message.
          if(e instanceof SDKException){
              throw new SDKException(((SDKException) e).getErrCode());
          }
          throw  new SDKException(e.getMessage());
      }
    }

    /*
       检查是否插入身份证
     */
    public boolean isPowerUpForIDCard()throws SDKException {
        try {
            return IdCardReader.getInstance().checkCardPresent();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            }
            throw new SDKException(e.getMessage());
        }
    }

    // Powers on, then polls every 50 ms until the reader is ready or the timeout elapses; an
    // interrupt ends the wait with "08".
    private int detectIDCardWhile(long timeOut)throws SDKException{
        // The result of powerOn is not checked; only a true result from isReady ends the loop.
        powerOn();
        long startTime = 0;
        long stopTime = 0;
        startTime = System.currentTimeMillis();
        while (true) {
            stopTime = System.currentTimeMillis();
            // The check comes before the sleep, so a timeOut of zero or less throws "07" at once
            // without querying the reader.
            if (stopTime - startTime >= timeOut) {
                System.out.println("超时啦");
                throw new SDKException("07");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw new SDKException(SerialCommand.ERR_STOPPED);
            }
            if(isReady()) {
                return 1;
            }
        }
    }
    // Polls every 50 ms until card info is read or the timeout elapses; an interrupt ends the wait
    // with "08".
    private IDCardInfo readIDcardInfoWhile(long timeOut)throws SDKException{
        IDCardInfo info=null;
        long startTime = 0;
        long stopTime = 0;
        startTime = System.currentTimeMillis();
        while (true) {
            stopTime = System.currentTimeMillis();
            if (stopTime - startTime >= timeOut) {
                System.out.println("超时啦");
                throw new SDKException("07");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw new SDKException(SerialCommand.ERR_STOPPED);
            }
            // A null from searchCard means no card info yet, so polling continues. A thrown
            // SDKException ends the loop at once.
            info=searchCard();
            if(info!=null) {
                return info;
            }
        }
    }
    public IDCardInfo readIDCard2(int timeout)throws SDKException {
      try {
          IDCardInfo info = null;
          // Converts seconds to milliseconds: a timeout of 5 gives a 5000 ms budget that both
          // phases share.
          long timeoutMillis=timeout*1000;
          long startTime = 0;
          long stopTime = 0;
          startTime = System.currentTimeMillis();
          stopTime = System.currentTimeMillis();
          if (stopTime - startTime >= timeoutMillis) {
              System.out.println("超时啦1");
              throw new SDKException("07");
          }
          long remainingMillis = timeoutMillis - (stopTime - startTime);
          detectIDCardWhile(remainingMillis);
          stopTime = System.currentTimeMillis();
          if (stopTime - startTime >= timeoutMillis) {
              System.out.println("超时啦2");
              throw new SDKException("07");
          }
          // Each phase gets only what remains: if detection used 1200 ms of 5000, the read phase
          // gets 3800 ms.
          remainingMillis = timeoutMillis - (stopTime - startTime);
          info = readIDcardInfoWhile(remainingMillis);
          if(info!=null){
              return info;
          }
            return null;
      } catch (Exception e){
          // This also catches the "07" and interrupt errors raised by the two polling helpers and
          // rethrows them with the same code.
          if (e instanceof SDKException){
              throw new SDKException(((SDKException) e).getErrCode());
          }
          throw new SDKException(e.getMessage());
      }
    }

    public boolean powerOn()throws SDKException {
        try{
            return IdCardReader.getInstance().isSamReady();
        } catch (Exception e){
            if (e instanceof SDKException){
                throw new SDKException(((SDKException) e).getErrCode());
            }
            throw new SDKException(e.getMessage());
        }

    }

    public boolean powerOff()throws SDKException {
        try{
            return IdCardReader.getInstance().isModuleReady();
        } catch (Exception e){
            if (e instanceof SDKException){
                throw new SDKException(((SDKException) e).getErrCode());
            }
            throw new SDKException(e.getMessage());
        }

    }

    public boolean isReady() throws SDKException {
        try{
            return IdCardReader.getInstance().isReaderReady();
        } catch (Exception e){
            if (e instanceof SDKException){
                throw new SDKException(((SDKException) e).getErrCode());
            }
            throw new SDKException(e.getMessage());
        }

    }

    public IDCardInfo searchCard()throws SDKException {
        try{
       return IdCardReader.getInstance().readCardInfo();
        } catch (Exception e){
            if (e instanceof SDKException){
                throw new SDKException(((SDKException) e).getErrCode());
            }
            throw new SDKException(e.getMessage());
        }

    }

    /**
     * Unlike the other methods, exceptions from transceive reach the caller unwrapped. The card
     * type's value is narrowed to a byte before it is sent.
     */
    public byte[] SAMCommond(ICCardController.CardType type, byte timeout,byte[] apdu) throws SDKException {
       return IdCardReader.getInstance().transceive((byte) type.getValue(),timeout,apdu);
    }

}
