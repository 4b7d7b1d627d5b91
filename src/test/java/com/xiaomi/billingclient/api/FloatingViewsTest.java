/*
 * Exercises the floating-ball overlay and the popup queue that appear after connecting with a
 * config that includes a ball and popups. Windows added through the window manager are read back
 * through StandInDevice in stacking order. Popup exposure is checked through the events the
 * service records. FloatingBallManager and the popup controllers are process-wide singletons, so
 * freshLaunch resets the manager's flags before each test. Tests drive time with advance so that
 * collapse, auto-dismiss and animation timers fire.
 */
package com.xiaomi.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.iap.common.floating.CouponDialogManager;
import com.iap.common.floating.CouponView;
import com.iap.common.floating.FloatDismissListener;
import com.iap.common.floating.FloatBallController;
import com.iap.common.floating.FloatBallView;
import com.iap.common.floating.FloatToastView;
import com.iap.common.floating.FloatWebPanel;
import com.iap.common.floating.ImageFloatPopup;
import com.iap.common.floating.ImageFloatView;
import com.iap.common.floating.RoundCornerLayout;
import com.iap.common.floating.ToastFloatPopup;
import com.iap.common.floating.WebActivity;
import com.iap.common.floating.WebFloatPopup;
import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.util.PrefsHelper;
import com.iap.stubs.StandInDevice;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FloatingViewsTest extends StandInTestBase {
    /**
     * The same singleton the code under test uses, so changes to its fields persist across tests
     * unless they are reset.
     */
    private final FloatingBallManager manager = FloatingBallManager.SingletonHolder.INSTANCE;

    @Override
    protected String configFile() {
        // Replaces the base config with one that has a floating ball and popups; the ball, label
        // and popups asserted below depend on it.
        return "example/config.json";
    }

    @Before
    public void freshLaunch() {
        // Resets the singleton's launch state; without this, a suppressed show or an open web page
        // left by an earlier test would change what connect shows.
        manager.suppressNextShow = false;
        manager.started = false;
        manager.webOpen = false;
    }

    /**
     * Window class names in the order StandInDevice returns them; tests skip the first entry,
     * which remains after every overlay is removed.
     */
    private List<String> windows() {
        List<String> names = new ArrayList<>();
        for (View window : StandInDevice.windows(activity.get())) {
            names.add(window.getClass().getSimpleName());
        }
        return names;
    }

    /**
     * Returns the first window of the given type, or null when none is showing, which tests use to
     * assert that a window is gone.
     */
    private <T extends View> T window(Class<T> type) {
        for (View window : StandInDevice.windows(activity.get())) {
            if (type.isInstance(window)) {
                return type.cast(window);
            }
        }
        return null;
    }

    /** Lets the clock run in steps, so animations started on the way run their frames. */
    private static void advance(long millis) {
        // Idles in 100 ms slices rather than one jump, so animations and timers posted during a
        // slice get their frames; advance(3000) runs 30 slices, and any amount not a multiple of
        // 100 rounds up a slice.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now and metaState is 0; only the raw x and y matter,
        // for the drag deltas.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private boolean reported(String text) {
        return service.events.stream().anyMatch(e -> e.contains(text));
    }

    @Test
    public void ballShowsAndAnswersTapsDragAndSlide() {
        connect();
        FloatBallView ball = window(FloatBallView.class);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        // Just shown, the ball sits at edgeMargin with its label and red point visible, and its
        // exposure event is reported.
        assertEquals(FloatBallController.edgeMargin, params.x);
        assertEquals(View.VISIBLE, ball.labelView.getVisibility());
        assertEquals("New coupon", ball.labelTxt.getText().toString());
        assertEquals(View.VISIBLE, ball.redPointRight.getVisibility());
        assertTrue(reported("cashier_item_exposure"));
        // After 3 s without interaction the ball collapses to the edge bar, slides two thirds of
        // its size off screen and hides its label.
        advance(3000);
        assertEquals(View.GONE, ball.ballView.getVisibility());
        assertEquals(View.VISIBLE, ball.edgeBar.getVisibility());
        assertEquals(-FloatBallController.ballSize * 2 / 3, params.x);
        assertEquals(View.GONE, ball.labelView.getVisibility());

        // Tapping the edge bar restores the ball; tapping the ball then clears the red point,
        // opens the web panel and reports an unfold event.
        ball.edgeBar.performClick();
        assertEquals(View.VISIBLE, ball.ballView.getVisibility());
        ball.ballView.performClick();
        idle();
        assertEquals(View.GONE, ball.redPointRight.getVisibility());
        assertTrue(windows().contains("FloatWebPanel"));
        assertTrue(reported("unfold"));
        // Closing the panel and waiting 1 s removes it, and the ball is back on its edge bar.
        window(FloatWebPanel.class).closeView.performClick();
        advance(1000);
        assertFalse(windows().contains("FloatWebPanel"));
        assertEquals(View.VISIBLE, ball.edgeBar.getVisibility());

        // A drag from (10,200) to (110,250) moves x by the 100 px horizontal delta from the
        // collapsed position; y is checked as 208.
        ball.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200));
        ball.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 250));
        assertEquals(-FloatBallController.ballSize * 2 / 3 + 100, params.x);
        assertEquals(208, params.y);
        // Moving left past the screen edge clamps x at 0 rather than going negative, and the
        // controller marks the gesture as a drag.
        ball.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -100, 250));
        assertEquals(0, params.x);
        assertTrue(FloatBallController.InstanceHolder.INSTANCE.dragged);
        // After release and 3 s the ball snaps back to the collapsed edge position.
        ball.onTouchEvent(touch(MotionEvent.ACTION_UP, 110, 250));
        advance(3000);
        assertEquals(-FloatBallController.ballSize * 2 / 3, params.x);
    }

    @Test
    public void hintLabelOpensItsPage() {
        connect();
        // Tapping the label starts WebActivity with the coupon page in the "extra_url" extra.
        window(FloatBallView.class).labelTxt.performClick();
        Intent opened = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://panel.example/coupon", opened.getStringExtra("extra_url"));
        // Destroying the activity must release the ball view and remove the toast window, so the
        // singleton keeps no view of a dead activity.
        activity.destroy();
        assertNull(FloatBallController.InstanceHolder.INSTANCE.ballView);
        assertNull(window(FloatToastView.class));
    }

    @Test
    public void popupsShowOneAtATimeAndTheQueueGoesOn() {
        // Only one popup shows at a time: the toast is up while the coupon waits.
        connect();
        assertTrue(windows().contains("FloatToastView"));
        assertFalse(windows().contains("CouponView"));
        // After 5 s the toast's timer removes it and the coupon takes its place, loading its page
        // in its web view.
        advance(5000);
        assertFalse(windows().contains("FloatToastView"));
        CouponView coupon = window(CouponView.class);
        assertEquals("https://panel.example/coupon-pop", shadowOf(coupon.webView).getLastLoadedUrl());
        // A sku query while the coupon is showing queues the image popup instead of showing it on
        // top.
        querySkus("inapp", "gem_pack");
        assertNull(window(ImageFloatView.class));
        // Closing the coupon lets the queue go on to the image popup, whose page exposure is
        // reported.
        coupon.closeButton.performClick();
        idle();
        ImageFloatView image = window(ImageFloatView.class);
        assertTrue(reported("cashier_page_exposure"));
        // Tapping the image opens the sale page and sets webOpen; while webOpen is true a further
        // query shows no image popup, and destroying WebActivity clears the flag.
        image.imageView.performClick();
        idle();
        Intent opened = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals("https://panel.example/sale", opened.getStringExtra("extra_url"));
        assertTrue(manager.webOpen);
        querySkus("inapp", "gem_pack");
        assertNull(window(ImageFloatView.class));
        Robolectric.buildActivity(WebActivity.class, opened).setup().destroy();
        assertFalse(manager.webOpen);
    }

    @Test
    public void popupLimitsKeepOncePerDayAndPerLaunchRecords() {
        connect();
        List<Boolean> shown = new ArrayList<>();
        // limitType 1 to 4 are checked twice each: types 1, 2 and 3 allow the first show and
        // refuse the repeat, and type 4 refuses both, giving
        // true,false,true,false,true,false,false,false.
        for (int limit = 1; limit <= 4; limit++) {
            FloatingConfig.PopupItem item = new FloatingConfig.PopupItem();
            item.popUpId = "p" + limit;
            item.limitType = limit;
            shown.add(manager.shouldShowPopup(item));
            shown.add(manager.shouldShowPopup(item));
        }
        assertEquals(List.of(true, false, true, false, true, false, false, false), shown);
        // The records persist under preference keys; the once_only and once_per_game records also
        // hold ids that connect showed from the config.
        assertTrue(PrefsHelper.readValue(app, "once_per_day").contains("p2"));
        assertTrue(PrefsHelper.readValue(app, "once_only").contains("first_coupon"));
        assertTrue(PrefsHelper.readValue(app, "once_per_game").contains("welcome_toast"));
        // Clearing the per-launch records lets the type-3 popup show again, as on a new launch.
        PrefsHelper.clearOncePerGame(app);
        FloatingConfig.PopupItem perLaunch = new FloatingConfig.PopupItem();
        perLaunch.popUpId = "p3";
        perLaunch.limitType = 3;
        assertTrue(manager.shouldShowPopup(perLaunch));

        // A daily record 25 h old no longer blocks: "old" shows once and is then refused by its
        // new record. "recent", at 23 h, is still refused, and its record is kept with its
        // original time.
        long now = System.currentTimeMillis();
        long recent = now - TimeUnit.HOURS.toMillis(23);
        PrefsHelper.saveValue(app, "once_per_day", "[{\"popUpId\":\"old\",\"popUpTime\":" + (now - TimeUnit.HOURS.toMillis(25))
                + "},{\"popUpId\":\"recent\",\"popUpTime\":" + recent + "}]");
        for (String id : new String[] {"old", "old", "recent"}) {
            FloatingConfig.PopupItem daily = new FloatingConfig.PopupItem();
            daily.popUpId = id;
            daily.limitType = 2;
            shown.add(manager.shouldShowPopup(daily));
        }
        assertEquals(List.of(true, false, false), shown.subList(8, 11));
        assertTrue(PrefsHelper.readValue(app, "once_per_day").contains(String.valueOf(recent)));
    }

    @Test
    public void aClosedPopupsTimerLeavesTheNextPopupAndEachShowEndsOnce() {
        // Suppresses the automatic popup, so the test drives each popup by hand.
        manager.suppressNextShow = true;
        connect();
        WeakReference<Activity> ref = new WeakReference<>(activity.get());
        CouponDialogManager coupon = CouponDialogManager.InstanceHolder.INSTANCE;
        ImageFloatPopup image = ImageFloatPopup.SingletonHolder.INSTANCE;
        ToastFloatPopup toast = ToastFloatPopup.SingletonHolder.INSTANCE;
        // The three popup controllers take their arguments in different orders; these adapters
        // give them one shape so the loop treats them alike.
        List<BiConsumer<FloatingConfig.PopupItem, FloatDismissListener>> shows = List.of(
                (item, listener) -> coupon.show(ref, item, listener),
                (item, listener) -> image.show(listener, ref, item),
                (item, listener) -> toast.show(ref, item, listener));
        List<Runnable> dismisses = List.of(coupon::dismiss, image::dismiss, toast::dismiss);
        FloatingConfig.PopupItem item = new FloatingConfig.PopupItem();
        item.popUpId = "timed";
        // A 3000 ms auto-dismiss, with one image URL for all three popup kinds.
        item.dismissTime = 3000;
        item.popupUrl = item.portraitImage = item.toastImage = "https://img.example/x.png";
        // For each kind: show, dismiss twice, wait 1 s, show again, then wait 2.5 s. The first
        // show's timer would fire during the second show's life (its own fires 500 ms later). The
        // asserts prove that the stale timer does not close the second popup and that the first
        // listener ran only once despite the double dismiss.
        for (int i = 0; i < 3; i++) {
            List<String> dismissed = new ArrayList<>();
            shows.get(i).accept(item, () -> dismissed.add("first"));
            idle();
            dismisses.get(i).run();
            dismisses.get(i).run();
            advance(1000);
            shows.get(i).accept(item, () -> dismissed.add("second"));
            advance(2500);
            assertEquals(2, windows().size());
            assertEquals(List.of("first"), dismissed);
            dismisses.get(i).run();
        }
        // The total across all three loops is checked, so that the repeated dismiss calls add no
        // extra page-end reports.
        assertEquals(4, service.events.stream().filter(e -> e.startsWith("cashier_page_end")).count());
        // RoundCornerLayout keeps padding given by attributes: a 7px left padding reads back as 7.
        AttributeSet padded = Robolectric.buildAttributeSet().addAttribute(android.R.attr.paddingLeft, "7px").build();
        assertEquals(7, new RoundCornerLayout(activity.get(), padded).getPaddingLeft());
    }

    @Test
    public void rotationDismissesPopupsAndPanelAndDismissRemovesAll() {
        connect();
        // Opening the panel stacks the ball, the toast and the panel above the first window, in
        // that order.
        window(FloatBallView.class).ballView.performClick();
        idle();
        assertEquals(List.of("FloatBallView", "FloatToastView", "FloatWebPanel"), windows().subList(1, 4));
        // Switching to landscape and broadcasting the configuration change dismisses the toast and
        // the panel, clears the panel reference, and collapses the ball to its edge bar.
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        advance(1000);
        assertEquals(View.VISIBLE, window(FloatBallView.class).edgeBar.getVisibility());
        assertEquals(List.of("FloatBallView"), windows().subList(1, windows().size()));
        assertNull(WebFloatPopup.SingletonHolder.INSTANCE.webPanel);
        // dismissFloatView removes the ball window too, leaving only the first window, and
        // releases the ball view.
        client.dismissFloatView();
        assertEquals(1, windows().size());
        assertNull(FloatBallController.InstanceHolder.INSTANCE.ballView);
    }
}
