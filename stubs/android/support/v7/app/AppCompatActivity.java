/*
 * Stand-in for AppCompatActivity of Android's appcompat-v7 support library, which no registry reachable
 * here serves. The app uses nothing of AppCompat beyond being an Activity, so this is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
