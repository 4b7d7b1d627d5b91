/*
 * Runs ExampleActivity inside Robolectric and answers everything it reaches outside the app. The
 * service built from the catalogue and config files is installed as the bind target. In web mode
 * the bind action is made unbindable instead, so StandInWebPages answers. After setup,
 * pages.settle() runs after each step that may queue work. The windows are printed, the floating
 * ball is tapped if present, the started payment activity is driven to an answer, and the captured
 * subscription centre intent is printed last.
 */
package com.iap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.iap.common.floating.FloatBallView;
import com.iap.stubs.StandInBillingService;
import com.iap.stubs.StandInDevice;
import com.iap.stubs.StandInWebPages;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the device under Robolectric for the example: the stand-in billing service answers the
 * bind intent of either provider app (or, in web mode, the bind is refused and the stand-in web
 * pages answer) and the subscription centre resolves; the example activity runs, the payment
 * activity it starts is started and answered by the stand-in payment page, and the subscription
 * centre's intent is printed. The windows the library adds over the activity (floating ball,
 * popups, panel) are printed after connecting and after a tap on the ball, and the ball's window
 * is saved as target/example-floating-ball.png. Arguments come from the system property "example.args" (one per
 * line): catalogue file, config file, SKUs, SKU type, token, plugin version, optionally "web".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Indexes 0 to 5 are required. Index 6 is read only when present, so six arguments mean
        // native mode.
        String[] args = System.getProperty("example.args").split("\n");
        StandInBillingService service = new StandInBillingService(args[0], args[1]);
        // A plugin version that is not a number throws NumberFormatException and fails the run.
        service.pluginVersion = Integer.parseInt(args[5]);
        Application app = RuntimeEnvironment.getApplication();
        boolean web = args.length > 6 && "web".equals(args[6]);
        if (web) {
            // no provider app: the bind is refused and the library falls back to its web pages
            shadowOf(app).declareActionUnbindable("com.xiaomi.global.payment.BIND_SERVICE");
        } else {
            StandInDevice.installService(app, service);
        }
        // Created in both modes, because settle() is called after the steps below whichever mode
        // is used.
        StandInWebPages pages = new StandInWebPages(service);
        StandInDevice.installSubscriptionCentre(app);
        // Fixes the default locale so that locale-dependent formatting in the output does not
        // depend on the host machine.
        Locale.setDefault(Locale.US);
        Intent start = new Intent(app, ExampleActivity.class)
                .putExtra("skus", args[2]).putExtra("skuType", args[3]).putExtra("token", args[4]);
        // setup() takes the activity through create, start and resume, so the connection chain in
        // onCreate begins here.
        Activity example = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
        pages.settle();
        printWindows(example, "after connect");
        FloatBallView ball = null;
        // When several windows are FloatBallView, the last one found is used.
        for (View window : StandInDevice.windows(example)) {
            if (window instanceof FloatBallView) {
                ball = (FloatBallView) window;
            }
        }
        if (ball != null) {
            saveBallPicture(ball);
            // Clicks the ball's inner view. The settle that follows lets whatever the click opens
            // appear before the windows are printed again.
            ball.ballView.performClick();
            pages.settle();
            printWindows(example, "after a tap on the ball");
        }
        // Null when nothing was started for a result, and then nothing is printed at the end.
        ShadowActivity.IntentForResult centre = shadowOf(example).getNextStartedActivityForResult();
        ActivityController<Activity> payment = StandInDevice.startNext(example);
        // Null when no payment activity was started. A payment activity without a WebView is
        // answered directly, and one with a page is settled through StandInWebPages.
        if (payment != null) {
            WebView page = StandInWebPages.webViewOf(payment.get());
            if (page == null) {
                StandInDevice.answerPayment(payment.get());
            } else {
                pages.settle(page);
            }
            // Destroyed after answering, so its lifecycle ends before the final settle.
            payment.destroy();
        }
        pages.settle();
        if (centre != null) {
            System.out.println("subscription centre started: " + centre.intent + " extras=" + centre.intent.getExtras()
                    + " requestCode=" + centre.requestCode);
        }
    }

    /**
     * Skips the activity's own decor view, so only windows added over it are listed, each with its
     * layout x and y and current width and height.
     */
    private static void printWindows(Activity activity, String when) {
        System.out.println("windows added " + when + ":");
        for (View window : StandInDevice.windows(activity)) {
            if (window == activity.getWindow().getDecorView()) {
                continue;
            }
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("  " + window.getClass().getSimpleName() + " x=" + params.x + " y=" + params.y
                    + " size=" + window.getWidth() + "x" + window.getHeight());
        }
    }

    /** Draws the ball's window and saves it as target/example-floating-ball.png. */
    private static void saveBallPicture(View ball) throws Exception {
        // Waits up to 50 rounds of about 20 ms (roughly one second) for the ball image to appear.
        // Each round idles the main looper so posted work runs. After that it draws whatever is
        // present.
        for (int i = 0; i < 50 && ((FloatBallView) ball).ballView.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Measured with UNSPECIFIED specs so the bitmap takes exactly the size the ball asks for,
        // e.g. a 48x48 view gives a 48x48 PNG.
        ball.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ball.layout(0, 0, ball.getMeasuredWidth(), ball.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(ball.getMeasuredWidth(), ball.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        ball.draw(new Canvas(bitmap));
        // Relative path, so the target directory must exist under the working directory or opening
        // the stream throws.
        File file = new File("target/example-floating-ball.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
