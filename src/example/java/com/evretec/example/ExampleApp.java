package com.evretec.example;

import android.content.Context;

import com.evretec.command.magcard.CardInfo;
import com.evretec.command.printer.PrintRespCode;
import com.evretec.controller.CardReaderController;
import com.evretec.controller.IDCardController;
import com.evretec.controller.MagCardController;
import com.evretec.controller.Printer2Controller;
import com.evretec.controller.TerminalController;
import com.evretec.entity.IDCardInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the SDK, run under Robolectric against the stand-in K21
 * (see the README for the command). It puts cards in by writing the stand-in's state file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /** The stand-in's default state file, seen from stubs/ (the working directory). */
    private static final String STATE = "out/state.json";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    /** Puts a card in the stand-in K21's reader or takes it out: its state file says what is there. */
    private static void reader(String what, String state) throws Exception {
        say(what + ": writing " + state + " to the stand-in's state file");
        Files.write(Paths.get(STATE), state.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        say("device info: " + TerminalController.getInstance(app).getDeviceInfo());

        Printer2Controller printer = Printer2Controller.getInstance(app);
        printer.initPrinter();
        printer.appendPrintString("收款金额: 12.50 元\nThank you!");
        PrintRespCode printed = printer.startPrint();
        say("receipt: " + printed + " (the paper is stubs/out/paper.png)");

        BlockingQueue<Integer> found = new ArrayBlockingQueue<>(1);
        CardReaderController reader = CardReaderController.getInstance(app);
        reader.setMagCardSearchCallback(found::offer);
        reader("swiping a card", "{\"mag_card\": {\"swiped\": true}}");
        reader.searchCard(1, 10);
        Integer code = found.poll(15, TimeUnit.SECONDS);
        say("search reported " + code);
        CardInfo card = MagCardController.getInstance(app).read();
        say("swiped card: PAN " + card.getPan() + ", track 2 " + card.getTwoTrack());

        reader("putting an ID card on the reader", "{\"id_card\": {\"present\": true}}");
        IDCardInfo id = IDCardController.getInstance(app).readIDCard(5);
        say("ID card: " + id.getName() + " " + id.getGender() + " " + id.getNation() + " " + id.getCardNum()
                + ", photo " + id.getPhoto().length + " bytes");
        reader("taking the cards out", "{}");
    }
}
