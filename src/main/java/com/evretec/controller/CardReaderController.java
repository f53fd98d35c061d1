/*
 * Polls the magnetic, contact IC and contactless readers from one background thread until a card
 * is found, a slot times out or fails, or every slot is stopped. searchCard opens slots from a
 * bitmask and starts the thread when none is running. Each pass of the loop checks the open slots
 * in the order magnetic, IC, RF, then sleeps 50 ms. A hit closes all slots, ends the loop and
 * reports through that slot's callback, while a timeout or exception closes only its own slot and
 * reports OVERTIME or FAIL. The slot flags, timers and thread reference are shared between the
 * synchronized public methods and the thread.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.callback.card.IcCardSearchCallback;
import com.evretec.callback.card.MagCardSearchCallback;
import com.evretec.callback.card.RfSearchCallback;
import com.evretec.command.device.DeviceController;
import com.evretec.command.magcard.MagCardCommand;
import com.evretec.command.rf.CommandFrame;
import com.evretec.exception.SDKException;

public class CardReaderController {
    /**
     * 成功
     */
    private static final int SUCCESS = 0;

    /**
     * 超时
     */
    private static final int OVERTIME = 1;

    /**
     * 失败
     */
    private final static int FAIL =  -1;

    private boolean magcOpen = false;
    private boolean icOpen = false;
    private boolean rfOpen = false;
    private boolean isStartSearch = false;
    /**
     * Timeouts are in seconds, and start times are milliseconds from System.currentTimeMillis. The
     * search methods multiply the timeout by 1000 before comparing.
     */
    private int magTimeout = 0;
    private int icTimeout = 0;
    private int rfTimeout = 0;
    private long magStartTime = 0;
    private long icStartTime = 0;
    private long rfStartTime = 0;
    private SearchThread searchCardThread = null;
    /**
     * Used as the timeout, in seconds, when searchCard is called with 0.
     */
    private final int MAX_TIMEOUT = 9999999;
    /**
     * True while the magnetic reader is disabled for the current search. It is cleared on a hit,
     * on timeout, on a failure and in stopSearch, so the next search disables the reader again.
     */
    private boolean magReaderDisabled=false;

    private static volatile CardReaderController self = null;

    private CardReaderController() {
    }

    private MagCardSearchCallback magCardSearchCallback = null;
    private IcCardSearchCallback icCardSearchCallback = null;
    private RfSearchCallback rfSearchCallback = null;

    /**
     * Set only by the constructor that takes a context, and only when that constructor creates the
     * instance.
     */
    public Context context;

    /**
     * 获取实例
     *
     * @return 实例对象
     */
    public static CardReaderController getInstance() {
        // Double-checked creation on the volatile field, so every caller gets the one shared
        // controller.
        if (self == null) {
            synchronized (CardReaderController.class) {
                if (self == null) {
                    self = new CardReaderController();
                }
            }
        }
        return self;
    }


    private CardReaderController(Context context) {
        this.context = context;
    }

    /**
     * 获取实例
     *
     * @return 实例对象
     */
    public static CardReaderController getInstance(Context context) {
        // The context is stored only if this call creates the instance. If getInstance() ran
        // first, the context given here is ignored and the field stays null.
        if (self == null) {
            synchronized (CardReaderController.class) {
                if (self == null) {
                    self = new CardReaderController(context);
                }
            }
        }
        return self;
    }


    /**
     * 开始寻卡
     *
     * @param slot_type 寻卡类型
     * @param timeout   超时 单位秒
     */
    public synchronized void searchCard(int slot_type, int timeout) {
        // slot_type is a bitmask: 1 for magnetic, 2 for IC, 4 for RF. For example, 5 opens
        // magnetic and RF with the same timeout. Calling again for a slot that is already open
        // restarts its timer.
        if((slot_type & 1) == 1){
            magcOpen = true;
            magTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            magStartTime = System.currentTimeMillis();
        }
        if((slot_type & 2) ==2){
            icOpen = true;
            icTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
            icStartTime = System.currentTimeMillis();
        }
       if((slot_type & 4)==4){
           rfOpen = true;
           rfTimeout = timeout == 0 ? MAX_TIMEOUT : timeout;
           rfStartTime = System.currentTimeMillis();
       }

        // A new thread starts only when none is running. Otherwise the running loop picks up the
        // newly opened slots on its next pass. A failed DeviceController reset is printed, and the
        // search still starts.
        if (searchCardThread == null) {
            try {
                DeviceController.getInstance().reset();
            } catch (SDKException e) {
                e.printStackTrace();
            }

            isStartSearch = true;
            searchCardThread = new SearchThread();
            searchCardThread.start();
        }
    }

    /**
     * 寻卡线程
     *
     */
    private class SearchThread extends Thread {
        @Override
        public void run() {
            // isStartSearch is cleared both by a hit and by the all-closed check below, so the
            // loop ends either way.
            while (isStartSearch) {

                // Once every slot is closed, the thread ends here, under the lock searchCard takes,
                // so a search started meanwhile gets a thread of its own.
                synchronized (CardReaderController.this) {
                    if (!magcOpen && !icOpen && !rfOpen) {
                        isStartSearch = false;
                        searchCardThread = null;
                        break;
                    }
                }

                long currentTime = System.currentTimeMillis();

                // The || chain short-circuits, so once one search method reports a hit, the later
                // slots are not polled in that pass and break ends the thread.
                if ((magcOpen && searchMagCard(currentTime))
                        || (icOpen && searchInsertCard(currentTime))
                        || (rfOpen && searchRFCard(currentTime))) {
                    break;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // On interrupt the rest of the sleep is skipped and the loop goes straight to
                    // its next pass.
                    continue;
                }

            }

        }
    }


    /**
     * 搜索磁条卡
     *
     * @param currentTime
     */
    private boolean searchMagCard(long currentTime) {

        // For example, with magTimeout 30 polling continues while at most 30000 ms have passed
        // since magStartTime.
        boolean isMagcSearched = false;
        /* 判断磁卡寻卡是否超时 */
        if ((currentTime - magStartTime) <= magTimeout * 1000) {
            /* 开始寻卡 */
            try {
                // Disables the reader on the first poll of a search and sets the flag, so later
                // polls skip this step.
                if (!magReaderDisabled) {

                    MagCardCommand.getInstance().disableReader();
                    magReaderDisabled = true;
                }

                // Only 0x00 and 0x12 count as a card. Any other byte returns false and leaves the
                // reader disabled for the next poll.
                byte resp_code = MagCardCommand.getInstance().getCardStatus();
                //TODO 解析码和有卡位的对应关系

                if (resp_code == 0x00 || resp_code == 0x12) {
                    isMagcSearched = true;
                } else {
                    return false;
                }

                // Re-enabling the reader is best effort: a failure is printed and the hit is still
                // reported.
                try {
                    MagCardCommand.getInstance().enableReader();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                magReaderDisabled = false;

                /* 寻到磁道卡 */
                magcOpen = false;
                icOpen = false;
                rfOpen = false;
                isMagcSearched = true;
                isStartSearch = false;
                searchCardThread = null;

                // The callback receives the raw status byte, 0x00 or 0x12, not SUCCESS.
                if (isMagcSearched && magCardSearchCallback != null) {
                    magCardSearchCallback.onSearchResult(resp_code);
                }
                return true;
            } catch (Exception e) {
                // An exception closes only the magnetic slot and reports FAIL, and the other open
                // slots keep polling.
                e.printStackTrace();
                try {
                    MagCardCommand.getInstance().enableReader();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                magReaderDisabled = false;
                magcOpen = false;
                if (magCardSearchCallback != null)
                    magCardSearchCallback.onSearchResult(FAIL);
                return false;
            }
        } else {
            // Timeout path: re-enables the reader and reports OVERTIME once, because magcOpen is
            // then false and this method is not called again.
            try {
                MagCardCommand.getInstance().enableReader();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            magReaderDisabled = false;
            magcOpen = false;
            if (magCardSearchCallback != null)
                magCardSearchCallback.onSearchResult(OVERTIME);
            return false;
        }
    }


    /**
     * 搜索RF卡信息
     *
     * @param currentTime
     */
    private boolean searchRFCard(long currentTime) {
        // Times out when more than rfTimeout seconds have passed. The slot closes and the callback
        // gets OVERTIME, card type 0 and no payload.
        if (currentTime - rfStartTime > rfTimeout * 1000L) {
            rfOpen = false;
            if (rfSearchCallback != null)
                rfSearchCallback.onSearchResult(OVERTIME, 0, null);
            return false;
        }

        try {
            // 读取安全信息
            CommandFrame commandFrame = MagCardCommand.getInstance().readSecurityInfo();
            // A null frame means no card yet, and the slot stays open for the next pass.
            if (commandFrame == null) {
                return false;
            }

            // The frame's subtype is passed to the callback as the card type, together with the
            // frame payload.
            byte rf_card_type = commandFrame.getSubtype();

            /* 寻到射频卡 */
            magcOpen = false;
            icOpen = false;
            rfOpen = false;
            isStartSearch = false;
            searchCardThread = null;
            if (rfSearchCallback != null) {
                rfSearchCallback.onSearchResult(SUCCESS, rf_card_type, commandFrame.getPayload());
            }
            return true;

        } catch (Exception e) {
            // Any exception closes only the RF slot and reports FAIL.
            e.printStackTrace();
            rfOpen = false;
            if (rfSearchCallback != null)
                rfSearchCallback.onSearchResult(FAIL, 0, null);
            return false;
        }
    }

    /**
     * 搜索插入式IC卡
     *
     * @param currentTime
     * @return
     */
    private boolean searchInsertCard(long currentTime) {
        /* 判断IC卡寻卡是否超时 */
        if (currentTime - icStartTime > icTimeout * 1000) {
            // A timeout closes only the IC slot, and the other slots keep polling.
            icOpen = false;

            if (icCardSearchCallback != null)
                icCardSearchCallback.onSearchResult(OVERTIME);
            return false;
        }

        try {
            byte device_status = MagCardCommand.getInstance().getDeviceMode();
            // Status 2 reports SUCCESS and closes every slot, but the method returns false. The
            // loop still ends, because rfOpen is cleared so the RF check is skipped, and
            // isStartSearch is false.
            if (device_status == 2) {
                magcOpen = false;
                rfOpen = false;
                icOpen = false;
                isStartSearch = false;
                searchCardThread = null;

                if (icCardSearchCallback != null) {
                    icCardSearchCallback.onSearchResult(SUCCESS);
                }
            }

            // Status 4 passes the value 2 to the callback and returns true. Any other status keeps
            // the IC slot polling.
            if (device_status == 4) {
                magcOpen = false;
                rfOpen = false;
                icOpen = false;
                isStartSearch = false;
                searchCardThread = null;
                if (icCardSearchCallback != null)
                    icCardSearchCallback.onSearchResult(2);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            icOpen = false;
            if (icCardSearchCallback != null)
                icCardSearchCallback.onSearchResult(FAIL);
            return false;
        }
    }

    /**
     * 停止寻卡
     */
    public synchronized void stopSearch(int slot_type) {
        // Only closes the given slots. The thread ends on its next pass once all three slots are
        // closed.
        if ((slot_type & 1) == 1) {
            magcOpen = false;
        }
        if((slot_type & 2) ==2){
            icOpen = false;
        }
        if((slot_type & 4) ==4){
            rfOpen = false;
        }

        magReaderDisabled = false;
    }

    /**
     * 关闭刷卡设备
     */
    public void closeCardReader() {
        // Calls checkDevice on MagCardCommand and prints any SDKException instead of passing it
        // on.
        try {
            MagCardCommand.getInstance().checkDevice();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置磁条卡查询回调
     *
     * @param magCardSearchCallback
     */
    public void setMagCardSearchCallback(MagCardSearchCallback magCardSearchCallback) {
        // Replaces the callback. The search thread reads the field when it reports, so with null
        // the magnetic results are dropped.
        this.magCardSearchCallback = magCardSearchCallback;
    }

    /**
     * 设置插入式IC 卡回调
     *
     * @param icCardSearchCallback
     */
    public void setIcCardSearchCallback(IcCardSearchCallback icCardSearchCallback) {
        this.icCardSearchCallback = icCardSearchCallback;
    }


    /**
     * 设置RF 卡回调
     *
     * @param rfSearchCallback
     */
    public void setRfSearchCallback(RfSearchCallback rfSearchCallback) {
        this.rfSearchCallback = rfSearchCallback;
    }
}
