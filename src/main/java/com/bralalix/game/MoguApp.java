/*
 * Application entry that keeps a static instance. At process start it loads the saved user, funds
 * and game statistics list from AccountInfo into public static fields, which screens such as
 * LoginActivity overwrite.
 */
package com.bralalix.game;

import android.app.Application;

import com.bralalix.game.models.AccountInfo;
import com.bralalix.game.models.Funds;
import com.bralalix.game.models.GameStatistics;
import com.bralalix.game.models.User;

import java.util.ArrayList;

public class MoguApp extends Application {
    public static final boolean isDebug = false;
    public static User globalUser;
    public static Funds globalFunds;
    public static ArrayList<GameStatistics> globalGameStatisticsList;

    private static MoguApp mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        globalUser = AccountInfo.loadUser(this);
        globalFunds = AccountInfo.loadFunds(this);
        globalGameStatisticsList = AccountInfo.loadGameStatisticsList(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MoguApp getInstance() {
        return mInstance;
    }
}
