/*
 * Exposes terminal-level device operations through one lazily created shared instance, mostly by
 * delegating to DeviceController and rewrapping failures as SDKException with the same code or the
 * original message. enterIntoUpdateModel works directly: it power-cycles the module through
 * K21GpioController, sets the serial baudrate to the default, sends ten "SUDO" writes and then
 * reads device info. exitUpdateModel power-cycles again and closes the serial port, but only after
 * enterIntoUpdateModel has created the GPIO controller. The static changeBaudrate resets several
 * command singletons and then records a custom baudrate on DeviceController.
 */
package com.evretec.controller;

import android.content.Context;
import android.util.Log;

import com.evretec.command.BaseCommand;
import com.evretec.command.OnUpdateCallback;
import com.evretec.command.SerialCommand;
import com.evretec.command.device2.DeviceCommand;
import com.evretec.command.device.DeviceController;
import com.evretec.command.idcard.IdCardReader;
import com.evretec.command.magcard.MagCardCommand;
import com.evretec.command.printer.PrinterCommand;
import com.evretec.entity.DeviceInfo;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;

import java.io.InputStream;

public class TerminalController {
    private static final String TAG =  TerminalController.class.getSimpleName();
    /**
     * Volatile so that the double-checked creation in getInstance gives other threads a fully
     * built instance.
     */
    private static volatile TerminalController terminalController = null;
    public Context context;

    public static TerminalController getInstance() {
        if (terminalController == null) {
            synchronized (TerminalController.class) {
                if (terminalController == null) {
                    terminalController = new TerminalController();
                }
            }
        }
        return terminalController;
    }

    private TerminalController() {

    }

    /**
     * The first getInstance call fixes the instance; a Context given to a later call is not
     * stored.
     */
    public static TerminalController getInstance(Context c) {
        if (terminalController == null) {
            synchronized (TerminalController.class) {
                if (terminalController == null) {
                    terminalController = new TerminalController(c);
                }
            }
        }
        return terminalController;
    }

    private TerminalController(Context c) {
        context = c;
    }

