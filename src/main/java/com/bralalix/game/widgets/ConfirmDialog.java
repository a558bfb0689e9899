/*
 * A title-less, non-cancelable Android dialog built from the dialog_confirm layout, showing a main
 * message and an optional second message that setSecondMessage makes visible. Every constructor
 * passes into init, which inflates the layout, caches both text views and wires the buttons before
 * setting the content view. With a confirm listener, confirm runs it and cancel dismisses; without
 * one, cancel is hidden and confirm only dismisses.
 */
package com.bralalix.game.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bralalix.game.R;

public class ConfirmDialog extends Dialog{

    private TextView message;
    private TextView secondMessage;

    /**
     * init later calls setCancelable(false), so the cancelable argument does not take effect; this
     * form always gets the single-button layout.
     */
    public ConfirmDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context, null);
    }

    public ConfirmDialog(Context context, int theme,View.OnClickListener clickOk) {
        super(context, theme);
        init(context,clickOk);
    }

    public ConfirmDialog(Context context,View.OnClickListener clickOk) {
        super(context);
        init(context,clickOk);
    }

    public void setMessage(int messageContentId){
    	message.setText(messageContentId);
    }
    
    public void setMessage(String messageContent) {
    	message.setText(messageContent);
    }
    
    public void setSecondMessage(String messageContent) {
        secondMessage.setVisibility(View.VISIBLE);
        secondMessage.setText(messageContent);
    }

    private void init(Context context,View.OnClickListener clickOk){
        setCancelable(false);
        // Window features must be requested before setContentView, which is why the content view
        // is set last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        message = (TextView) view.findViewById(R.id.tv_message);
        secondMessage = (TextView) view.findViewById(R.id.tv_second_message);
        if (clickOk != null){
            // Confirm runs only the caller's listener; nothing here dismisses the dialog on
            // confirm, so closing is left to that listener.
            view.findViewById(R.id.ib_confirm).setOnClickListener(clickOk);
            view.findViewById(R.id.ib_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog.this.dismiss();
                }
            });
        }else{
            view.findViewById(R.id.ib_cancel).setVisibility(View.GONE);
            view.findViewById(R.id.ib_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog.this.dismiss();
                }
            });
        }
        setContentView(view);
    }
}
