/*
 * Drives the IC, RF, ID-card, magnetic-card and scanner controllers by setting the JSON state of
 * K21Stub before each call and checking what the controllers return. Requests the controllers send
 * are read back with K21Stub.lastRequest under their command code, for example E104 or D107. setUp
 * restarts K21Stub with an empty state before every test, so no card is present unless a test puts
 * one in. Device errors arrive as SDKException, and assertCode checks their error code.
 */
package com.evretec.controller;

import com.evretec.K21Stub;
import com.evretec.command.RespResult;
import com.evretec.command.magcard.CardInfo;
import com.evretec.command.magcard.MagCardCommand;
import com.evretec.command.rf.CommandFrame;
import com.evretec.entity.IDCardInfo;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CardControllersTest {
    /**
     * Slot used for every IC power, APDU and SAM call in this class.
     */
    private static final ICCardController.CardType SLOT = ICCardController.CardType.ICC_CARD_0;
    /**
     * Template for an ID card in the state JSON; String.format fills gender, then nation. The
     * tests show "1" reading back as 男, "2" as 女, nation "01" as 汉, "03" as 回, and an unknown "XX"
     * as an empty string.
     */
    private static final String ID_CARD = "{\"id_card\": {\"present\": true, \"gender\": \"%s\", \"nation\": \"%s\"}}";

    @Before
    public void setUp() throws Exception {
        // An empty state means no IC, RF, ID or magnetic card and no scanned code; each test adds
        // what it needs with setState.
        K21Stub.start("{}");
    }

    /**
     * Passes only when the call throws SDKException carrying the expected code. The AssertionError
     * from fail is an Error, not an Exception, so it is not caught below and still fails the test.
     * Any other exception is rethrown as AssertionError with it as the cause.
     */
    private static void assertCode(String code, ThrowingCall call) {
        try {
            call.run();
            fail("no SDKException");
        } catch (SDKException e) {
            assertEquals(code, e.getErrCode());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to assertCode, which Runnable cannot
     * do.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void icCardPowersUpAndAnswersApdus() throws Exception {
        K21Stub.setState("{\"ic_card\": {\"present\": true, \"mode\": 2}}");
        ICCardController ic = ICCardController.getInstance();
        // With a card present, checkCard answers a single zero byte.
        assertArrayEquals(new byte[]{0}, ic.checkCard(SLOT, 0));
        assertEquals("3B6800000073C84013009000", StringUtil.byte2HexStr(ic.iccPowerUp(SLOT)));
        RespResult reply = ic.isoCommand(SLOT, StringUtil.hexStr2Bytes("0084000008"));
        assertEquals("0", reply.getRespCode());
        assertEquals("11223344556677889000", StringUtil.byte2HexStr(reply.getParams()));
        // The status reported is the mode value placed in the state, 2 here.
        assertEquals(2, ic.checkICCardStatus());
        assertTrue(ic.iccPowerDown(SLOT));
        assertEquals("00", K21Stub.lastRequest("E104"));
    }

    @Test
    public void apduWithoutCardHasNoParamsAndGives21() throws Exception {
        // With no card inserted, an APDU fails with code 21 and power-up fails with code 36.
        assertCode("21", () -> ICCardController.getInstance().isoCommand(SLOT, new byte[]{0, (byte) 0x84, 0, 0, 8}));
        assertCode("36", () -> ICCardController.getInstance().iccPowerUp(SLOT));
    }

    @Test
    public void rfCheckReturnsTheFrameOrNull() throws Exception {
        // No RF card gives null rather than an exception.
        assertNull(ICCardController.getInstance().checkRFCard());
        K21Stub.setState("{\"rf_card\": {\"present\": true}}");
        CommandFrame frame = ICCardController.getInstance().checkRFCard();
        // Only present is set, so type 4, subtype 1 and this payload are what K21Stub returns when
        // nothing else is given.
        assertEquals(4, frame.getType());
        assertEquals(1, frame.getSubtype());
        assertEquals("04A1B2C3D4", StringUtil.byte2HexStr(frame.getPayload()));
    }

    @Test
    public void idCardIsReadWithEveryFieldAndPhoto() throws Exception {
        K21Stub.setState(String.format(ID_CARD, "1", "01"));
        IDCardController id = IDCardController.getInstance();
        assertTrue(id.isPowerUpForIDCard());
        IDCardInfo info = id.readIDCard(5);
        assertEquals("张三", info.getName());
        assertEquals("男", info.getGender());
        assertEquals("汉", info.getNation());
        assertEquals("19900101", info.getBirthday());
        assertEquals("北京市东城区长安街1号", info.getAddress());
        assertEquals("110101199001011234", info.getCardNum());
        assertEquals("北京市公安局东城分局", info.getRegistInstitution());
        assertEquals("20200101", info.getValidStartDate());
        assertEquals("20400101", info.getValidEndDate());
        // The photo bytes must decode as an image of 102 by 126 pixels.
        android.graphics.Bitmap photo = android.graphics.BitmapFactory.decodeByteArray(info.getPhoto(), 0, info.getPhoto().length);
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
    }

    @Test
    public void genderTwoIsFemaleAndAnUnknownNationIsEmpty() throws Exception {
        K21Stub.setState(String.format(ID_CARD, "2", "XX"));
        // searchCard returns the same decoded fields as readIDCard.
        IDCardInfo info = IDCardController.getInstance().searchCard();
        assertEquals("女", info.getGender());
        assertEquals("", info.getNation());
    }

    @Test
    public void readIDCard2WaitsUntilACardIsPutIn() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<IDCardInfo> read = executor.submit(() -> IDCardController.getInstance().readIDCard2(5));
            // After 400 ms with no card the read must still be waiting. The card is added only
            // after this check, and get with a 5 second bound then collects the result.
            Thread.sleep(400);
            assertFalse(read.isDone());
            // The card goes in: the stand-in's state says so.
            K21Stub.setState(String.format(ID_CARD, "1", "03"));
            IDCardInfo info = read.get(5, TimeUnit.SECONDS);
            assertEquals("回", info.getNation());
        } finally {
            // shutdownNow interrupts the reader thread if an assertion fails before it finishes.
            executor.shutdownNow();
        }
    }

    @Test
    public void idReaderStatusAndSamCommand() throws Exception {
        IDCardController id = IDCardController.getInstance();
        assertTrue(id.powerOn());
        assertTrue(id.powerOff());
        assertFalse(id.isReady());
        assertNull(id.searchCard());
        // With no card and a wait of 0, readIDCard2 fails with code 07 instead of blocking.
        assertCode("07", () -> id.readIDCard2(0));
        assertEquals("00A1B2C3D49000",
                StringUtil.byte2HexStr(id.SAMCommond(SLOT, (byte) 3, StringUtil.hexStr2Bytes("0084000004"))));
    }

    @Test
    public void emptyReplyGives21() throws Exception {
        // The fail entry makes the E109 request get a 00 reply, which isPowerUpForIDCard reports
        // as code 21.
        K21Stub.setState("{\"fail\": {\"E109\": \"00\"}}");
        assertCode("21", () -> IDCardController.getInstance().isPowerUpForIDCard());
    }

    @Test
    public void magCardReaderReadsTheSwipedCard() throws Exception {
        MagCardController mag = MagCardController.getInstance();
        // With no card state set, search(10) returns 3.
        assertEquals(3, mag.search(10));
        mag.openMagCardReader();
        // Opening sends 01 under D107, and closing at the end sends 00.
        assertEquals("01", K21Stub.lastRequest("D107"));
        // The swipe status is 1 before a swipe and 0 once the state says a card was swiped.
        assertEquals(1, mag.getSwipingCardStatus());
        K21Stub.setState("{\"mag_card\": {\"swiped\": true}}");
        assertEquals(0, mag.getSwipingCardStatus());
        CardInfo card = mag.read();
        assertEquals("6222021234567890123", card.getPan());
        // Track one comes back as the hex of the track text's bytes, while tracks two and three
        // come back as plain text.
        assertEquals(StringUtil.byte2HexStr("B6222021234567890123^ZHANG/SAN^2812101".getBytes()), card.getOneTrack());
        assertEquals("6222021234567890123=28121010000000000", card.getTwoTrack());
        assertTrue(card.getThreeTrack().startsWith("996222021234567890123="));
        // panHash is the hex SHA-1 of the PAN's bytes.
        assertEquals(StringUtil.byte2HexStr(java.security.MessageDigest.getInstance("SHA-1")
                .digest("6222021234567890123".getBytes())), card.getPanHash());
        mag.colsedMagCardReader();
        assertEquals("00", K21Stub.lastRequest("D107"));
    }

    @Test
    public void readCardWaitsAsLongAsTheSwipeTimeout() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<CardInfo> read = executor.submit(() -> MagCardCommand.getInstance().readCard((byte) 7, 5));
            // The swipe comes 2.5 seconds into a 5 second timeout, so readCard must still be
            // waiting then and return the swiped card.
            Thread.sleep(2500);
            K21Stub.setState("{\"mag_card\": {\"swiped\": true}}");
            assertEquals("6222021234567890123", read.get(5, TimeUnit.SECONDS).getPan());
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    public void readCardFullReturnsExpiryTypeAndKsn() throws Exception {
        // track1 is empty here, so getOneTrack returns null, and card_type 6 reads back as
        // CardType.IC.
        K21Stub.setState("{\"mag_card\": {\"swiped\": true, \"pan\": \"4111111111111111\", \"track1\": \"\","
                + " \"track2\": \"4111111111111111=2512\", \"track3\": \"\", \"expiry\": \"2512\", \"card_type\": 6,"
                + " \"ksn\": \"0102030405060708090A\", \"extras\": \"BEEF\"}}");
        CardInfo card = MagCardCommand.getInstance().readCardFull((byte) 0, (byte) 0, new byte[10], (byte) 7,
                (byte) 12, new byte[]{1, 2}, new byte[8], new byte[12], (byte) 1, new byte[]{9, 9, 9});
        assertEquals("4111111111111111", card.getPan());
        assertNull(card.getOneTrack());
        assertEquals("4111111111111111=2512", card.getTwoTrack());
        assertEquals("2512", card.getExpiryDate());
        assertEquals(CardInfo.CardType.IC, card.getCardType());
        assertEquals("0102030405060708090A", card.getKSN());
        assertEquals("BEEF", card.getExtras());
        // The request ends with the flag byte 01, a two-byte length 0003 and the three 09 bytes of
        // the last array argument.
        assertTrue(K21Stub.lastRequest("D105").endsWith("010003090909"));
    }

    @Test
    public void readCardFullRejectsWrongSizesWith02() {
        // The third argument is 9 bytes here against 10 in the call above, which is rejected with
        // code 02.
        assertCode("02", () -> MagCardCommand.getInstance().readCardFull((byte) 0, (byte) 0, new byte[9], (byte) 0,
                (byte) 0, null, new byte[8], new byte[12], (byte) 0, null));
    }

    @Test
    public void scannerReturnsTheCode() throws Exception {
        ScannerController scanner = ScannerController.getInstance();
        // scan returns null until a code is in the state.
        assertNull(scanner.scan());
        K21Stub.setState("{\"scanner\": {\"code\": \"https://pay.example/qr/42\"}}");
        assertEquals("https://pay.example/qr/42", new String(scanner.QRCode((byte) 3)));
        // scan's reply starts with two bytes that print as hex 0025 for this 25-character code,
        // followed by the code itself, so the length is read at offset 0 and the text from offset
        // 2.
        assertEquals("0025https://pay.example/qr/42", StringUtil.byte2HexStr(java.util.Arrays.copyOf(scanner.scan(), 2))
                + new String(scanner.scan(), 2, 25));
        assertTrue(scanner.close());
    }
}
