/*
 * Draws a floating ball overlay with a side label, red-dot badges and a collapsed edge bar,
 * inflated in a left or right layout. A touch that moves past the system touch slop is taken from
 * the children and becomes a drag, which moves the window through the controller's WindowManager,
 * clamped to the screen; lifting the finger asks the controller to animate to an edge. Taps on the
 * ball, label and edge bar reach the FloatBallController through the listeners, then report a
 * "cashier_item_click" event through BillingResultDispatcher. With no listeners set, taps only
 * send the event and drags move nothing.
 */
package com.iap.common.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iap.common.floating.model.FloatingBallManager;
import com.iap.common.floating.model.FloatingConfig;
import com.iap.common.model.BillingResultDispatcher;
import com.iap.common.util.DeviceInfo;
import com.iap.sdk.billingclient.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloatBallView extends FrameLayout {

    /**
     * Raw screen position of the down event, or of the last applied move. Drag steps are measured
     * from it, so each move applies only the distance since the previous one.
     */
    public float downRawX;
    public float downRawY;

    public final ImageView ballView;
    public final View labelView ;
    public final ImageView redPointLeft;
    public final ImageView redPointRight;

    public final ImageView edgeBar;

    public final TextView labelTxt;
    /**
     * Supplies itemType and hint.itemType for the reported click events.
     */
    public FloatingConfig.FloatBallConfig model;

    @Nullable
    public OnDetectDragListener dragListener;

    @Nullable
    public OnFloatClickListener clickListener;


    /**
     * Pixels a finger may travel from the down point before the gesture counts as a drag rather
     * than a tap.
     */
    public final int touchSlop;

    /**
     * onLeft picks which layout is inflated, and every child is looked up by id from it, so both
     * layouts must define each id used here.
     */
    public FloatBallView(@NonNull Context context, FloatingConfig.FloatBallConfig model, boolean onLeft) {
        super(context);
        this.model = model;
        inflate(context, onLeft ? R.layout.iap_floating_ball_left_view : R.layout.iap_floating_ball_right_view, this);
        ballView = findViewById(R.id.float_ball);
        redPointLeft = findViewById(R.id.float_red_point_left);
        redPointRight = findViewById(R.id.float_red_point_right);
        labelView = findViewById(R.id.float_ball_label_view);
        labelTxt = findViewById(R.id.float_ball_label_txt);
        edgeBar = findViewById(R.id.edge_bar);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Taps are handled by the children, not this frame; onInterceptTouchEvent takes the
        // gesture away from them once it becomes a drag.
        ballView.setOnClickListener(this::onBallClick);
        labelTxt.setOnClickListener(this::onLabelClick);
        edgeBar.setOnClickListener(this::onEdgeBarClick);

    }

    /**
     * Edge bar tap: asks the controller to animate to an edge and reports the item with status
     * "fold", with the type defaulting to "Floating".
     */
    private void onEdgeBarClick(View view) {
        // clickListener must be a FloatBallController.BallClickHandler, here and in the other tap
        // handlers, or the cast throws ClassCastException.
        if (clickListener != null) {
            ((FloatBallController.BallClickHandler) clickListener).controller.animateToEdge();
        }
        JSONObject eventAttr = new JSONObject();
        // A JSONException is swallowed, so that tap simply goes unreported.
        try {
            String itemType = TextUtils.isEmpty(model.itemType) ? "Floating" : model.itemType;
            eventAttr.put("event_name", "cashier_item_click");
            eventAttr.put("item_type", itemType);
            eventAttr.put("item_status", "fold");
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_click", eventAttr);
        } catch (JSONException ignore) {

        }
    }

    /**
     * Label tap: hides the label at once, and opens the hint's clickUrl in the web page only when
     * the controller's config has a hint; the event type falls back to "other".
     */
    private void onLabelClick(View view) {
        setFloatLabelVisibility(GONE);
        if (clickListener != null) {
            FloatBallController controller = ((FloatBallController.BallClickHandler) clickListener).controller;
            if (controller.floatConfig.hint != null) {
                controller.hideLabel();
                FloatingBallManager.SingletonHolder.INSTANCE.openWebActivity(controller.floatConfig.hint.clickUrl);
            }
        }

        JSONObject eventAttr = new JSONObject();
        try {
            String itemType = TextUtils.isEmpty(model.hint.itemType) ? "other" : model.hint.itemType;
            eventAttr.put("event_name", "cashier_item_click");
            eventAttr.put("item_type", itemType);
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_click", eventAttr);
        } catch (JSONException ignore) {

        }

    }

    /**
     * Ball tap: resets the ball to its edge, hides the label and both red dots, then runs the
     * handler's clickAction if one is set, and reports the status "unfold".
     */
    private void onBallClick(View view) {
        if (clickListener != null) {
            FloatBallController.BallClickHandler handler = (FloatBallController.BallClickHandler) clickListener;
            handler.controller.resetToEdge();
            handler.controller.hideLabel();
            handler.controller.ballView.setRedPointVisibility(handler.controller.onLeftSide, GONE);
            if (handler.clickAction != null){
                handler.clickAction.run();
            }
        }
        JSONObject eventAttr = new JSONObject();
        try {
            String itemType = TextUtils.isEmpty(model.itemType) ? "Floating" : model.itemType;
            eventAttr.put("event_name", "cashier_item_click");
            eventAttr.put("item_type", itemType);
            eventAttr.put("item_status", "unfold");
            BillingResultDispatcher.Holder.INSTANCE.sendToService("cashier_item_click", eventAttr);
        } catch (JSONException ignore) {

        }
    }

    /**
     * Records the down point, then steals the gesture once it moves past touchSlop on either axis.
     * Example: with touchSlop 8, a 10 px move on x returns true, so the child gets no up event, no
     * tap fires, and the rest goes to onTouchEvent.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getRawX() - downRawX) > touchSlop || Math.abs(ev.getRawY() - downRawY) > touchSlop) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Each move adds the step from downRawX/downRawY to the window position, then makes the
     * current point the new reference, and returns true to consume the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                //此处手势应在一定范围内，否则会出现UI显示一半的问题
                float moveRawX = event.getRawX();
                float moveRawY = event.getRawY();

                // Screen top of this view. If it is above the status bar and the finger moves up,
                // pinning moveRawY to downRawY sets the vertical step to zero.
                float positionY = moveRawY - event.getY();
                Resources system = Resources.getSystem();
                int statusBarHeight = system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"));
                if (positionY < statusBarHeight && moveRawY < downRawY) {
                    moveRawY = downRawY;
                }

                // The same applies at the bottom: downward movement stops once the view's bottom
                // would pass the screen height minus the navigation bar.
                if (moveRawY + getHeight() - event.getY() > DeviceInfo.getScreenHeight(getContext()) - DeviceInfo.getNavigationBarHeight() && moveRawY > downRawY) {
                    moveRawY = downRawY;
                }
                if (dragListener != null) {
                    float dx = moveRawX - downRawX;
                    float dy = moveRawY - downRawY;
                    FloatBallController controller = ((FloatBallController.BallDragHandler) dragListener).controller;
                    // A drag always shows the full ball and hides the edge bar and the label.
                    if (controller.ballView.getFloatBallVisibility() != VISIBLE) {
                        controller.ballView.setFloatBallVisibility(VISIBLE);
                    }
                    if (controller.ballView.getEdgeBarVisibility() == VISIBLE) {
                        controller.ballView.setEdgeBarVisibility(GONE);
                    }
                    if (controller.ballView.getFloatLabelVisibility() == VISIBLE) {
                        controller.ballView.setFloatLabelVisibility(GONE);
                    }
                    // Marks the controller as dragged, sets edgeState to 0 and stops any running
                    // animation before the window is moved.
                    controller.dragged = true;
                    controller.edgeState = 0;
                    controller.cancelAnimation();
                    View floatView = controller.ballView;
                    if (floatView != null) {
                        // keep the floating window inside the screen bounds
                        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatView.getLayoutParams();
                        layoutParams.x = (int) (layoutParams.x + dx);
                        layoutParams.y = (int) (layoutParams.y + dy);
                        int screenWidth = DeviceInfo.getScreenWidth(controller.appContext);
                        int screenHeight = DeviceInfo.getScreenHeight(controller.appContext);
                        // Clamps x to 0 through screen width minus view width, and y likewise.
                        // Example: x 900 plus dx 30 gives 930; with width 120, 930 + 120 exceeds a
                        // 1000 px screen, so x becomes 880.
                        if (layoutParams.x < 0) {
                            layoutParams.x = 0;
                        }
                        if (layoutParams.y < 0) {
                            layoutParams.y = 0;
                        }
                        if (controller.ballView.getWidth() + layoutParams.x > screenWidth) {
                            layoutParams.x = screenWidth - controller.ballView.getWidth();
                        }
                        if (controller.ballView.getHeight() + layoutParams.y > screenHeight) {
                            layoutParams.y = screenHeight - controller.ballView.getHeight();
                        }
                        controller.windowManager.updateViewLayout(controller.ballView, layoutParams);
                    }
                }
                // Saved even when the vertical step was pinned, so the next step starts from the
                // position actually applied.
                downRawX = moveRawX;
                downRawY = moveRawY;
                return true;
            case MotionEvent.ACTION_UP:
                Log.d("FloatBallView", "ACTION_UP");
                // A release hands off to the controller's edge animation, and the event still goes
                // on to super.
                if (dragListener != null) {
                    ((FloatBallController.BallDragHandler) dragListener).controller.animateToEdge();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public ImageView getEdgeBarView() {
        return edgeBar;
    }

    public View getLabelView() {
        return labelView;
    }

    /**
     * Max label width is d360 in landscape and d289 otherwise; it is only read when this is
     * called, so a rotation needs another call.
     */
    public void setLabelTxtViewMaxWidth(Context context) {
        labelTxt.setMaxWidth(
                context.getResources().getDimensionPixelSize(
                        DeviceInfo.isLandscape(context) ? R.dimen.d360 : R.dimen.d289
                ));
    }

    public void setBallLabelTxt(String text) {
        labelTxt.setText(text);
    }

    public void setOnClickListener(@Nullable OnFloatClickListener listener) {
        clickListener = listener;
    }

    public void setOnDetectDragListener(@Nullable OnDetectDragListener listener) {
        dragListener = listener;
    }

    public void setFloatBallVisibility(int visibility) {
        ballView.setVisibility(visibility);
    }

    /**
     * Showing lights only the dot on the opposite side, so onLeft true shows the right dot. Any
     * other visibility is applied to both dots.
     */
    public final void setRedPointVisibility(boolean onLeft, int visibility) {
        if (visibility == View.VISIBLE) {
            if (onLeft) {
                redPointRight.setVisibility(visibility);
            } else {
                redPointLeft.setVisibility(visibility);
            }
        } else {
            redPointLeft.setVisibility(visibility);
            redPointRight.setVisibility(visibility);
        }
    }

    public void setFloatLabelVisibility(int visibility) {
        labelView.setVisibility(visibility);
    }

    public int getFloatBallVisibility() {
        return ballView.getVisibility();
    }

    public int getEdgeBarVisibility() {
        return edgeBar.getVisibility();
    }

    public int getFloatLabelVisibility() {
        return labelView.getVisibility();
    }

    public void setEdgeBarVisibility(int visibility) {
        edgeBar.setVisibility(visibility);
    }

    /**
     * Marker with no methods; the tap handlers cast it to FloatBallController.BallClickHandler to
     * reach the controller and clickAction.
     */
    public interface OnFloatClickListener {

    }

    /**
     * Marker with no methods; onTouchEvent casts it to FloatBallController.BallDragHandler to
     * reach the controller.
     */
    public interface OnDetectDragListener {

    }

}
