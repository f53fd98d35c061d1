package com.evretec.aidl.pinpad;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PinPadBinderTest {

    /** A binder of another process as the caller sees it: no local interface, calls go through transact. */
    private static class Remote extends Binder {
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return target.transact(code, data, reply, flags);
        }
    }

    private final List<String> calls = new ArrayList<>();

    private final PinPadInputListener.Stub inputStub = new PinPadInputListener.Stub() {
        @Override
        public void onKeyEvent(int type, int data) {
            calls.add("key " + type + " " + data);
        }

        @Override
        public void onInputData(byte[] data, boolean encrypted) {
            calls.add("input " + Arrays.toString(data) + " " + encrypted);
        }

        @Override
        public void onCancel() {
            throw new IllegalStateException("cancelled twice");
        }

        @Override
        public void onStatus(int status) {
            calls.add("status " + status);
        }
    };

    private final PinServiceListener.Stub serviceStub = new PinServiceListener.Stub() {
        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public boolean checkData(byte[] data, int mode, byte format) {
            calls.add("check " + Arrays.toString(data) + " " + mode + " " + format);
            return data == null;
        }

        @Override
        public byte[] fetchData() {
            return calls.isEmpty() ? null : new byte[]{1, (byte) 0xFF};
        }

        @Override
        public String execute(int oper, int arg1, int arg2, byte[] data, String display) {
            return oper + "/" + arg1 + "/" + arg2 + "/" + Arrays.toString(data) + "/" + display;
        }
    };

    @Test
    public void inputListenerCallsCrossTheProxyIntact() throws Exception {
        PinPadInputListener proxy = PinPadInputListener.Stub.asInterface(new Remote(inputStub));
        assertNotSame(inputStub, proxy);
        proxy.onKeyEvent(3, -7);
        proxy.onInputData(new byte[]{9, (byte) 0x80}, true);
        proxy.onInputData(null, false);
        proxy.onStatus(42);
        assertEquals(Arrays.asList("key 3 -7", "input [9, -128] true", "input null false", "status 42"), calls);
    }

    @Test
    public void serviceListenerCallsCrossTheProxyIntact() throws Exception {
        PinServiceListener proxy = PinServiceListener.Stub.asInterface(new Remote(serviceStub));
        assertNotSame(serviceStub, proxy);
        assertTrue(proxy.isAvailable());
        assertNull(proxy.fetchData());
        assertFalse(proxy.checkData(new byte[]{4, 5}, 2, (byte) 0x81));
        assertTrue(proxy.checkData(null, 0, (byte) 1));
        assertEquals(Arrays.asList("check [4, 5] 2 -127", "check null 0 1"), calls);
        assertArrayEquals(new byte[]{1, (byte) 0xFF}, proxy.fetchData());
        assertEquals("1/30/-2/[7]/请输入密码", proxy.execute(1, 30, -2, new byte[]{7}, "请输入密码"));
        assertEquals("0/0/0/null/null", proxy.execute(0, 0, 0, null, null));
    }

    @Test
    public void asInterfaceGivesNullForNullAndTheStubForALocalBinder() {
        assertNull(PinPadInputListener.Stub.asInterface(null));
        assertNull(PinServiceListener.Stub.asInterface(null));
        assertSame(inputStub, PinPadInputListener.Stub.asInterface(inputStub));
        assertSame(serviceStub, PinServiceListener.Stub.asInterface(serviceStub));
    }

    @Test
    public void exceptionInTheStubReachesTheCaller() throws Exception {
        PinPadInputListener proxy = PinPadInputListener.Stub.asInterface(new Remote(inputStub));
        try {
            proxy.onCancel();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("cancelled twice", e.getMessage());
        }
    }
}
