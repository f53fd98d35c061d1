/*
 * Exposes a scanner, reached through the IdCardReader singleton, behind one lazily created shared
 * instance. QRCode makes one channel read with the caller's timeout, scan makes a single
 * readPhotoData attempt, and close calls enableReader. A private routine polls scan until it gets
 * a result or the deadline passes, and calls close in both cases. Every catch builds a new
 * SDKException, keeping the error code of an SDKException and passing the message of any other
 * exception to the constructor.
 */
package com.evretec.controller;

import android.content.Context;

import com.evretec.command.idcard.IdCardReader;
import com.evretec.exception.SDKException;

public class ScannerController {

    private static volatile ScannerController scannerController = null;
    /**
     * Set only when the Context overload created the instance; a Context passed later is ignored.
     */
    public Context context;

    public static ScannerController getInstance() {
        if (scannerController == null) {
            synchronized (ScannerController.class) {
                if (scannerController == null) {
                    scannerController = new ScannerController();
                }
            }
        }
        return scannerController;
    }

    private ScannerController() {

    }

    public static ScannerController getInstance(Context c) {
        if (scannerController == null) {
            synchronized (ScannerController.class) {
                if (scannerController == null) {
                    scannerController = new ScannerController(c);
                }
            }
        }
        return scannerController;
    }

    private ScannerController(Context c) {
        context = c;
    }

    public byte[] QRCode(byte timeout) throws SDKException {
        try {
            return IdCardReader.getInstance().readChannelData(timeout);
        } catch (Exception e) {
            // An SDKException keeps its error code, and any other exception becomes an
            // SDKException built from its message.
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    private byte[] QRCode2(byte timeout) throws SDKException {
        try {
            long start = System.currentTimeMillis();
            // The byte timeout is widened before it is multiplied; 5 gives a deadline 5000 ms
            // ahead, and a negative byte puts the deadline in the past, so the loop is skipped.
            long end = start + timeout * 1000;
            byte[] qrCode = null;
            while (System.currentTimeMillis() < end) {
                try {
                    // Waits 50 ms before each attempt, so a 5 s timeout allows about 100 reads.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                qrCode = scan();
                // A null result means nothing was read yet, so polling continues.
                if (qrCode != null) {
                    close();
                    return qrCode;
                }
            }
            System.out.println("超时啦");
            close();
            // This "07" is caught just below and rethrown with the same code.
            throw new SDKException("07");
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public byte[] scan() throws SDKException {
        try {
            return IdCardReader.getInstance().readPhotoData();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }

    public boolean close() throws SDKException {
        try {
            return IdCardReader.getInstance().enableReader();
        } catch (Exception e) {
            if (e instanceof SDKException) {
                throw new SDKException(((SDKException) e).getErrCode());
            } else {
                throw new SDKException(e.getMessage());
            }
        }
    }
}
