/*
 * Styles a rounded-corner panel container and sends the close broadcast for its HTML dialog.
 * setupCornerLayout applies the style. When the notch notification is off and LayoutChecker asks
 * for padding, it also insets the outer container using sizes cached in static fields.
 * sendHtmlDialogCloseBroadcast and buildHtmlDialogFilter share one game-specific action.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.LayoutChecker;
import cn.m4399.operate.support.ViewUtils;

public class CornerDialogHelper {
    /**
     * A fixed prefix plus the game key, read once when the class is initialised.
     */
    private final static String htmlDialogCloseAction = "close.user.center.html.dialog" + OperateCenter.getInstance().getConfig().getGameKey();

    //宽度边距
    private static int cornerWidth = 0;
    //上边距
    private static int cornerPaddingTop = 0;

    public static void setupCornerLayout(final Activity context, View container, boolean notchNotificationEnable) {
        CornerLinearLayout cornerContainer = container.findViewById(ViewUtils.id("m4399_ope_id_ll_container"));
        // 拦截点击，不做处理
        cornerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        cornerContainer.applyCornerStyle(notchNotificationEnable);
        if (!notchNotificationEnable && LayoutChecker.needsPadding(context)) {
            boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
            // The sizes are computed once and reused on later calls. Portrait 1080×2340 example:
            // width 1080, height 2340, cornerWidth 7560/16 = 472, cornerPaddingTop 7020/16 = 438.
            if (cornerPaddingTop == 0) {
                int screenWidth = ViewUtils.screenWidth();
                int screenHeight = ViewUtils.screenHeight();
                int width = isPortrait ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
                int height = isPortrait ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);
                cornerWidth = width * 7 / 16;
                cornerPaddingTop = height * 3 / 16;
            }
            // Portrait pads only the top and landscape pads only the right.
            container.setPadding(0, isPortrait ? cornerPaddingTop : 0, isPortrait ? 0 : cornerWidth, 0);
        }
    }

    public static void sendHtmlDialogCloseBroadcast(Activity activity) {
        Intent intent = new Intent(htmlDialogCloseAction);
        activity.sendBroadcast(intent);
        // Also sends all three panel close actions, so every open panel closes together with the
        // HTML dialog.
        DialogLayoutHelper.sendAllCloseBroadcasts(activity);
    }

    public static IntentFilter buildHtmlDialogFilter() {
        IntentFilter it = new IntentFilter();
        it.addAction(htmlDialogCloseAction);
        return it;
    }

}
