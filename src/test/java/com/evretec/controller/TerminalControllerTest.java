/*
 * Checks TerminalController and the lower DeviceController and DeviceCommand against K21Stub. Most
 * tests make one call and compare its result, or the request recorded under its command code, with
 * fixed values. Firmware and file uploads run asynchronously: the tests wait on the Recorder's
 * latch for a failure, or poll with waitForFile until K21Stub has written the uploaded bytes. The
 * error tests set fail entries in the state, or power the K21 off through K21GpioController, and
 * restore power in finally so later tests can still reach it.
 */
package com.evretec.controller;

import com.evretec.K21Stub;
import com.evretec.command.OnUpdateCallback;
import com.evretec.command.SerialCommand;
import com.evretec.command.device.DeviceController;
import com.evretec.command.device2.DeviceCommand;
import com.evretec.entity.DeviceInfo;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TerminalControllerTest {
    private final TerminalController terminal = TerminalController.getInstance();

    @Before
    public void startK21() throws Exception {
        K21Stub.start("{}");
    }

    /** Records every callback; done counts down on the failure callback or onError. */
    private static class Recorder implements OnUpdateCallback {
        /**
         * Callbacks arrive on the updater's thread while the test reads the list, hence a
         * concurrent list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Counts down on a progress call with blocking false or on onError. Success tests check
         * that it does not count down within 500 ms.
         */
        final CountDownLatch failed = new CountDownLatch(1);

        @Override
        public void onUpdateNotify(int num, boolean blocking) {
            calls.add(num + "," + blocking);
            if (!blocking) {
                failed.countDown();
            }
        }

        @Override
        public void onError(String pack, String error) {
            calls.add("error " + pack);
            failed.countDown();
        }
    }

    private static byte[] firmware(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A varying pattern, so a lost or misplaced block changes the stored file. Example:
            // byte 1 is 1 * 31 + 7 = 38.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    private static void waitForFile(java.nio.file.Path path, byte[] content) throws Exception {
        // Polls every 50 ms, at most 200 times, about 10 seconds, until the file exists with
        // exactly this content. The final assert then reports any difference.
        for (int i = 0; i < 200 && !(Files.exists(path) && Arrays.equals(Files.readAllBytes(path), content)); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(content, Files.readAllBytes(path));
    }

    @Test
    public void deviceInfoCarriesEveryField() throws Exception {
        DeviceInfo info = terminal.getDeviceInfo();
        assertEquals("K21A00012345", info.getTermSN());
        assertEquals("00", info.getPrivatize());
        assertEquals("APP-1.0.3", info.getAppVersion());
        assertEquals(0, info.getDeviceStatus());
        assertEquals("K21 固件 V2.1.0", info.getFirmwareVersion());
        assertEquals("CSN0001", info.getCSN());
        assertEquals("FFFF9876543210E00001", info.getKSN());
        assertEquals("0A01", info.getProductID());
        assertEquals("0E07", info.getManufacturerID());
        assertEquals("PSN-20260001", info.getProduceSN());
        assertEquals("BOOT-1.2", info.getBootVersion());
        assertEquals("EVR-POS", info.getDeviceBlueName());
        assertEquals("0011223344AA", info.getDeviceBlueAddress());
        assertEquals("01000203", info.getHardwareVersion());
    }

    @Test
    public void resetReachesTheK21() throws Exception {
        // The requests.log file is removed before the reset; the 1D08 request is then expected to
        // have an empty body.
        Files.deleteIfExists(K21Stub.out("requests.log"));
        assertTrue(terminal.reset());
        assertEquals("", K21Stub.lastRequest("1D08"));
    }

    @Test
    public void voltageScalesTheAdcDigitsAndDoublesChannelOne() throws Exception {
        // Each channel's voltage comes back as a string with two decimals.
        assertEquals("1.65", terminal.getVolt(0));
        assertEquals("4.00", terminal.getVolt(1));
    }

    @Test
    public void firmwareUpdateSendsEveryBlockAndReportsProgress() throws Exception {
        byte[] data = firmware(7000);
        Recorder recorder = new Recorder();
        terminal.updateApp(new ByteArrayInputStream(data), recorder);
        waitForFile(K21Stub.out("firmware.bin"), data);
        assertFalse("no failure after the hash", recorder.failed.await(500, TimeUnit.MILLISECONDS));
        // A 7000-byte image gives three progress calls, all with blocking true and ending at 100.
        assertEquals(Arrays.asList("43,true", "87,true", "100,true"), recorder.calls);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
        // The 1D09 request starts with 030016 followed by the hex MD5 of the whole image.
        assertTrue(K21Stub.lastRequest("1D09").startsWith("030016" + com.evretec.utils.StringUtil.byte2HexStr(md5)));
    }

    @Test
    public void firmwareWhoseHashDoesNotMatchEndsInTheFailureCallback() throws Exception {
        // corrupt_uploads makes the hash check fail, so the last callback is 0 with blocking
        // false.
        K21Stub.setState("{\"corrupt_uploads\": true}");
        Recorder recorder = new Recorder();
        terminal.updateApp(new ByteArrayInputStream(firmware(4000)), recorder);
        assertTrue(recorder.failed.await(10, TimeUnit.SECONDS));
        assertEquals("0,false", recorder.calls.get(recorder.calls.size() - 1));
    }

    @Test
    public void firmwareUpdateRunsOnceAtATimeAndTakesMoreThanAMegabyte() throws Exception {
        byte[] data = firmware(1100000);
        Recorder recorder = new Recorder();
        terminal.updateApp(new ByteArrayInputStream(data), recorder);
        // A second update started while the first runs gets no callbacks of its own: only 100
        // calls arrive, and the stored file holds the 1,100,000-byte image, not the 3000-byte one.
        terminal.updateApp(new ByteArrayInputStream(firmware(3000)), recorder);
        waitForFile(K21Stub.out("firmware.bin"), data);
        assertFalse(recorder.failed.await(500, TimeUnit.MILLISECONDS));
        assertEquals(100, recorder.calls.size());
        assertEquals("100,true", recorder.calls.get(99));
    }

    @Test
    public void replyForAnotherStepEndsTheUpdate() throws Exception {
        // A reply tagged for another step ends the update with a single 0,false. The 300 ms sleep
        // checks that no later callback follows.
        K21Stub.setState("{\"upload_reply_tag\": 9}");
        Recorder recorder = new Recorder();
        terminal.updateApp(new ByteArrayInputStream(firmware(4000)), recorder);
        assertTrue(recorder.failed.await(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        assertEquals(Arrays.asList("0,false"), recorder.calls);
    }

    @Test
    public void unreadableStreamReportsErrorAndFreesTheUpdater() throws Exception {
        Recorder recorder = new Recorder();
        // A stream that throws IOException leads to onError with the exception's message, and a
        // later update still stores its file.
        terminal.updateApp(new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("unreadable");
            }
        }, recorder);
        assertTrue(recorder.failed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("error unreadable"), recorder.calls);
        byte[] data = firmware(2000);
        terminal.updateApp(new ByteArrayInputStream(data), new Recorder());
        waitForFile(K21Stub.out("firmware.bin"), data);
    }

    @Test
    public void updateWithoutStreamReportsError() throws Exception {
        Recorder recorder = new Recorder();
        // A null stream leads to onError with 02.
        terminal.updateApp(null, recorder);
        assertTrue(recorder.failed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("error 02"), recorder.calls);
    }

    @Test
    public void namedFileUpdateStoresTheFile() throws Exception {
        byte[] data = firmware(5000);
        Recorder recorder = new Recorder();
        // updateFile stores the upload under files/ with the name given.
        terminal.updateFile("logo.bin", new ByteArrayInputStream(data), recorder);
        waitForFile(K21Stub.out("files/logo.bin"), data);
        assertFalse(recorder.failed.await(500, TimeUnit.MILLISECONDS));
        assertEquals("100,true", recorder.calls.get(recorder.calls.size() - 1));
    }

    @Test
    public void updateModeIsEnteredWithSudoAndLeftByPowerCycle() throws Exception {
        // Entering update mode reports device status 1, and after exitUpdateModel the status is 0
        // again.
        DeviceInfo info = terminal.enterIntoUpdateModel();
        assertEquals(1, info.getDeviceStatus());
        terminal.exitUpdateModel();
        assertEquals(0, terminal.getDeviceInfo().getDeviceStatus());
    }

    @Test
    public void switchStateComesFromTheK21() throws Exception {
        // The switch state gives 1 by default, 0 for 00 and -1 for 07.
        assertEquals(1, terminal.updateSystem());
        K21Stub.setState("{\"switch\": \"00\"}");
        assertEquals(0, terminal.updateSystem());
        K21Stub.setState("{\"switch\": \"07\"}");
        assertEquals(-1, terminal.updateSystem());
    }

    @Test
    public void beepSendsTheFourValuesInBcd() throws Exception {
        assertTrue(terminal.setBeep(2700, 120, 15, 3));
        // Each value is sent as four BCD digits: 2700, 0120, 0015, 0003.
        assertEquals("2700012000150003", K21Stub.lastRequest("1D01"));
    }

    @Test
    public void indicatorLightSendsIndexAndMode() throws Exception {
        assertTrue(terminal.setIndicatorLight((byte) 1, (byte) TerminalController.MODEOPEN));
        // The request is the light index followed by the mode byte; the quick option call on
        // DeviceController sends the same command.
        assertEquals("0101", K21Stub.lastRequest("1D02"));
        assertTrue(DeviceController.getInstance().setOptionQuick((byte) 2, (byte) TerminalController.MODECLOSE));
        assertEquals("0202", K21Stub.lastRequest("1D02"));
    }

    @Test
    public void baudrateChangeReopensThePortForTheNextCommand() throws Exception {
        try {
            // After switching the baud rate, setBaudrate(2) succeeds and leaves the port open,
            // while 9 is refused. The finally block puts the default rate back for the tests that
            // follow.
            TerminalController.changeBaudrate(115200);
            assertTrue(terminal.setBaudrate(2));
            assertTrue(SerialCommand.getInstance().isOpen());
            assertFalse(terminal.setBaudrate(9));
        } finally {
            com.evretec.command.BaseCommand.setNormalBaudrateModel();
            TerminalController.changeBaudrate(com.evretec.command.BaseCommand.getDefaultBaudrate());
            com.evretec.command.BaseCommand.setNormalBaudrateModel();
        }
    }

    @Test
    public void productStringIsStoredAndReadBack() throws Exception {
        // The CSN is written and read back unchanged, Chinese text included, while PN already
        // holds PN-0001.
        assertTrue(terminal.setProductCmd(TerminalController.PRODUCT_CSN, "终端-CSN-42"));
        assertEquals("终端-CSN-42", terminal.getProductCmd(TerminalController.PRODUCT_CSN));
        assertEquals("PN-0001", terminal.getProductCmd(TerminalController.PRODUCT_PN));
    }

    @Test
    public void responseTestsEchoAndReadExtendedInfo() throws Exception {
        byte[] sent = {1, 2, 3, (byte) 0xFE};
        // responseTest echoes its bytes; responseTest1(2) returns 1 to 5.
        assertArrayEquals(sent, terminal.responseTest(sent));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, terminal.responseTest1((byte) 2));
    }

    @Test
    public void autoRunAndFormatAreAcknowledged() throws Exception {
        assertTrue(terminal.setAutoRunCheckself(1));
        assertEquals("01", K21Stub.lastRequest("FE01"));
        assertTrue(terminal.setAutoRunApp(0));
        assertEquals("00", K21Stub.lastRequest("FE02"));
        assertTrue(terminal.formatSystemFile());
        // An 05 error on FE03 makes formatSystemFile return false rather than throw.
        K21Stub.setState("{\"fail\": {\"FE03\": \"05\"}}");
        assertFalse(terminal.formatSystemFile());
    }

    @Test
    public void transmitReturnsTheEightBytesComputedFromTheBody() throws Exception {
        // The reply is the first 8 bytes of the body's SHA-256. The request starts with the three
        // byte arguments, 010203, then 0234, the body length 234 in BCD digits.
        byte[] body = new byte[234];
        Arrays.fill(body, (byte) 0x5A);
        byte[] reply = DeviceCommand.getInstance().transmit((byte) 1, (byte) 2, (byte) 3, body);
        byte[] expected = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(body), 8);
        assertArrayEquals(expected, reply);
        assertTrue(K21Stub.lastRequest("1A05").startsWith("0102030234"));
    }

    @Test
    public void payloadIsSentWithStepAndLastFlag() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> calls = new CopyOnWriteArrayList<>();
        OnUpdateCallback callback = new OnUpdateCallback() {
            @Override
            public void onUpdateNotify(int num, boolean blocking) {
                calls.add(num + "," + blocking);
                done.countDown();
            }

            @Override
            public void onError(String pack, String error) {
                calls.add("error " + pack);
                done.countDown();
            }
        };
        // The request is the data length 0002, the data 1122, the step 12 as 0012, and the last
        // flag 01. The callback gets one call with the step and blocking true.
        DeviceController.getInstance().sendPayload(new byte[]{0x11, 0x22}, 12, 1, callback);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("12,true"), calls);
        assertEquals("0002112200120" + "1", K21Stub.lastRequest("1DAB"));
    }

    @Test
    public void payloadRejectedByTheK21GoesToOnError() throws Exception {
        // A 31 error on 1DAB reaches onError with 31 instead of a progress call.
        K21Stub.setState("{\"fail\": {\"1DAB\": \"31\"}}");
        Recorder recorder = new Recorder();
        DeviceController.getInstance().sendPayload(new byte[]{1}, 1, 0, recorder);
        assertTrue(recorder.failed.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("error 31"), recorder.calls);
    }

    @Test
    public void errorCodeFromTheK21BecomesTheExceptionCode() throws Exception {
        // The code set in the fail entry becomes the SDKException's error code.
        K21Stub.setState("{\"fail\": {\"1D08\": \"12\"}}");
        try {
            terminal.reset();
            fail();
        } catch (SDKException e) {
            assertEquals("12", e.getErrCode());
        }
    }

    @Test
    public void noReplyWhilePoweredOffIsTimeout() throws Exception {
        // With the K21 powered off no reply comes, and reset fails with 07. Power is restored in
        // finally, and a reset afterwards must succeed.
        K21GpioController gpio = new K21GpioController();
        gpio.K21PowerOff();
        try {
            Thread.sleep(100);
            terminal.reset();
            fail();
        } catch (SDKException e) {
            assertEquals("07", e.getErrCode());
        } finally {
            gpio.K21PowerOn();
            Thread.sleep(100);
        }
        assertTrue(terminal.reset());
    }

    @Test
    public void stopEndsAWaitingCommandUntilStart() throws Exception {
        K21GpioController gpio = new K21GpioController();
        gpio.K21PowerOff();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Thread.sleep(100);
            // The reset blocks waiting for a reply from the powered-off K21, and stop ends it with
            // ERR_STOPPED. start in finally allows commands again, which the last reset checks.
            Future<Boolean> reset = executor.submit(() -> DeviceController.getInstance().reset());
            Thread.sleep(300);
            DeviceController.getInstance().stop();
            try {
                reset.get(1, TimeUnit.SECONDS);
                fail();
            } catch (ExecutionException e) {
                assertEquals(SerialCommand.ERR_STOPPED, ((SDKException) e.getCause()).getErrCode());
            }
        } finally {
            DeviceController.getInstance().start();
            gpio.K21PowerOn();
            Thread.sleep(100);
            executor.shutdownNow();
        }
        assertTrue(terminal.reset());
    }
}