    public boolean reset() throws SDKException {
        try {
            // Rewraps failures so that callers only see SDKException, with the original code kept
            // when there is one.
            return DeviceController.getInstance().reset();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public String getVolt(int channel) throws SDKException {
        try {
            return DeviceController.getInstance().readVoltage(channel);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public void updateApp(InputStream inputStream,OnUpdateCallback onUpdateCallback) {
        // Passes the stream and callback straight through; this method declares no checked
        // exception and returns nothing.
        DeviceController.getInstance().startUpdate(inputStream,onUpdateCallback);
    }

    /**
     * Created lazily by enterIntoUpdateModel; while it is null, exitUpdateModel does nothing.
     */
    private K21GpioController mGpio = null;
    /**
     * Each option code is a distinct single bit: 0x01, 0x02, 0x04, 0x08 and 0x10.
     */
    public static final byte PRODUCT_SN = 0x01;
    public static final byte PRODUCT_PN = 0x02;
    public static final byte PRODUCT_CSN = 0x04;
    public static final byte PRODUCT_RFU = 0x08;
    public static final byte PRODUCT_KSN = 0x10;

    public DeviceInfo enterIntoUpdateModel() throws SDKException {
        Log.d(TAG, "enterIntoUpdateModel()");
        if (mGpio == null) mGpio = new K21GpioController();
        // Powers the module off, waits one second, then powers it back on before talking to it.
        mGpio.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mGpio.K21PowerOn();
        // The serial link is set to the BaseCommand default rate after the power cycle, before any
        // bytes are sent.
        SerialCommand.getInstance().setBaudrate(BaseCommand.getDefaultBaudrate());
        // Ten writes of the same bytes, 20 ms apart; a failed write is printed and the loop goes
        // on.
        for (int i = 0; i < 10; i++) {
            byte[] data = "SUDO".getBytes();
            try {
                Log.i(TAG, "enterIntoUpdateModel: send test data: SUDO" + i);
                SerialCommand.getInstance().write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Waits one more second before reading device info; an SDKException from that read
        // propagates to the caller.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return getDeviceInfo();
    }

    public void exitUpdateModel() {
        if (mGpio != null) {
            // Power-cycles with a one-second off period, then waits two seconds after power-on
            // before closing the serial port.
            mGpio.K21PowerOff();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mGpio.K21PowerOn();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SerialCommand.getInstance().close();
        }
    }

    public void updateFile(String filename, InputStream inputStream,OnUpdateCallback onUpdateCallback) {
        DeviceController.getInstance().startFileUpdate(filename,inputStream,onUpdateCallback);
    }

    public int updateSystem() throws SDKException {
        try {
            // Returns the getSwitchState result unchanged, with failures rewrapped as
            // SDKException.
            return DeviceController.getInstance().getSwitchState();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public DeviceInfo getDeviceInfo() throws SDKException {
        try {
            return DeviceController.getInstance().getDeviceInfo();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    /**
     * Values 0x01 and 0x02, shown next to the setIndicatorLight mode argument.
     */
    public static final int MODEOPEN = 0x01;
    public static final int MODECLOSE = 0x02;
    /**
     * 设置蜂鸣器
     * @return true/false
     * @throws SDKException from interface
     */
    public boolean setBeep(int beepFreq, int beepsPerMinute, int to, int beat) throws SDKException {
        // The four values are passed unchanged and, unlike most methods here, exceptions are not
        // rewrapped.
        return DeviceController.getInstance().setThresholds(beepFreq,beepsPerMinute,to,beat);
    }

    public boolean setIndicatorLight(byte index, byte mode) throws SDKException {
        return DeviceController.getInstance().setOption(index, mode);
    }

    public int getSDKVersion(){
        // Always returns the constant 1 and makes no device call.
        return 1;
    }

    public static void changeBaudrate(int baudrate){
        // Resets or releases five command singletons before the new rate is stored.
        DeviceController.getInstance().resetInstance();
        MagCardCommand.getInstance().resetInstance();
        IdCardReader.getInstance().clearInstance();
        DeviceCommand.getInstance().release();
        PrinterCommand.getInstance().reset();
        // The rate and flag are static fields on DeviceController, so they are not tied to any one
        // instance.
        DeviceController.customBaudrate = baudrate;
        DeviceController.isCustomBaudrate = true;
    }

    public boolean setProductCmd(byte option,String data) throws SDKException {
        try {
            // The option byte and string are passed unchanged; failures are rewrapped as
            // SDKException.
            return DeviceController.getInstance().setName(option, data);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public String getProductCmd(byte option) throws SDKException {
        try {
            return DeviceController.getInstance().getInfoString(option);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public byte[] responseTest(byte[] data) throws SDKException {
        try {
            // Sends the caller's raw bytes and returns the raw reply bytes from DeviceController.
            return DeviceController.getInstance().sendData(data);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public byte[] responseTest1(byte b) throws SDKException {
        try {
            return DeviceController.getInstance().getExtendedInfo(b);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public boolean setBaudrate(int index) throws SDKException {
        try {
            // Despite the method name, the index is only passed to isEnabled, and its boolean
            // result is returned.
            return DeviceController.getInstance().isEnabled(index);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public boolean setAutoRunCheckself(int data) throws SDKException {
        try {
            return DeviceController.getInstance().enable(data);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public boolean setAutoRunApp(int data) throws SDKException {
        try {
            return DeviceController.getInstance().disable(data);
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    /**
     * 格式化终端内存
     * @return true or false, SDK操作结果
     * @throws SDKException from interface
     */
    public boolean formatSystemFile() throws SDKException {
        try {
            // The result of DeviceController.commit is returned as the operation result.
            return DeviceController.getInstance().commit();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }
}
