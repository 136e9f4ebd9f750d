/*
 * The host side of the start and the tests: points the app at the server replacement, sets up
 * the emulated phone's Wi-Fi through Robolectric's shadows, launches ZallaliaActivity, acts on
 * its screen as a user would (tap, long press, type, menu, back) and reads the screen back.
 */
package com.zallalia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.zallalia.client.FacebookService;
import com.zallalia.client.WebService;
import com.zallalia.client.ZallaliaActivity;
import com.zallalia.server.ServerReplacement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

    public ActivityController<ZallaliaActivity> controller;
    public ZallaliaActivity activity;
    /** The app's own activities that it started over ZallaliaActivity (settings, crash dialog). */
    private final List<Activity> mStarted = new ArrayList<>();
    private Intent mLastStarted;
    private int mToastsSeen = 0;
    private final Set<Notification> mNotificationsSeen = new HashSet<>();

    /** Starts the server replacement and points the app and the Facebook stand-in at it. */
    public Phone() throws IOException {
        ServerReplacement.start();
        Facebook.GRAPH_BASE_URL = ServerReplacement.GRAPH;
        online(true);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static WifiManager wifi() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    /** Adds a configured network as a phone reports it: saved keys read back as "*". */
    public static void configure(String ssid, String security, boolean current) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (security.equals("WPA")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "*";
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (security.equals("WEP")) config.wepKeys[0] = "*";
        }
        int id = wifi().addNetwork(config);
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            if (c.networkId == id) c.status = current ? WifiConfiguration.Status.CURRENT : WifiConfiguration.Status.ENABLED;
        }
        if (current) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(config.SSID);
            shadowOf(info).setNetworkId(id);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(wifi()).setConnectionInfo(info);
        }
    }

    /** The networks the emulated phone's last Wi-Fi scan found. */
    public static void scan(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = "00:11:22:33:44:" + String.format("%02x", results.size());
            result.capabilities = "[ESS]";
            result.level = -50;
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** Connected through Wi-Fi, or with no connection at all: then no server can be reached. */
    public static void online(boolean connected) {
        WebService.mURLBase = connected ? WebService.mURLBaseLocal : "http://localhost:9/webservice";
        FacebookService.mGraphBase = connected ? ServerReplacement.GRAPH : "http://localhost:9/graph/";
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** The Wi-Fi of a phone at home: two configured networks, one of them current, and a scan. */
    public static void homeWifi() {
        configure("HomeNet", "OPEN", true);
        configure("OfficeWPA", "WPA", false);
        configure("OldWEP", "WEP", false);
        scan("HomeNet", "BobHome", "FreeHotspot");
        online(true);
    }

    public ZallaliaActivity launch() {
        mStarted.clear();
        controller = Robolectric.buildActivity(ZallaliaActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper until the app's worker threads are done and the screen has not changed
     * for a while (at most 15 s).
     */
    public void settle() {
        String last = null;
        int same = 0;
        for (long end = System.currentTimeMillis() + 15000; (same < 4 || working()) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startOwnActivity();
            String now = screen() + ShadowToast.shownToastCount();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether one of the app's worker threads is running or sleeping (not parked for good). */
    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Thread.State state = t.getState();
            if (t.getName().matches("Thread-\\d+") && (state == Thread.State.RUNNABLE || state == Thread.State.TIMED_WAITING)) {
                return true;
            }
        }
        return false;
    }

    /** Launches the activity of this app that the app asked to start last, as Android would. */
    private void startOwnActivity() {
        mStarted.removeIf(Activity::isFinishing);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null && next != mLastStarted && next.getComponent() != null) {
            mLastStarted = next;
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                mStarted.add(Robolectric.buildActivity(type, next).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The activity on top. */
    public Activity topActivity() {
        return mStarted.isEmpty() ? activity : mStarted.get(mStarted.size() - 1);
    }

    /** The dialog on top, if one shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : topActivity().getWindow().getDecorView();
    }

    /**
     * One action: "tap TEXT", "long TEXT" (long press on a list row), "type TEXT" (into the text
     * field on top), "menu TITLE", "back", "rotate" (the activity is recreated), "offline" and
     * "online" (the phone loses or gets back its connection), "scan SSID,SSID" (the next scan
     * finds these and is announced with SCAN_RESULTS). Taps go to the dialog on top when one shows.
     */
    public void act(String action) {
        String arg = action.contains(" ") ? action.substring(action.indexOf(' ') + 1) : "";
        if (action.startsWith("tap ") || action.startsWith("long ")) {
            View view = find(top(), arg);
            if (view == null) throw new IllegalStateException("Nothing shows \"" + arg + "\"");
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                if (!((android.widget.ListAdapter) list.getAdapter()).isEnabled(pos)) {
                    // a disabled row takes no taps
                } else if (action.startsWith("long ")) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
                } else {
                    list.performItemClick(row, pos, pos);
                }
            } else {
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
            }
        } else if (action.startsWith("type ")) {
            EditText field = findField(top());
            if (field == null) throw new IllegalStateException("No text field shows");
            field.setText(arg);
        } else if (action.startsWith("menu ")) {
            RoboMenu menu = new RoboMenu(activity);
            activity.onPrepareOptionsMenu(menu);
            MenuItem item = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals(arg)) item = menu.getItem(i);
            }
            if (item == null) throw new IllegalStateException("The menu has no \"" + arg + "\"");
            activity.onOptionsItemSelected(item);
        } else if (action.equals("back")) {
            if (dialog() != null) {
                dialog().onBackPressed();
            } else if (topActivity() != activity) {
                topActivity().onBackPressed();
            } else {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (action.equals("rotate")) {
            controller.recreate();
            activity = controller.get();
        } else if (action.equals("offline") || action.equals("online")) {
            online(action.equals("online"));
        } else if (action.startsWith("scan ")) {
            scan(arg.split(","));
            context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } else {
            throw new IllegalArgumentException("Unknown action: " + action);
        }
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText findField(View view) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) return (EditText) view;
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts on the screen, a line each (a list row on one line), and the dialog on top. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        texts(topActivity().getWindow().getDecorView(), out, false);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("\n[dialog]");
            texts(dialog.getWindow().getDecorView(), out, false);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out, boolean row) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            if (!text.isEmpty()) out.append(!row ? "\n" : out.toString().endsWith("- ") ? "" : " | ").append(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (view instanceof AdapterView) out.append("\n- ");
                texts(((ViewGroup) view).getChildAt(i), out, row || view instanceof AdapterView);
            }
        }
    }

    /** Toasts shown since the last call. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToastsSeen < shown.size(); mToastsSeen++) {
            texts.add(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(shown.get(mToastsSeen)), "text")));
        }
        return texts;
    }

    /** Notifications posted since the last call, as "title: text". */
    public List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (mNotificationsSeen.add(n)) {
                texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        return texts;
    }

    /** Activities the app asked to start since the last call, oldest first. */
    public List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            intents.add(0, i);
        }
        return intents;
    }

    /** Saves a PNG of the screen, with the dialog on top drawn over it. */
    public void savePng(String file) throws IOException {
        View decor = topActivity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            int width = decor.getWidth() * 9 / 10;
            d.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((decor.getWidth() - width) / 2f, (decor.getHeight() - d.getMeasuredHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
