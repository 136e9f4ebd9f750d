/*
 * The start: launches ZallaliaActivity in Robolectric with the server replacement running and the
 * emulated phone's Wi-Fi set up, prints the texts on its screen and saves a PNG of it under
 * target/. -Dactions="tap Profile;type alice;tap OK" acts as a user would, printing and saving
 * the screen after each step (see Phone.act).
 */
package com.zallalia.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Phone.homeWifi();
        phone.launch();
        show(phone, 0, "start");
        String actions = System.getProperty("actions", "").trim();
        int step = 0;
        for (String action : actions.isEmpty() ? new String[0] : actions.split(";")) {
            phone.act(action.trim());
            show(phone, ++step, action.trim());
        }
    }

    private static void show(Phone phone, int step, String action) throws Exception {
        String png = "target/screen-" + step + ".png";
        phone.savePng(png);
        System.out.println("=== " + step + ": " + action + " (" + png + ")" + phone.screen());
        for (String toast : phone.toasts()) System.out.println("[toast] " + toast);
        for (String notification : phone.notifications()) System.out.println("[notification] " + notification);
        for (android.content.Intent intent : phone.started()) System.out.println("[started] " + intent + " " + intent.getExtras());
        if (phone.activity.isFinishing()) System.out.println("[finished]");
        System.out.println();
    }
}
