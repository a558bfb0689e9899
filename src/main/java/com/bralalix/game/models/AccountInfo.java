/*
 * Saves and loads three kinds of app data: the user, the funds and the list of game statistics.
 * Each is stored with Java serialization in its own file under the app's private files directory.
 * Each save deletes the old file and writes the object again. Each load returns a new default
 * object, or an empty list, when the file is missing or cannot be read, so callers never get null.
 * Login state depends only on whether the user file exists, and signing out deletes that file and
 * resets the shared global user.
 */
package com.bralalix.game.models;

import android.content.Context;

import com.bralalix.game.MoguApp;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AccountInfo {

    /**
     * These names are used both as File names under getFilesDir() and as names for
     * openFileOutput/openFileInput, so the existence checks and the streams refer to the same
     * file.
     */
    private static final String USER = "USER";
    private static final String FUNDS = "FUNDS";
    private static final String GAME_STATISTICS_LIST = "GameStatisticsList";

    public static void saveUser(Context context, User user) {
        File file = new File(context.getFilesDir(), USER);
        if (file.exists())
            file.delete();
        // Any exception is printed and swallowed, so the caller cannot tell that the save failed.
        // Because the old file was already deleted, a failed write leaves no earlier value behind.
        try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(USER, Context.MODE_PRIVATE))) {
            oos.writeObject(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static User loadUser(Context context) {
        User user = null;
        File file = new File(context.getFilesDir(), USER);
        if (file.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(USER))) {
                // A read or cast failure leaves user null, so the default User fallback below is
                // used.
                user = (User) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return user == null ? new User() : user;
    }

    /**
     * Only the file's existence is checked, not its contents, so a user file that loadUser cannot
     * read still counts as logged in.
     */
    public static boolean isLogin(Context context) {
        File file = new File(context.getFilesDir(), USER);
        return file.exists();
    }

    public static void signOut(Context context) {
        File file = new File(context.getFilesDir(), USER);
        file.delete();
        // The file is gone by now, so loadUser returns new User() and the global user becomes a
        // default one. The app instance is passed here, not the caller's context.
        MoguApp.globalUser = AccountInfo.loadUser(MoguApp.getInstance());
    }

    public static void saveFunds(Context context, Funds funds) {
        File file = new File(context.getFilesDir(), FUNDS);
        if (file.exists())
            file.delete();
        try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(FUNDS, Context.MODE_PRIVATE))) {
            oos.writeObject(funds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Funds loadFunds(Context context) {
        Funds funds = null;
        File file = new File(context.getFilesDir(), FUNDS);
        if (file.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(FUNDS))) {
                funds = (Funds) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return funds == null ? new Funds() : funds;
    }

    public static void saveGameStatisticsList(Context context, ArrayList<GameStatistics> gameStatisticsList) {
        // Unlike the other save methods, a null context makes this a silent no-op.
        if (context != null) {
            File file = new File(context.getFilesDir(), GAME_STATISTICS_LIST);
            if (file.exists())
                file.delete();
            try (ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(GAME_STATISTICS_LIST, Context.MODE_PRIVATE))) {
                oos.writeObject(gameStatisticsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<GameStatistics> loadGameStatisticsList(Context context) {
        ArrayList<GameStatistics> gameStatisticsList = null;
        File file = new File(context.getFilesDir(), GAME_STATISTICS_LIST);
        if (file.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(context.openFileInput(GAME_STATISTICS_LIST))) {
                // The cast is unchecked, so element types are not verified when the list is read.
                gameStatisticsList = (ArrayList<GameStatistics>) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (gameStatisticsList == null)
            gameStatisticsList = new ArrayList<>();
        return gameStatisticsList;
    }

}
