package com.quadeno.app;

import Extensions.CRunDlgMsgBox;
import Extensions.CRunJSON_Object;
import Extensions.CRunUnixTimestampiOS;
import Extensions.CRunWebView2;
import Extensions.ColorPickerView;
import Extensions.OneSignalApp;

import Objects.CExtension;

import RunLoop.CRun;

import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start's example: the Fusion engine, which would create the extension objects, is not served,
 * so this does its part. It starts Main under Robolectric, creates one object of each extension on
 * its frame, runs one action and one expression of each and prints what comes back.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Main main = Robolectric.setupActivity(Main.class);
        CRun frame = main.app.run;

        CExtension box = frame.createObject(new CRunDlgMsgBox(), 0, 0, 0, new byte[0]);
        box.action(CRunDlgMsgBox.ACTDOMSGBOX, "Example", "Shown by the example", "Yes/No", 4, 1);
        print("CRunDlgMsgBox Buttons(3)", box.expression(CRunDlgMsgBox.EXPBUTTONS, 3).getString());

        CExtension json = frame.createObject(new CRunJSON_Object(), 0, 0, 0, new byte[0]);
        json.action(0, "{\"name\":\"Quadeno\",\"level\":3}", 0);
        print("CRunJSON_Object name", json.expression(8, "name").getString());

        CExtension time = frame.createObject(new CRunUnixTimestampiOS(), 0, 0, 0, new byte[0]);
        time.action(0, "2026-12-17 12:00:00");
        print("CRunUnixTimestampiOS timestamp of 2026-12-17 12:00:00", time.expression(0).getString());

        byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 320).putShort((short) 240).putInt(8).array();
        CExtension web = frame.createObject(new CRunWebView2(), 10, 20, 8, data);
        web.action(CRunWebView2.SETUSERAGENT, "Example/1.0");
        print("CRunWebView2 user agent", web.expression(CRunWebView2.GETUSERAGENT).getString());

        ColorPickerView picker = new ColorPickerView(main, (color, isRelease) -> { }, 0xFF00FF00, 1);
        picker.setRatio(1);
        main.app.controlView.addView(picker);
        picker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        print("ColorPickerView size at ratio 1", picker.getMeasuredWidth() + "x" + picker.getMeasuredHeight());

        OneSignalApp push = OneSignalApp.getInstance();
        push.initObject(main, json, "example-app-id", 0);
        push.setSubscription(true);
        print("OneSignalApp subscribed", push.IsSubscribed() + ", user " + push.userID);
    }

    private static void print(String what, String value) {
        System.out.println(what + ": " + value);
    }
}
