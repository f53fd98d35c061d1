/*
 * Exposes contact IC card operations from IdCardReader and card-status queries from MagCardCommand
 * through one shared controller. Each card call passes the CardType value to the reader as a byte.
 * Every exception is rethrown as a new SDKException: one that already is an SDKException keeps its
 * error code, and any other carries its message.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.RespResult;
import com.evretec.command.idcard.IdCardReader;
import com.evretec.command.magcard.MagCardCommand;
import com.evretec.command.rf.CommandFrame;
import com.evretec.exception.SDKException;

/**
 * @ClassName ICCardController
 * @brief 接触式IC卡类。
 *
 */
public class ICCardController {

    private static volatile ICCardController icCardController = null;

    public Context context;

    /**
     * 获取实例
     *
     * @return 实例对象
     */
    public static ICCardController getInstance() {
        // Double-checked creation on the volatile field, so there is one shared controller and its
        // context stays null if this method creates it.
        if (icCardController == null) {
            synchronized (ICCardController.class) {
                if (icCardController == null) {
                    icCardController = new ICCardController();
                }
            }
        }
        return icCardController;
    }

    private ICCardController() {
    }

    private ICCardController(Context context) {
        this.context = context;
    }

    /**
     * 获取实例
     *
     * @return 实例对象
     */
    public static ICCardController getInstance(Context context) {
        // The context is kept only if this call creates the instance; otherwise it is ignored.
        if (icCardController == null) {
            synchronized (ICCardController.class) {
                if (icCardController == null) {
                    icCardController = new ICCardController(context);
                }
            }
        }
        return icCardController;
    }


    public enum CardType {
        /**
         * Values 0 to 4 are the bytes sent to the reader.
         */
        ICC_CARD_0(0x00), ICC_CARD_1(0x01), ICC_CARD_2(0x02), ICC_CARD_3(0x03), ICC_CARD_NO(0x04);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 检测插卡器是否插卡。
     *
     * @param timeout 超时时间（未使用）
     * @return 插卡器返回的数据
     * @exception SDKException
     */
    public byte[] checkCard(CardType cardType, int timeout)
            throws SDKException {

        // timeout is not used. The method returns the bytes readDataBlock gives for the card
        // type's byte.
        try {
            return IdCardReader.getInstance().readDataBlock((byte) cardType.getValue());

        } catch (Exception e) {
            if (e instanceof SDKException)
                throw new SDKException(((SDKException) e).getErrCode());
            else
                throw new SDKException(e.getMessage());
        }

    }

    /**
     * ICC卡上电
     *
     * @param cardType
     * @return
     * @throws SDKException
     */
    public byte[] iccPowerUp(CardType cardType) throws SDKException {
        try {
            // Returns the bytes readInfoBlock gives for the card type's byte, with failures
            // rewrapped as SDKException.
            return IdCardReader.getInstance().readInfoBlock((byte) cardType.getValue());
        } catch (Exception e) {
            if (e instanceof SDKException)
                throw new SDKException(((SDKException) e).getErrCode());
            else
                throw new SDKException(e.getMessage());
        }
    }

    /**
     * @param cardType 接触式IC卡类
     * @return true 下电成功
     * @brief ICC下电。
     */
    public boolean iccPowerDown(CardType cardType) throws SDKException {
        try {
            // Returns the result of setOption for the card type's byte.
            return IdCardReader.getInstance().setOption((byte) cardType.getValue());
        } catch (Exception e) {
            if (e instanceof SDKException)
                throw new SDKException(((SDKException) e).getErrCode());
            else
                throw new SDKException(e.getMessage());
        }
    }

    /**
     * ICC卡交易
     *
     * @param cardType cardType IC卡类型
     * @param apduData apduData apdu指令包
     * @return respResult 返回apdu包
     * @throws SDKException
     */
    public RespResult isoCommand(CardType cardType, byte[] apduData)
            throws SDKException {
        try {
            // apduData is passed to transmitData unchanged, together with the card type byte.
            RespResult result = IdCardReader.getInstance().transmitData(
                    (byte) cardType.getValue(),
                    apduData);

            // A reply without parameters is thrown as "21", and the catch below rethrows it with
            // the same code.
            if (result.getParams() == null) {
                throw new SDKException("21");
            }

            return result;
        } catch (Exception e) {
            if (e instanceof SDKException)
                throw new SDKException(((SDKException) e).getErrCode());
            else
                throw new SDKException(e.getMessage());
        }
    }

    public byte checkICCardStatus() throws SDKException {

        try {
            // Returns the device mode byte, the value CardReaderController checks for 2 and 4.
            return MagCardCommand.getInstance().getDeviceMode();
        } catch (Exception e) {
            if (e instanceof SDKException)
                throw new SDKException(((SDKException) e).getErrCode());
            else
                throw new SDKException(e.getMessage());
        }
    }

    public CommandFrame checkRFCard() throws SDKException {

        try {
            // Returns the frame from readSecurityInfo, which may be null. CardReaderController
            // treats null as no card yet.
            return MagCardCommand.getInstance().readSecurityInfo();
        } catch (Exception e) {
            if (e instanceof SDKException)
                throw new SDKException(((SDKException) e).getErrCode());
            else
                throw new SDKException(e.getMessage());
        }
    }

}
