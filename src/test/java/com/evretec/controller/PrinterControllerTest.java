/*
 * Checks PrinterController, whose commands go to the K21 and are read back with lastRequest under
 * their command code. K21Stub writes the printed text to print.txt and the printed dots to
 * paper(), 48 bytes per row. On success the print methods return 0 and the settings methods return
 * true. A printer status byte from the state comes back as a code, and bad arguments raise
 * SDKException.
 */
package com.evretec.controller;

import com.evretec.K21Stub;
import com.evretec.exception.SDKException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PrinterControllerTest {
    private final PrinterController printer = PrinterController.getInstance();

    @Before
    public void setUp() throws Exception {
        K21Stub.start("{}");
    }

    /**
     * print.txt keeps every job, so its last line belongs to the latest one.
     */
    private static String lastPrintedLine() throws Exception {
        List<String> lines = Files.readAllLines(K21Stub.out("print.txt"), StandardCharsets.UTF_8);
        return lines.get(lines.size() - 1);
    }

    @Test
    public void textAndScriptArePrintedAsGbkText() throws Exception {
        assertEquals(0, printer.printString("合计 10.00 元"));
        assertEquals("合计 10.00 元", lastPrintedLine());
        // printString and printScript both send 1B50, and their requests differ in the leading
        // bytes, 5AFF00 and 4AFF00.
        assertTrue(K21Stub.lastRequest("1B50").startsWith("5AFF00"));
        assertEquals(0, printer.printScript("欢迎光临"));
        assertEquals("欢迎光临", lastPrintedLine());
        assertTrue(K21Stub.lastRequest("1B50").startsWith("4AFF00"));
    }

    @Test
    public void blackStoredImageAndBitmapPutRowsOnThePaper() throws Exception {
        int before = K21Stub.paper().length;
        assertEquals(0, printer.printBlack());
        byte[] paper = K21Stub.paper();
        // printBlack adds 8 rows of 48 bytes, all 0xFF.
        assertEquals(before + 8 * 48, paper.length);
        assertEquals((byte) 0xFF, paper[paper.length - 1]);

        before = paper.length;
        assertEquals(0, printer.printImg(100, 20, 3));
        assertTrue(K21Stub.lastRequest("1B50").startsWith("FFFF000006010400200003"));
        // The 20 rows added match the height argument of printImg.
        assertEquals(before + 20 * 48, K21Stub.paper().length);

        // 128 dots wide makes 16 bytes per row, over 10 rows.
        byte[] bitmap = new byte[16 * 10];
        Arrays.fill(bitmap, (byte) 0x81);
        before = K21Stub.paper().length;
        assertEquals(0, printer.printBitmap(128, 10, 0, bitmap));
        paper = K21Stub.paper();
        assertEquals(before + 10 * 48, paper.length);
        // Each bitmap row starts at the left of a 48-byte paper row, so byte 15 is the last bitmap
        // byte and byte 16 is zero padding.
        assertEquals((byte) 0x81, paper[before + 15]);
        assertEquals(0, paper[before + 16]);
    }

    @Test
    public void barcodesCarryTheirText() throws Exception {
        assertEquals(0, printer.printDimensionalBarCode(1, 2, 200, PrinterController.ALGORITHM_QRCODE, "订单 42"));
        assertEquals("[2D] 订单 42", lastPrintedLine());
        assertTrue(K21Stub.lastRequest("1B57").startsWith("01020200FF"));
        assertEquals(0, printer.printDimensionalBarCodeUTF8(1, 2, 200, PrinterController.ALGORITHM_QRCODE, "订单 43"));
        assertEquals("[2D] 订单 43", lastPrintedLine());
        assertEquals(0, printer.printBarCode(PrinterController.ALGORITHM_CODE128B, 2, 60, "ABC-123"));
        assertEquals("[1D] ABC-123", lastPrintedLine());
        // 3C is the height 60 in hex, and 08 counts the seven characters plus the trailing 00
        // after their ASCII bytes.
        assertEquals("01023C0008" + "4142432D31323300", K21Stub.lastRequest("1B58"));
    }

    @Test
    public void settingsReachThePrinter() throws Exception {
        assertTrue(printer.initPrinter());
        int before = K21Stub.paper().length;
        assertTrue(printer.takePaperLine(5));
        // The feed count ends the request: 4C05 for 5 lines forward, which add 5 rows, and 4202
        // for 2 lines back.
        assertEquals("4C05", K21Stub.lastRequest("1B46"));
        assertEquals(before + 5 * 48, K21Stub.paper().length);
        assertTrue(printer.takeBackPaperLine(2));
        assertEquals("4202", K21Stub.lastRequest("1B46"));
        assertTrue(printer.setFont(PrinterController.FONT_HZ24ST_ASC12x24E));
        assertEquals("04", K21Stub.lastRequest("1B53"));
        assertTrue(printer.setAligning(PrinterController.ALIGN_TYPE_CENTER));
        assertEquals("02", K21Stub.lastRequest("1B54"));
        assertTrue(printer.setPrinterParam(PrinterController.PrinterAttribute.PRN_GRAYSET, 6));
        assertEquals("0706", K21Stub.lastRequest("1B51"));
        assertTrue(printer.setUnderscore(PrinterController.UNDERSCORE_STATUS_OPEN));
        assertEquals("01", K21Stub.lastRequest("1B56"));
        K21Stub.setState("{\"printer\": {\"status\": 8}}");
        // Status 8 comes back unchanged from both getPrinterStatus and checkBlackmark.
        assertEquals(8, printer.getPrinterStatus());
        assertEquals(8, printer.checkBlackmark());
    }

    @Test
    public void statusBytesMapToTheirCodes() throws Exception {
        // Each pair is a status byte and the value printString must return. 0x03 matches none of
        // the single bits listed and gives -1.
        int[][] cases = {{0x08, 8}, {0x10, 16}, {0x20, 32}, {0x40, 64}, {0x80, 128}, {0x03, -1}};
        for (int[] c : cases) {
            K21Stub.setState("{\"printer\": {\"status\": " + c[0] + "}}");
            assertEquals(c[1], printer.printString("x"));
        }
    }

    @Test
    public void wrongArgumentsAreRejected() throws Exception {
        try {
            printer.printString(null);
            fail();
        } catch (SDKException e) {
            assertEquals("02", e.getErrCode());
        }
        try {
            // A width of 385 is past the 384-dot row and gives code 22.
            printer.printBitmap(385, 10, 0, new byte[10]);
            fail();
        } catch (SDKException e) {
            assertEquals("22", e.getErrCode());
        }
    }
}
