/*
 * Stand-in for Umeng's update service (UmengUpdateAgent of the Umeng SDK), which can't be had here.
 * It asks no server and so never finds an update: the app goes on as it would with none published.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
    }

    public static void update(Context context) {
    }
}
