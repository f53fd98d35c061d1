/*
 * Checks that CardReaderController.searchCard hands each detected card to the callback for its
 * kind. The callbacks push short strings onto a blocking queue, and next waits up to 5 seconds for
 * one, so the results of the asynchronous search can be asserted in order. The first searchCard
 * argument selects the readers: in these tests 1 gives the magnetic callback, 2 the IC callback, 4
 * the RF callback and 7 all of them.
 */
package com.evretec.controller;

import com.evretec.K21Stub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CardReaderControllerTest {
    /**
     * The controller is a singleton shared by all tests, so setUp sets the callbacks again each
     * time and tearDown stops any search still running.
     */
    private final CardReaderController reader = CardReaderController.getInstance();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        K21Stub.start("{}");
        reader.setMagCardSearchCallback(code -> results.add("mag " + code));
        reader.setIcCardSearchCallback(code -> results.add("ic " + code));
        // Records the code, the type and the payload as hex; null data is recorded as "null".
        reader.setRfSearchCallback((code, type, data) ->
                results.add("rf " + code + " " + type + " " + (data == null ? null : com.evretec.utils.StringUtil.byte2HexStr(data))));
    }

    @After
    public void tearDown() throws Exception {
        reader.stopSearch(7);
        // Gives the search thread time to end before the next test starts a new one.
        Thread.sleep(200);
    }

    private String next() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void swipedCardGoesToTheMagneticCallback() throws Exception {
        K21Stub.setState("{\"mag_card\": {\"swiped\": true}}");
        reader.searchCard(7, 5);
        assertEquals("mag 0", next());
        // Searching with 7 includes the magnetic reader and sends 01 under D107.
        assertEquals("01", K21Stub.lastRequest("D107"));
    }

    @Test
    public void insertedIcCardGoesToTheIcCallback() throws Exception {
        K21Stub.setState("{\"ic_card\": {\"present\": true, \"mode\": 4}}");
        reader.searchCard(2, 5);
        // An IC card in mode 4 reports code 2, and the same card in mode 2 reports code 0.
        assertEquals("ic 2", next());
        K21Stub.setState("{\"ic_card\": {\"present\": true, \"mode\": 2}}");
        reader.searchCard(2, 5);
        assertEquals("ic 0", next());
    }

    @Test
    public void rfCardGoesToTheRfCallbackWithTypeAndPayload() throws Exception {
        K21Stub.setState("{\"rf_card\": {\"present\": true, \"subtype\": 3, \"payload\": \"A1B2C3\"}}");
        reader.searchCard(4, 5);
        assertEquals("rf 0 3 A1B2C3", next());
    }

    @Test
    public void nothingBeforeTheTimeoutIsOvertime() throws Exception {
        reader.searchCard(1, 1);
        // With nothing presented and a 1 second timeout, the magnetic callback gets code 1.
        assertEquals("mag 1", next());
    }

    @Test
    public void stopSearchEndsTheSearch() throws Exception {
        // A timeout of 0 keeps the search running until stopSearch. After the stop, cards added to
        // the state must produce no callback within 500 ms.
        reader.searchCard(7, 0);
        Thread.sleep(200);
        reader.stopSearch(7);
        Thread.sleep(200);
        K21Stub.setState("{\"mag_card\": {\"swiped\": true}, \"ic_card\": {\"present\": true}}");
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
        reader.closeCardReader();
        // closeCardReader sends D102 with an empty body.
        assertEquals("", K21Stub.lastRequest("D102"));
    }
}
