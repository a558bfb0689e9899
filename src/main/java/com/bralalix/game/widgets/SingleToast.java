/*
 * Shows short toasts from one context, cancelling the previous toast before each new one so only
 * the latest message is on screen; the public methods differ only in bottom or centred placement
 * and in text versus string resource.
 */
package com.bralalix.game.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 同一时间只显示一个Toast，新的替换旧的
 */
public class SingleToast {
    private final Context mContext;
    private Toast mToast;

    public SingleToast(Context context) {
        mContext = context;
    }

    public void showBottomToast(String msg) {
        show(msg, Gravity.BOTTOM);
    }

    public void showBottomToast(int messageId) {
        show(mContext.getString(messageId), Gravity.BOTTOM);
    }

    public void showMiddleToast(int messageId) {
        show(mContext.getString(messageId), Gravity.CENTER);
    }

    public void showMiddleToast(CharSequence msg) {
        show(msg, Gravity.CENTER);
    }

    private void show(CharSequence msg, int gravity) {
        if (mToast != null) {
            // Cancelled first so quick successive messages replace each other instead of queueing.
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
        mToast.setGravity(gravity, 0, 0);
        mToast.show();
    }
}
