/*
 * Checks Printer2Controller, which draws text into dot rows sent to the K21. Each test compares
 * the bytes that K21Stub.paper() gains during a job: a row is 48 bytes, 384 dots, with the most
 * significant bit of each byte the leftmost dot. print appends text and runs startPrint, dot reads
 * one dot, and span and rowsWithTwoStrokes measure where the glyphs fall. setUp calls initPrinter
 * before every test.
 */
package com.evretec.controller;

import com.evretec.K21Stub;
import com.evretec.command.printer.PrintRespCode;
import com.evretec.exception.SDKException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class Printer2ControllerTest {
    /**
     * Bytes per printed row: 384 dots divided by 8.
     */
    private static final int ROW = 48;
    private final Printer2Controller printer = Printer2Controller.getInstance();

    @Before
    public void setUp() throws Exception {
        K21Stub.start("{}");
        assertTrue(printer.initPrinter());
    }

    /** Prints text and returns the rows it added to the paper. */
    private byte[] print(String text) throws Exception {
        // The paper keeps every earlier job, so its length is taken first and only the rows added
        // after it are returned.
        int before = K21Stub.paper().length;
        assertEquals(0, printer.appendPrintString(text));
        assertEquals(PrintRespCode.Print_Success, printer.startPrint());
        byte[] paper = K21Stub.paper();
        return Arrays.copyOfRange(paper, before, paper.length);
    }

    private static boolean dot(byte[] rows, int row, int column) {
        // Example: row 2, column 10 reads byte 2 * 48 + 1 = 97 with mask 0x80 >> 2 = 0x20.
        return (rows[row * ROW + column / 8] & (0x80 >> (column % 8))) != 0;
    }

    /** The first and last column with a dot in the rows given. */
    private static int[] span(byte[] rows, int fromRow, int toRow) {
        int first = -1;
        int last = -1;
        for (int r = fromRow; r < toRow; r++) {
            for (int c = 0; c < 384; c++) {
                if (dot(rows, r, c)) {
                    // Takes c when no dot was seen yet (first is -1) or c lies further left.
                    first = first < 0 || c < first ? c : first;
                    last = Math.max(last, c);
                }
            }
        }
        // Both values stay -1 when the rows hold no dot.
        return new int[]{first, last};
    }

    @Test
    public void lastLineWithoutNewlineIsPrinted() throws Exception {
        byte[] rows = print("Total 10");
        // One line of text takes 27 rows. Its dots start before column 12 and end before column
        // 96, the width of eight 12-dot cells for the 8 characters.
        assertEquals(27 * ROW, rows.length);
        int[] span = span(rows, 0, 24);
        assertTrue(span[0] >= 0 && span[0] < 12);
        assertTrue(span[1] < 8 * 12);
        // "a\nb" prints two lines, 54 rows, while a trailing newline adds no empty line.
        assertEquals(54 * ROW, print("a\nb").length);
        assertEquals(27 * ROW, print("a\n").length);
    }

    @Test
    public void chineseTextIsDrawnInWideCells() throws Exception {
        byte[] rows = print("收款");
        int[] span = span(rows, 0, 24);
        // Two Chinese characters end between columns 24 and 47, so each takes a 24-dot cell, twice
        // the 12-dot Latin cell.
        assertTrue(span[1] >= 24 && span[1] < 48);
    }

    /** Rows of a glyph cell, height by width dots, whose dots make two separate strokes or more. */
    private static int rowsWithTwoStrokes(byte[] rows, int height, int width) {
        int count = 0;
        for (int r = 0; r < height; r++) {
            int strokes = 0;
            for (int c = 0; c < width; c++) {
                // Counts a new stroke at each dot whose left neighbour is empty or which sits in
                // column 0. Example: dots at columns 1 to 2 and 9 to 10 give 2.
                strokes += dot(rows, r, c) && (c == 0 || !dot(rows, r, c - 1)) ? 1 : 0;
            }
            count += strokes >= 2 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void latinCapitalsFitTheirHalfWidthCells() throws Exception {
        // H has two uprights, so at least half the rows of its 24 by 12 cell must show two strokes
        // inside those 12 columns. After the font change, the same must hold in a 32 by 16 cell.
        assertTrue(rowsWithTwoStrokes(print("H"), 24, 12) >= 12);
        printer.setFont(Printer2Controller.FONT_HZ32ST_ASC16x32E);
        assertTrue(rowsWithTwoStrokes(print("H"), 32, 16) >= 16);
    }

    @Test
    public void alignmentMovesTheText() throws Exception {
        printer.setAligning(Printer2Controller.ALIGN_TYPE_RIGHT);
        int[] right = span(print("II"), 0, 24);
        // Right alignment puts the first dot of two 12-dot cells at column 360 or beyond. Centring
        // keeps the dots between columns 180 and 203, around the middle column 192.
        assertTrue(right[0] >= 384 - 24);
        printer.setAligning(Printer2Controller.ALIGN_TYPE_CENTER);
        int[] center = span(print("II"), 0, 24);
        assertTrue(center[0] >= 180 && center[1] < 204);
    }

    @Test
    public void underlineAndReverseChangeTheCells() throws Exception {
        byte[] plain = print("-");
        // The \l markers underline the enclosed text, which fills rows 22 and 23 of the cell,
        // while a plain dash has nothing in row 23.
        byte[] underlined = print("\\l-\\l");
        for (int c = 0; c < 12; c++) {
            assertFalse(dot(plain, 23, c));
            assertTrue(dot(underlined, 22, c) && dot(underlined, 23, c));
        }
        byte[] reversed = print("\\u \\u");
        for (int c = 0; c < 12; c++) {
            assertTrue(dot(reversed, 0, c));
        }
        assertFalse(dot(reversed, 0, 12));
        // Bold text between \b markers still takes one 27-row line.
        assertEquals(27 * ROW, print("\\bB\\b").length);
    }

    @Test
    public void printBlackSendsNBlocks() throws Exception {
        int before = K21Stub.paper().length;
        assertEquals(0, printer.printBlack(3));
        byte[] paper = K21Stub.paper();
        // Each block is 72 rows of 48 bytes, so 3 blocks add 3 * 72 * 48 bytes, all 0xFF.
        assertEquals(before + 3 * 72 * ROW, paper.length);
        for (int i = before; i < paper.length; i++) {
            assertEquals((byte) 0xFF, paper[i]);
        }
    }

    @Test
    public void statusBytesMapToPrintRespCodes() throws Exception {
        // The status bytes and the codes are paired by index. 0x01 is not one of the listed bits
        // and maps to print_Unknow.
        int[] status = {0x00, 0x08, 0x10, 0x20, 0x40, 0x80, 0x01};
        PrintRespCode[] codes = {PrintRespCode.Print_Success, PrintRespCode.Printer_PaperLack,
                PrintRespCode.Printer_PaperTypeError, PrintRespCode.Printre_TooHot, PrintRespCode.Printer_Busy,
                PrintRespCode.Printer_Vol_TooLow, PrintRespCode.print_Unknow};
        for (int i = 0; i < status.length; i++) {
            K21Stub.setState("{\"printer\": {\"status\": " + status[i] + "}}");
            assertEquals(codes[i], printer.printBlack());
        }
        // The state still holds status 0x01 from the loop, so startPrint gives print_Unknow too.
        printer.appendPrintString("x");
        assertEquals(PrintRespCode.print_Unknow, printer.startPrint());
    }

    @Test
    public void nothingAppendedIsNoContent() throws Exception {
        print("x");
        // The earlier job used up the appended text, so a second startPrint has no content.
        assertEquals(PrintRespCode.Print_NO_CONTENT, printer.startPrint());
    }

    @Test
    public void wrongArgumentsAreRejected() throws Exception {
        try {
            printer.printScript(null);
            fail();
        } catch (SDKException e) {
            assertEquals("02", e.getErrCode());
        }
        try {
            // A width of 385 is one dot wider than a 384-dot row and is rejected with code 22.
            printer.printImg(385, 10, 1);
            fail();
        } catch (SDKException e) {
            assertEquals("22", e.getErrCode());
        }
    }

    @Test
    public void fontThatCannotLoadIsNoTtf() throws Exception {
        // The font path and both load flags are private static fields changed through reflection.
        // Clearing the flags makes initPrinter load the font again from the missing path.
        Field normal = Printer2Controller.class.getDeclaredField("normalTTFPath");
        Field[] flags = {Printer2Controller.class.getDeclaredField("isInitFontPath"),
                Printer2Controller.class.getDeclaredField("isInitNormalFontPath")};
        normal.setAccessible(true);
        String path = (String) normal.get(null);
        try {
            normal.set(null, "system/fonts/missing.ttf");
            for (Field flag : flags) {
                flag.setAccessible(true);
                flag.set(null, false);
            }
            printer.initPrinter();
            printer.appendPrintString("x");
            assertEquals(PrintRespCode.Printer_NO_TTF, printer.startPrint());
        } finally {
            normal.set(null, path);
            printer.initPrinter();
            flags[0].set(null, true);
            printer.startPrint(); // the line kept from the failed job
        }
    }
}
