/*
 * Sizes and places the panel windows and wires their close handling through broadcasts. Each close
 * button, backdrop tap or outside tap calls sendAllCloseBroadcasts, which sends three
 * game-specific actions. registerCloseReceiver listens for one of those actions and dismisses its
 * dialog or finishes its activity; unregisterCloseReceiver removes that listener. Layout methods
 * read orientation from the config and take their pixel sizes from getDisplayDimension. That
 * method caches the display width and height in static fields on its first call, so later layouts
 * reuse those first values.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.ContextProvider;
import cn.m4399.operate.support.ViewUtils;

public class DialogLayoutHelper {
    /**
     * Each action is a fixed prefix followed by the game key, so only filters built for the same
     * game match. The key is read when the class is initialised, so the config must be ready
     * before first use.
     */
    private static final String userCenterCloseAction = "new.handler.close.user.center" + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String personalCenterCloseAction = "new.handler.close.personal.center" + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String viceCloseAction = "new.handler.close.vice" + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * Filled by getDisplayDimension on its first call, while displayWidth is still 0; nothing in
     * this class resets them.
     */
    private static int displayWidth;
    private static int displayHeight;

    /**
     * Shared by both touch listeners from setupDialogLayout: ACTION_DOWN stores the time and
     * ACTION_UP compares against it.
     */
    private static long touchDownTime;

    public static void sendPersonalCenterCloseBroadcast(Activity activity) {
        Intent intent = new Intent(personalCenterCloseAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Private; callers reach this action only through sendAllCloseBroadcasts.
     */
    private static void sendUserCenterCloseBroadcast(Activity activity) {
        Intent intent = new Intent(userCenterCloseAction);
        activity.sendBroadcast(intent);
    }

    public static void sendViceCloseBroadcast(Activity activity) {
        Intent intent = new Intent(viceCloseAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Android 9.0 后：
     * 1、LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES 允许窗口延伸到刘海区域显示。
     * 2、开启沉浸式
     */
    public static void applyCutoutMode(Window window) {
        // Display cutout mode exists from API 28, so older devices and a null window are left
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || null == window) {
            return;
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        View decorView = window.getDecorView();
        // Landscape replaces all system UI visibility flags with the two layout flags; portrait
        // clears just those two and keeps any others already set.
        if (OperateCenter.getInstance().getConfig().isLandscape()) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
        }
    }

    /**
     * 5.0 以上：横屏时导航栏透明。
     */
    public static void applyLandscapeFlags(Window window) {
        boolean landscape = OperateCenter.getInstance().getConfig().isLandscape();
        // On API 21+ in landscape the translucent flag is cleared and the window draws the
        // navigation bar itself in a transparent colour. On API 19–20 only the translucent flag is
        // added. Portrait or a null window changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && landscape && null != window) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && landscape && null != window) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * 设置 Dialog 窗口的位置、尺寸以及关闭按钮。
     */
    @SuppressLint("RtlHardcoded")
    public static void applyDialogWindow(android.app.Dialog dialog, boolean hasCutterContainer, boolean showClose) {
        Window window = dialog.getWindow();
        if (null == window) {
            return;
        }
        // Not-touch-modal lets touches outside the dialog reach windows behind it, and
        // watch-outside-touch still reports them to the dialog as ACTION_OUTSIDE.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        WindowManager.LayoutParams windowParams = window.getAttributes();
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        // Portrait pins the dialog to the bottom at full width; landscape pins it to the left,
        // offset by the "left" dimension. With a 2400 px landscape display and 16 dp = 48 px: x =
        // 825 and width = 1023, plus 0.5 dp on API 26+ without a cutter container.
        windowParams.gravity = isPortrait ? Gravity.BOTTOM : Gravity.LEFT;
        windowParams.x = getDisplayDimension(dialog.getWindow(), "left");
        windowParams.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : getDisplayDimension(dialog.getWindow(), "viceWidth") + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasCutterContainer ? ViewUtils.dpToPx(0.5f) : 0);
        // Portrait height is the "height" dimension plus 20 dp, e.g. 2340·13/16 = 1901 px plus 20
        // dp on a 2340 px tall display.
        windowParams.height = isPortrait ? getDisplayDimension(dialog.getWindow(), "height") + ViewUtils.dpToPx(20) : ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowParams);

        View close = dialog.findViewById(ViewUtils.id("m4399_ope_id_iv_close"));
        View placeholderClose = dialog.findViewById(ViewUtils.id("m4399_ope_id_iv_placeholder_close"));

        // One LayoutParams object, taken from the placeholder, is sized and set on both buttons:
        // 64×20 dp in portrait, 16×48 dp in landscape.
        ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
        closeParams.width = ViewUtils.dpToPx(isPortrait ? 64 : 16);
        closeParams.height = ViewUtils.dpToPx(isPortrait ? 20 : 48);

        close.setLayoutParams(closeParams);
        placeholderClose.setLayoutParams(closeParams);
        // With showClose false the buttons become fully transparent rather than hidden, so they
        // keep their size and still take clicks.
        close.setAlpha(showClose ? 1.0f : 0.0f);
        placeholderClose.setAlpha(showClose ? 1.0f : 0.0f);

        // The close button, the container and the placeholder button all close every panel. The
        // dialog needs an owner activity, since the broadcasts are sent through it.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAllCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        dialog.findViewById(ViewUtils.id("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAllCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        placeholderClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAllCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    public static void setPlaceholderParentVisibility(android.app.Dialog dialog, int visibility) {
        View placeholderParent = dialog.findViewById(ViewUtils.id("m4399_ope_id_placeholder_parent"));
        // A missing placeholder parent is ignored.
        if (placeholderParent != null) placeholderParent.setVisibility(visibility);
    }

    public static void setPlaceholderContainerVisibility(android.app.Dialog dialog, int count) {
        View placeholderContainer = dialog.findViewById(ViewUtils.id("m4399_ope_id_placeholder_container"));
        // Any count above 99 removes the container from layout; 99 or less, including negatives,
        // shows it. For example, 100 gives GONE and 99 gives VISIBLE. Unlike the parent, this view
        // must exist.
        placeholderContainer.setVisibility(count > 99 ? View.GONE : View.VISIBLE);
    }

    /**
     * @param dimension 尺寸名：left、right、mainRight、width、viceWidth、height，其它返回 0。
     */
    public static int getDisplayDimension(Window window, String dimension) {
        // 当前 Activity 的可见区域
        View decorView = ContextProvider.getInstance().getActivity().getWindow().getDecorView();
        // The left and right edges come from the visible frame of the ContextProvider's current
        // activity, which must be available whenever a layout method runs.
        Rect activityFrame = new Rect();
        decorView.getWindowVisibleDisplayFrame(activityFrame);
        int left = activityFrame.left;
        int right = activityFrame.right;
        // 目标窗口的可见区域
        View windowDecorView = window.getDecorView();
        Rect windowFrame = new Rect();
        windowDecorView.getWindowVisibleDisplayFrame(windowFrame);

        // Only the right edge of the target window's frame is used, and only on exactly API 26
        // while the cache is empty.
        int windowRight = windowFrame.right;

        // 首次调用时计算并缓存显示宽高
        if (displayWidth == 0) {
            // API 28+ takes the activity frame's right edge as the width. Exactly API 26 takes the
            // window's right edge minus the activity's left. All other levels take the activity's
            // right minus its left. Height is the full screen height. Both stay fixed after this
            // first call, even if orientation changes later.
            displayWidth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? right : Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? Math.abs(windowRight) - left : Math.abs(right) - left;
            displayHeight = ViewUtils.screenHeight();
        }

        // Landscape example with displayWidth 2400, displayHeight 1080 and 16 dp = 48 px:
        // mainWidth = 600 − 48 = 552, viceWidth = 26400/32 = 825, height = 14040/16 = 877 after
        // integer division. In portrait both widths are 0.
        int boldLineWidth = OperateCenter.getInstance().getConfig().isPortrait() ? 0 : ViewUtils.dpToPx(16);
        int mainWidth = OperateCenter.getInstance().getConfig().isPortrait() ? 0 : displayWidth / 4 - boldLineWidth;
        int viceWidth = OperateCenter.getInstance().getConfig().isPortrait() ? 0 : displayWidth * 11 / 32;
        int height = displayHeight * 13 / 16;

        // From the example: left 825, right 552, mainRight 2400 − 825 − 48 = 1527, width 1848,
        // viceWidth 1023, height 877. In portrait, left, right and mainRight are 0, while width
        // and viceWidth equal displayWidth. Unknown names return 0, and a null name throws, since
        // a string switch calls hashCode.
        switch (dimension) {
            case "left":
                return viceWidth;
            case "right":
                return mainWidth;
            case "mainRight":
                return OperateCenter.getInstance().getConfig().isPortrait() ? 0 : displayWidth - viceWidth - ViewUtils.dpToPx(16);
            case "width":
                return displayWidth - mainWidth;
            case "viceWidth":
                return displayWidth - viceWidth - mainWidth;
            case "height":
                return height;
            default:
                return 0;
        }
    }

    /**
     * Lays out an activity-hosted panel. A null activity is ignored, but every looked-up view must
     * exist in its layout.
     */
    public static void setupActivityLayout(Activity activity) {
        if (activity == null) {
            return;
        }

        View container = activity.findViewById(ViewUtils.id("m4399_ope_id_container"));
        View close = activity.findViewById(ViewUtils.id("m4399_ope_id_iv_close"));
        View placeholderContainer = activity.findViewById(ViewUtils.id("m4399_ope_id_placeholder_container"));
        View placeholderClose = activity.findViewById(ViewUtils.id("m4399_ope_id_iv_placeholder_close"));

        // Both are 0 in portrait, so they matter only for the landscape padding below.
        int left = getDisplayDimension(activity.getWindow(), "left");
        int right = getDisplayDimension(activity.getWindow(), "right");

        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        if (isPortrait) {
            final Window window = activity.getWindow();

            // In portrait, a click that reaches the root view closes every panel.
            View root = activity.findViewById(ViewUtils.id("m4399_ope_id_parent"));
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendAllCloseBroadcasts(activity);
                }
            });

            WindowManager.LayoutParams windowParams = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Container height is the "height" dimension plus 20 dp, e.g. 1901 px plus 20 dp for a
            // 2340 px tall display.
            params.height = getDisplayDimension(window, "height") + ViewUtils.dpToPx(20);
            container.setLayoutParams(params);
        } else {
            // Landscape insets the content by the vice width on the left and the main width on the
            // right. On a 2400 px display that is 825 and 552 px, leaving 1023 px between them.
            container.setPadding(left, 0, right, 0);
            placeholderContainer.setPadding(left, 0, right, 0);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAllCloseBroadcasts(activity);
            }
        });
        activity.findViewById(ViewUtils.id("m4399_ope_id_iv_placeholder_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAllCloseBroadcasts(activity);
            }
        });

        // 设置关闭按钮尺寸
        ViewGroup.LayoutParams closeParams = placeholderClose.getLayoutParams();
        closeParams.width = ViewUtils.dpToPx(isPortrait ? 64 : 16);
        closeParams.height = ViewUtils.dpToPx(isPortrait ? 20 : 48);

        // As in applyDialogWindow, both buttons share the placeholder's single LayoutParams
        // object.
        close.setLayoutParams(closeParams);
        placeholderClose.setLayoutParams(closeParams);
    }

    /**
     * Sizes the containers of a dialog-hosted panel and turns quick taps on its backgrounds into a
     * close of every panel. Both containers must sit in RelativeLayouts, because their params are
     * cast.
     */
    public static void setupDialogLayout(final android.app.Dialog dialog) {
        View container = dialog.findViewById(ViewUtils.id("m4399_ope_id_container"));
        View close = dialog.findViewById(ViewUtils.id("m4399_ope_id_iv_close"));
        View placeholderContainer = dialog.findViewById(ViewUtils.id("m4399_ope_id_placeholder_container"));
        View placeholderClose = dialog.findViewById(ViewUtils.id("m4399_ope_id_iv_placeholder_close"));
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
        Window window = dialog.getWindow();

        // 设置布局大小
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Landscape width is the "left" dimension plus 16 dp, e.g. 825 + 48 = 873 px. Portrait
        // height is "height" plus 20 dp.
        containerParams.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : getDisplayDimension(window, "left") + ViewUtils.dpToPx(16);
        containerParams.height = isPortrait ? getDisplayDimension(window, "height") + ViewUtils.dpToPx(20) : ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(containerParams);

        // 占位容器尺寸
        RelativeLayout.LayoutParams placeholderContainerParams = (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
        placeholderContainerParams.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : getDisplayDimension(window, "left") + ViewUtils.dpToPx(16);
        placeholderContainerParams.height = isPortrait ? getDisplayDimension(window, "height") + ViewUtils.dpToPx(20) : ViewGroup.LayoutParams.MATCH_PARENT;
        placeholderContainer.setLayoutParams(placeholderContainerParams);


        View root = dialog.findViewById(ViewUtils.id("m4399_ope_id_parent"));
        // A touch counts as a tap when ACTION_UP comes less than 200 ms after ACTION_DOWN; a 350
        // ms press closes nothing. Returning false leaves each event to the view's normal
        // handling.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            sendAllCloseBroadcasts(dialog.getOwnerActivity());
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
        View placeholderParent = dialog.findViewById(ViewUtils.id("m4399_ope_id_placeholder_parent"));
        // Same tap rule for the placeholder parent, using the same stored down time, so a down on
        // one view and an up on the other are timed together.
        placeholderParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            sendAllCloseBroadcasts(dialog.getOwnerActivity());
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        // Same close-button sizing as the other layout methods, again with one params object set
        // on both views.
        ViewGroup.LayoutParams closeBtnLayoutParams = placeholderClose.getLayoutParams();
        closeBtnLayoutParams.width = ViewUtils.dpToPx(isPortrait ? 64 : 16);
        closeBtnLayoutParams.height = ViewUtils.dpToPx(isPortrait ? 20 : 48);
        close.setLayoutParams(closeBtnLayoutParams);
        placeholderClose.setLayoutParams(closeBtnLayoutParams);
    }

    /**
     * Sends all three close actions in a fixed order as normal broadcasts through the given
     * activity, which must not be null.
     */
    public static void sendAllCloseBroadcasts(Activity activity) {
        sendUserCenterCloseBroadcast(activity);
        sendPersonalCenterCloseBroadcast(activity);
        sendViceCloseBroadcast(activity);
    }

    /**
     * 创建并注册关闭广播接收器：收到广播时关闭 dialog，dialog 为空时结束 activity
     */
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final android.app.Dialog dialog, final String action) {
        // With no dialog the receiver finishes the activity; otherwise it dismisses only the
        // dialog and leaves the activity open. Any Throwable is printed, so a failing close does
        // not escape onReceive.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (null == dialog) {
                        activity.finish();
                    } else {
                        dialog.dismiss();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };

        // 注册广播接收器
        activity.registerReceiver(receiver, buildCloseFilter(action));

        return receiver;
    }

    /**
     * 注销 close 广播接收器
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        // A null activity or receiver is a no-op. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, which is printed here.
        if (null == activity || null == receiver) {
            return;
        }
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static IntentFilter buildCloseFilter(String action) {
        // 创建一个过滤器，并指定需要监听的动作
        IntentFilter it = new IntentFilter();

        // Maps a short key to its game-specific action: "vice", "personalCenter" or "userCenter".
        // Any other key yields a filter with no actions, so a receiver registered with it never
        // fires.
        switch (action) {
            case "vice":
                it.addAction(viceCloseAction);
                break;
            case "personalCenter":
                it.addAction(personalCenterCloseAction);
                break;
            case "userCenter":
                it.addAction(userCenterCloseAction);
                break;
            default:
                break;
        }
        return it;
    }

    //enable full screen on cutout devices in landscape
    public static void enableCutoutLandscape(Window window) {
        boolean isLandscape = OperateCenter.getInstance().getConfig().isLandscape();
        // Unlike applyCutoutMode, portrait leaves the window untouched instead of clearing the
        // layout flags. Landscape on API 28+ gets short-edge cutout mode and exactly the two
        // layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isLandscape && null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
