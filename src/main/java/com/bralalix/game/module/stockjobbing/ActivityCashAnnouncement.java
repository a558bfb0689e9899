/*
 * Shows a static announcement screen. onCreate inflates the layout, renders one rule string as
 * HTML, and wires two clicks: the back button closes the activity, and the group label copies a
 * fixed number to the clipboard and shows a toast.
 */
package com.bralalix.game.module.stockjobbing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bralalix.game.BaseActivity;
import com.bralalix.game.R;

public class ActivityCashAnnouncement extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_announcement);

        TextView tv_cash_rule2 = (TextView) findViewById(R.id.tv_cash_rule2);
        // Html.fromHtml turns any markup in the string resource into styled text, so tags are not
        // shown literally.
        tv_cash_rule2.setText(Html.fromHtml(getResources().getString(R.string.cash_rule_two)));

        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The toast is shown before the copy, so the message appears even before the clipboard
        // holds the number.
        findViewById(R.id.tv_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMiddleToast("已复制QQ群号");
                // The clip label is empty; only the plain-text number is placed on the clipboard
                // for pasting.
                ClipData clipData = ClipData.newPlainText("", "100000000");
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
            }
        });

    }

}
