/*
 * Shows a draggable floating ball as its own application window over an activity, then slides it
 * to a screen edge. There it tucks partly off screen, leaving a third of its width visible and
 * showing an edge bar in place of the ball. show adds the window, loads the ball icon, shows the
 * optional hint label and red dot, and schedules animateToEdge. The click and drag handlers hold a
 * reference back to this controller. The shared fields snapX, fullX and hideX, filled by
 * computeSnapPosition or animateToHide, give each animation its end points. onAnimationUpdate
 * writes every animated x into the window and clamps y.
 */
package com.iap.common.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.util.CommonUtils;
import com.iap.common.util.DeviceInfo;
import com.iap.common.util.GifImageTarget;
import com.iap.common.util.GifLoopTarget;
import com.iap.common.util.ImageOptions;
import com.iap.sdk.billingclient.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloatBallController {
   @Nullable
   public FloatBallView ballView;
   /**
    * Taken from the activity in show and used for every later layout update of the ball window.
    */
   public WindowManager windowManager;
   public Application appContext;
   public FloatingConfig.FloatBallConfig floatConfig;
   public AnimatorSet animatorSet;
   /**
    * Width of the hint label in pixels. It is subtracted from the right-side positions and is zero
    * once the label is hidden.
    */
   public int labelWidth;
   /**
    * True when the ball sits on the left edge. show sets it from posX and computeSnapPosition
    * updates it.
    */
   public boolean onLeftSide;
   /**
    * Top and bottom of the first display cutout rectangle. They are read once and reused while
    * both are above zero.
    */
   public int cutoutTop;
   /**
    * End points in window x pixels: snapX is just inside the edge, fullX is fully off screen, and
    * hideX leaves a third of the ball visible.
    */
   public int snapX;
   public int hideX;
   public int fullX;
   /**
    * Set once hideLabel runs, so later snaps count the label width as zero.
    */
   public boolean labelHidden;
   public int cutoutBottom;
   public boolean dragged;
   public int edgeState;
   /**
    * These three are set in the static block from dp values at the system display density.
    */
   public static final int ballSize;
   public static final int edgeMargin;
   public static final int bottomMargin;

   public final void show(@NonNull WeakReference<Activity> activityRef, @NonNull FloatingConfig.FloatBallConfig model, @Nullable Runnable onClickCallback) {
      // Only one ball exists at a time: a call while a ball is shown does nothing, whatever its
      // config.
      if (this.ballView != null) {
         return;
      }

      Activity activity = activityRef.get();
      if (CommonUtils.isActivityGone(activity)) {
         return;
      }

      // The view is created with the application context, while its window belongs to the
      // activity's window manager.
      this.appContext = (Application)activity.getApplicationContext();
      this.floatConfig = model;
      this.windowManager = activity.getWindowManager();
      int screenWidth = DeviceInfo.getScreenWidth(appContext);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      // A translucent application window; x and y count from the top-left corner.
      params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
      params.format = PixelFormat.TRANSLUCENT;
      params.gravity = Gravity.TOP | Gravity.START;
      // posX is a fraction of the screen width, and 0.5 or less pins the ball to the left margin.
      // Otherwise, on a 1080 px screen at density 3 (ball 180, margin 15), posX 1.0 gives 1080 -
      // 180 - 15 = 885.
      float posX = floatConfig.posX;
      if (posX <= 0.5F) {
         this.onLeftSide = true;
         params.x = edgeMargin;
      } else {
         params.x = (int)(screenWidth * posX - ballSize - edgeMargin);
      }

      // At or below 0 the ball sits just under the status bar, and at or above 1 it sits above the
      // navigation bar. Between them y scales the screen height: 0.5 of 2400 gives 1200 - 90 =
      // 1110.
      if (floatConfig.posY <= 0.0F) {
         Resources resources = Resources.getSystem();
         params.y = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
      } else if (floatConfig.posY >= 1.0F) {
         params.y = DeviceInfo.getScreenHeight(this.appContext) - DeviceInfo.getNavigationBarHeight() - bottomMargin;
      } else {
         params.y = (int)(DeviceInfo.getScreenHeight(this.appContext) * floatConfig.posY) - bottomMargin / 2;
      }

      // Layout with no limits and in screen lets x go negative, so the ball can slide partly off
      // screen.
      params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
      // From Android R the window fits no insets, so x and y stay plain screen coordinates.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         params.setFitInsetsTypes(0);
      }

      // Lets the window extend into a cutout on the short edges of the display.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }

      // Not focusable, so key input keeps going to the activity beneath the ball.
      params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      params.width = WindowManager.LayoutParams.WRAP_CONTENT;
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      this.ballView = new FloatBallView(this.appContext, this.floatConfig, this.onLeftSide);
      // Added before the icon load and the delayed edge animation, which cast and update this
      // window's layout params.
      this.windowManager.addView(this.ballView, params);
      String iconAnimate = this.floatConfig.iconAnimate;
      // An empty iconAnimate falls back to the bundled GIF on a looping target. A configured URL
      // loads through the other GIF target.
      if (TextUtils.isEmpty(iconAnimate)) {
         Glide.with(ballView.getContext()).asGif().load(R.drawable.iap_float_ball_default).apply(ImageOptions.DEFAULT_OPTIONS.diskCacheStrategy(DiskCacheStrategy.RESOURCE)).into(new GifLoopTarget(ballView.ballView));
      } else {
         Glide.with(ballView.getContext()).asGif().load(iconAnimate).apply(ImageOptions.DEFAULT_OPTIONS).into(new GifImageTarget(ballView.ballView));
      }

      this.showLabelAndTrack();
      // One second after showing, the ball slides to its edge. The callback returns early if the
      // ball is gone by then.
      this.ballView.postDelayed(this::animateToEdge, 1000L);
      this.ballView.setOnClickListener(new BallClickHandler(this, onClickCallback));
      this.ballView.setOnDetectDragListener(new BallDragHandler(this));
      // Reports one exposure of the ball, with item_type defaulting to Floating. A JSON error
      // drops only the event, not the ball.
      JSONObject event = new JSONObject();
      try {
         String itemType = this.floatConfig.itemType;
         event.put("event_name", "cashier_item_exposure");
         if (TextUtils.isEmpty(itemType)) {
            itemType = "Floating";
         }
         event.put("item_type", itemType);
         BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_exposure", event);
      } catch (JSONException ignored) {
      }
   }

   public final void showLabelAndTrack() {
      FloatBallView ballView = this.ballView;
      if (ballView == null) {
         return;
      }
      // A point value of 1 turns on the red dot for the current side. Other values leave the dots
      // untouched.
      if (this.floatConfig.point == 1) {
         ballView.setRedPointVisibility(this.onLeftSide, 0);
      }
      FloatingConfig.HintConfig hint = this.floatConfig.hint;
      // With no hint, no label shows and no hint exposure is sent.
      if (hint != null) {
         this.ballView.setFloatLabelVisibility(View.VISIBLE);
         this.ballView.setBallLabelTxt(hint.text);
         // The label stays for dismissTime + 1000 ms, so a dismissTime of 2000 hides it after 3
         // seconds.
         this.ballView.postDelayed(this::hideLabel, hint.dismissTime + 1000);
         JSONObject event = new JSONObject();
         try {
            String itemType = this.floatConfig.hint.itemType;
            event.put("event_name", "cashier_item_exposure");
            if (TextUtils.isEmpty(itemType)) {
               itemType = "other";
            }
            event.put("item_type", itemType);
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_exposure", event);
         } catch (JSONException ignored) {
         }
      }
   }

   public final void hideLabel() {
      FloatBallView ballView = this.ballView;
      if (ballView == null) {
         return;
      }
      // Acts only while the label is visible, so a repeated call neither hides nor animates again.
      if (ballView.getLabelView() != null && this.ballView.getLabelView().getVisibility() == View.VISIBLE) {
         this.ballView.setFloatLabelVisibility(View.GONE);
         this.labelHidden = true;
         this.labelWidth = 0;
         // On the right, the snap positions were computed with the label width subtracted, so the
         // ball slides again now that the width is zero. On the left the label does not shift x.
         if (!this.onLeftSide) {
            this.animateToHide();
         }
      }
   }

   public final void animateToEdge() {
      FloatBallView ballView = this.ballView;
      if (ballView == null) {
         return;
      }
      // Starts from the full ball with the edge bar hidden, undoing any earlier tuck.
      ballView.setFloatBallVisibility(View.VISIBLE);
      this.ballView.setEdgeBarVisibility(View.GONE);
      int screenWidth = DeviceInfo.getScreenWidth(this.appContext);
      ImageView edgeBar = this.ballView.getEdgeBarView();
      String iconHalf = this.floatConfig.iconHalf;
      // The edge bar image comes from iconHalf with rounded corners. With no iconHalf the bar
      // keeps its current image.
      if (!TextUtils.isEmpty(iconHalf)) {
         Glide.with(appContext).load(iconHalf).apply(ImageOptions.DEFAULT_OPTIONS.transform(new RoundedCorners(appContext.getResources().getDimensionPixelSize(R.dimen.d12)))).into(edgeBar);
      }
      // Read here, after layout, so this is the label's measured width. A hidden label counts as
      // zero.
      this.labelWidth = this.labelHidden ? 0 : this.ballView.getLabelView().getWidth();
      WindowManager.LayoutParams ballLayoutParams = (WindowManager.LayoutParams)this.ballView.getLayoutParams();
      FrameLayout.LayoutParams edgeLayoutParams = (FrameLayout.LayoutParams)edgeBar.getLayoutParams();
      this.animatorSet = new AnimatorSet();
      // Picks the side and the three end points from the current x before the animators copy them.
      this.computeSnapPosition(screenWidth, edgeBar, ballLayoutParams, edgeLayoutParams);
      // Three steps play in order: 200 ms to snapX, then after a 1 s pause 200 ms fully off screen
      // to fullX, then 200 ms to hideX. On the left at 1080 px and density 3, x goes to 15, then
      // -180, then -120.
      ValueAnimator toVisibleAnimator = ValueAnimator.ofInt(ballLayoutParams.x, this.snapX).setDuration(200L);
      toVisibleAnimator.addUpdateListener(animation -> this.onAnimationUpdate(ballLayoutParams, animation));
      ValueAnimator waitAnimator = ValueAnimator.ofInt(this.snapX, this.fullX).setDuration(200L);
      waitAnimator.setStartDelay(1000L);
      waitAnimator.addUpdateListener(animation -> this.onAnimationUpdate(ballLayoutParams, animation));
      ValueAnimator toHideAnimator = ValueAnimator.ofInt(this.fullX, this.hideX).setDuration(200L);
      // The swap from ball to edge bar happens as the last step starts, while the window is fully
      // off screen.
      toHideAnimator.addListener(new AnimatorListenerAdapter() {
         @Override
         public final void onAnimationStart(Animator animation) {
            FloatBallController.this.ballView.setFloatBallVisibility(View.GONE);
            FloatBallController.this.ballView.setEdgeBarVisibility(View.VISIBLE);
         }
      });
      toHideAnimator.addUpdateListener(animation -> this.onAnimationUpdate(ballLayoutParams, animation));
      this.animatorSet.playSequentially(toVisibleAnimator, waitAnimator, toHideAnimator);
      this.animatorSet.start();
   }

   public final void animateToHide() {
      if (this.ballView == null) {
         return;
      }
      // A running set is cancelled first, so two sets do not take turns writing x.
      this.cancelAnimation();
      int screenWidth = DeviceInfo.getScreenWidth(this.appContext);
      ImageView edgeBar = this.ballView.getEdgeBarView();
      WindowManager.LayoutParams ballLayoutParams = (WindowManager.LayoutParams)this.ballView.getLayoutParams();
      FrameLayout.LayoutParams edgeLayoutParams = (FrameLayout.LayoutParams)edgeBar.getLayoutParams();
      this.animatorSet = new AnimatorSet();
      // The side comes from a fixed 300 px threshold on x, not the screen midpoint, and onLeftSide
      // is left unchanged.
      if (ballLayoutParams.x < 300) {
         this.snapX = edgeMargin;
         this.fullX = -ballSize;
         this.hideX = this.fullX * 2 / 3;
         if (edgeLayoutParams.gravity == Gravity.START) {
            edgeLayoutParams.gravity = Gravity.END;
            edgeBar.animate().rotationBy(180.0F).start();
         }
      } else {
         this.snapX = screenWidth - ballSize - edgeMargin - this.labelWidth;
         this.fullX = screenWidth;
         this.hideX = screenWidth - ballSize / 3 - this.labelWidth;
         if (edgeLayoutParams.gravity == Gravity.END) {
            edgeLayoutParams.gravity = Gravity.START;
            edgeBar.animate().rotationBy(180.0F).start();
         }
      }

      // No duration is set, so the ValueAnimator default of 300 ms applies. The window jumps to
      // fullX and slides to hideX with the edge bar shown.
      ValueAnimator toHideAnimator = ValueAnimator.ofInt(this.fullX, this.hideX);
      toHideAnimator.addListener(new AnimatorListenerAdapter() {
         @Override
         public final void onAnimationStart(Animator animation) {
            FloatBallController.this.ballView.setFloatBallVisibility(View.GONE);
            FloatBallController.this.ballView.setEdgeBarVisibility(View.VISIBLE);
         }
      });
      toHideAnimator.addUpdateListener(animation -> this.onAnimationUpdate(ballLayoutParams, animation));
      this.animatorSet.playSequentially(toHideAnimator);
      this.animatorSet.start();
   }

   public final void resetToEdge() {
      if (this.ballView == null) {
         return;
      }
      // Places the ball at once with no animation: it becomes visible and moves to fullX, fully
      // off screen on the chosen side.
      this.cancelAnimation();
      this.ballView.setFloatBallVisibility(View.VISIBLE);
      this.ballView.setEdgeBarVisibility(View.GONE);
      int screenWidth = DeviceInfo.getScreenWidth(this.appContext);
      ImageView edgeBar = this.ballView.getEdgeBarView();
      WindowManager.LayoutParams ballLayoutParams = (WindowManager.LayoutParams)this.ballView.getLayoutParams();
      FrameLayout.LayoutParams edgeLayoutParams = (FrameLayout.LayoutParams)edgeBar.getLayoutParams();
      this.animatorSet = new AnimatorSet();
      this.computeSnapPosition(screenWidth, edgeBar, ballLayoutParams, edgeLayoutParams);
      ballLayoutParams.x = this.fullX;
      // The layout is updated only while attached, since the window manager rejects a view it has
      // not added.
      if (this.ballView.isAttachedToWindow()) {
         this.windowManager.updateViewLayout(this.ballView, ballLayoutParams);
      }
   }

   public final void cancelAnimation() {
      AnimatorSet animatorSet = this.animatorSet;
      // Only a running set is cancelled. A finished set, or one never started, is left alone.
      if (animatorSet != null && animatorSet.isRunning()) {
         this.animatorSet.cancel();
      }
   }

   public final void computeSnapPosition(int screenWidth, ImageView edgeBar, WindowManager.LayoutParams ballLayoutParams, FrameLayout.LayoutParams edgeLayoutParams) {
      // The midpoint of the ball's travel decides the side. At 1080 px with a 180 px ball it is
      // 450, so x 449 snaps left and x 450 snaps right.
      if (ballLayoutParams.x < (screenWidth - ballSize) / 2.0F) {
         this.snapX = edgeMargin;
         this.fullX = -ballSize;
         this.hideX = this.fullX * 2 / 3;
         // The edge bar takes end gravity on the left side and start gravity on the right. It
         // turns 180 degrees only when its gravity flips, so repeated calls on one side do not
         // turn it again.
         if (edgeLayoutParams.gravity == Gravity.START) {
            edgeLayoutParams.gravity = Gravity.END;
            edgeBar.animate().rotationBy(180.0F).start();
         }
         this.onLeftSide = true;
      } else {
         this.snapX = screenWidth - ballSize - edgeMargin - this.labelWidth;
         this.fullX = screenWidth;
         this.hideX = screenWidth - ballSize / 3 - this.labelWidth;
         if (edgeLayoutParams.gravity == Gravity.END) {
            edgeLayoutParams.gravity = Gravity.START;
            edgeBar.animate().rotationBy(180.0F).start();
         }
         this.onLeftSide = false;
      }
      FloatBallView ballView = this.ballView;
      if (ballView != null) {
         boolean isLeftSide = this.onLeftSide;
         // A dot moves only if one is showing: the left side shows the right dot and the right
         // side shows the left dot.
         if (ballView.redPointLeft.getVisibility() == View.VISIBLE || ballView.redPointRight.getVisibility() == View.VISIBLE) {
            if (isLeftSide) {
               ballView.redPointLeft.setVisibility(View.GONE);
               ballView.redPointRight.setVisibility(View.VISIBLE);
            } else {
               ballView.redPointLeft.setVisibility(View.VISIBLE);
               ballView.redPointRight.setVisibility(View.GONE);
            }
         }
      }
   }

   // Moves the ball to the animated x, keeping it off the notch on rotated MIUI notch devices
   // and above the navigation bar.
   public final void onAnimationUpdate(WindowManager.LayoutParams ballLayoutParams, ValueAnimator valueAnimator) {
      // The animated value goes straight into the shared params, so the y changes below apply to
      // the same object.
      ballLayoutParams.x = (Integer)valueAnimator.getAnimatedValue();
      Boolean miuiNotch;
      // The system property is read on the first frame only and cached in the DeviceInfo field for
      // later frames.
      if (DeviceInfo.isRotated90Or270(this.appContext) && ((miuiNotch = DeviceInfo.miuiNotch) != null ? miuiNotch.booleanValue()
              : (DeviceInfo.miuiNotch = Boolean.valueOf(TextUtils.equals(DeviceInfo.getSystemProperty("ro.miui.notch"), "1"))).booleanValue())) {
         WindowManager windowManager = this.windowManager;
         int y = ballLayoutParams.y;
         adjust: {
            // Cutout bounds are read only until both are positive. From Q they come from the first
            // bounding rectangle of the default display.
            if (this.cutoutTop > 0 && this.cutoutBottom > 0) {
               // bounds already read
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               DisplayCutout cutout = windowManager.getDefaultDisplay().getCutout();
               if (cutout == null) {
                  // With no cutout, y becomes the screen height, and the maxY clamp below pulls it
                  // back up.
                  y = DeviceInfo.getScreenHeight(this.appContext);
                  break adjust;
               }
               List<Rect> boundingRects = cutout.getBoundingRects();
               if (boundingRects != null && boundingRects.size() > 0) {
                  this.cutoutTop = boundingRects.get(0).top;
                  this.cutoutBottom = boundingRects.get(0).bottom;
               }
            }

            // A y inside the cutout band moves 100 px above the band's top. For example, top 40,
            // bottom 160 and y 100 give -60.
            if (y >= this.cutoutTop && y <= this.cutoutBottom) {
               y = this.cutoutTop - 100;
            }
         }
         ballLayoutParams.y = y;
      }
      // Each frame clamps y to the same bottom limit that a posY of 1 gives in show, so the ball
      // stays above the navigation bar.
      int maxY = DeviceInfo.getScreenHeight(this.appContext) - DeviceInfo.getNavigationBarHeight() - bottomMargin;
      if (ballLayoutParams.y > maxY) {
         ballLayoutParams.y = maxY;
      }
      FloatBallView ballView = this.ballView;
      // Frames that arrive after the window is removed only change the params.
      if (ballView != null && ballView.isAttachedToWindow()) {
         this.windowManager.updateViewLayout(this.ballView, ballLayoutParams);
      }
   }

   static {
      // Converts dp to px with rounding: at density 3, 5 dp gives (int)15.5 = 15 and 60 dp gives
      // 180. The ball size and the bottom margin share the 60 dp value.
      edgeMargin = (int)(5.0F * Resources.getSystem().getDisplayMetrics().density + 0.5F);
      bottomMargin = ballSize = (int)(60.0F * Resources.getSystem().getDisplayMetrics().density + 0.5F);
   }

   /**
    * Handed to the ball view as its click listener: the view reaches the controller and the
    * click action (opening the panel) through it.
    */
   public static final class BallClickHandler implements FloatBallView.OnFloatClickListener {
      public final FloatBallController controller;
      @Nullable
      public final Runnable clickAction;

      public BallClickHandler(FloatBallController controller, @Nullable Runnable clickAction) {
         this.controller = controller;
         this.clickAction = clickAction;
      }
   }

   /**
    * Handed to the ball view as its drag listener: the view moves the ball through the controller.
    */
   public static final class BallDragHandler implements FloatBallView.OnDetectDragListener {
      public final FloatBallController controller;

      public BallDragHandler(FloatBallController controller) {
         this.controller = controller;
      }
   }

   /**
    * The controller is created when this holder class is first used, giving one shared instance.
    */
   public static final class InstanceHolder {
      public static final FloatBallController INSTANCE = new FloatBallController();
   }
}
