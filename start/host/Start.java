/*
 * The start: runs the app under Robolectric the way a phone would, with the API stand-in running.
 * The host grants the permissions, gives a location fix, sends the sticky battery broadcast, adds
 * the widget, delivers what the app starts and sends, and opens WeatherActivity from the launcher
 * intent (then whatever screen that asks for). It prints what the widget and the screen show and
 * saves target/start-widget.png and target/start-screen.png.
 *   mvn -q test -Dtest=Start
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.commandcenter2.weather.WeatherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.AccuWeatherStandIn;

/**
 * Native graphics mode makes view.draw render real pixels, so the saved PNGs show the actual
 * layout; the qualifiers give a 360 by 640 dp screen at xhdpi, which is 720 by 1280 pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The API server starts first, setting weather.api.url before any app code runs, and the
        // finally block stops it even when a later step throws.
        AccuWeatherStandIn api = new AccuWeatherStandIn().start();
        try {
            Device device = new Device();
            device.setClockToNow();
            device.installDeviceProviders();
            device.grantPermissions();
            device.setLocation(41.88, -87.63);
            // Level 76 on a scale of 100, discharging and unplugged (plugged 0); it is sent
            // sticky, so a receiver the app registers later still gets it.
            device.sendBattery(Device.battery(76, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
            int widget = device.addWidget();
            // The widget is attached to an activity window before show() runs, so it is already
            // measured and laid out at the screen's width instead of the 1080 px fallback.
            show("Widget", device.placeOnHomeScreen(widget), "target/start-widget.png");

            Intent launcher = device.app.getPackageManager()
                    .getLaunchIntentForPackage(device.app.getPackageName());
            ActivityController<? extends Activity> screen = device.launch(WeatherActivity.class, launcher);
            // An activity that finishes during its own start, such as one that hands off to
            // another screen, is followed to the next activity it asked for until one stays open.
            while (screen.get().isFinishing()) {
                screen = device.startNextActivity();
            }
            Activity shown = screen.get();
            show("Screen " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"",
                    shown.getWindow().getDecorView(), "target/start-screen.png");
        } finally {
            api.stop();
        }
    }

    private static void show(String what, View view, String png) throws Exception {
        StringBuilder shown = new StringBuilder();
        StringBuilder hidden = new StringBuilder();
        collectTexts(view, true, shown, hidden);
        System.out.println(what + ":" + shown + "\n (hidden:" + hidden + ")");
        // A view that was never laid out has width 0, and Bitmap.createBitmap rejects a zero size,
        // so it is measured at exactly 1080 px wide with unbounded height and laid out at its
        // measured size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + png);
    }

    private static void collectTexts(View view, boolean visible, StringBuilder shown, StringBuilder hidden) {
        // Hiding is inherited: once any ancestor is not VISIBLE, every text below it goes to
        // hidden, even one whose own visibility is VISIBLE; empty texts go to neither list.
        visible &= view.getVisibility() == View.VISIBLE;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            (visible ? shown : hidden).append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), visible, shown, hidden);
            }
        }
    }
}
