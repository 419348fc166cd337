/*
 * The start, under Robolectric: plays the phone and the factory PC. Run as
 *   mvn -q test -Dtest=Phone -Dcode=232339
 *   mvn -q test -Dtest=Phone -Dcode=232339 -Dam="broadcast -a ACTION [-d URI] [--es KEY VALUE] [--ei KEY VALUE]; ..."
 * -Dcode dials a secret code; -Dam sends broadcasts in order, as adb shell am does. The screen that
 * the app starts is opened and its lifecycle driven; then its visible texts and every broadcast the
 * app sent are printed, and the screen is saved as target/screen.png.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sec.android.app.wlantest.WlanTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final String SECRET_CODE = "com.samsung.android.action.SECRET_CODE";

    @Test
    public void run() throws Exception {
        List<Intent> sent = new ArrayList<>();
        ActivityController<? extends Activity> screen = null;
        if (System.getProperty("code") != null) {
            sent.add(dial(System.getProperty("code")));
            screen = open();
        }
        if (System.getProperty("am") != null) {
            for (String command : System.getProperty("am").split(";")) {
                sent.add(send(am(command.trim().split("\\s+"))));
                if (screen == null) {
                    screen = open();
                }
            }
        }
        if (screen != null) {
            close(screen);
            print(screen.get().getWindow().getDecorView());
            save(screen.get().getWindow().getDecorView());
        }
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (!sent.contains(intent)) {
                System.out.println("broadcast: " + intent.getAction() + " " + extras(intent.getExtras()));
            }
        }
    }

    /** Dials a secret code, as the phone's dialer broadcasts it, and gives the intent sent. */
    public static Intent dial(String code) {
        return send(new Intent(SECRET_CODE, Uri.parse("android_secret_code://" + code)));
    }

    /**
     * Sends a broadcast and lets the app settle. An intent with data goes to the receivers that the
     * manifest registered for its action, as the system would: Robolectric registers them by action
     * only. The sender holds the permission that the test screen asks of the factory PC.
     */
    public static Intent send(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WlanTest.WIFI_TEST_PERMISSION);
        if (intent.getData() == null) {
            app.sendBroadcast(intent);
        } else {
            for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
                if (receiver.intentFilter.hasAction(intent.getAction())) {
                    receiver.broadcastReceiver.onReceive(app, intent);
                }
            }
        }
        settle();
        return intent;
    }

    /** Creates and shows the activity that the app started last, or gives null when it started none. */
    public static ActivityController<? extends Activity> open() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle();
        return screen;
    }

    /** Pauses, stops and destroys the screen when it finishes. */
    public static void close(ActivityController<? extends Activity> screen) {
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
            settle();
        }
    }

    /** Runs the main looper until it and every background looper of the app have nothing left to do. */
    public static void settle() {
        while (true) {
            ShadowLooper.idleMainLooper();
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                idle &= !looper.getThread().isAlive() || shadowOf(looper).isIdle();
            }
            if (idle) {
                return;
            }
            Thread.yield();
        }
    }

    private static Intent am(String[] args) {
        Intent intent = new Intent();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "-a":
                    intent.setAction(args[++i]);
                    break;
                case "-d":
                    intent.setData(Uri.parse(args[++i]));
                    break;
                case "--es":
                    intent.putExtra(args[++i], args[++i]);
                    break;
                case "--ei":
                    intent.putExtra(args[++i], Integer.parseInt(args[++i]));
                    break;
                default:
                    throw new IllegalArgumentException("am: unknown option " + args[i]);
            }
        }
        return intent;
    }

    private static String extras(Bundle extras) {
        StringBuilder text = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(key).append('=').append(extras.get(key)).append(' ');
            }
        }
        return text.toString().trim();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
