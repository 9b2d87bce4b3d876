// Stand-in for the publisher SDK's dialog: an Android AlertDialog with a title, a message and
// one button.
package com.moogle.gwjniutils.gwcoreutils.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The negative button's click listener is attached in show(), replacing the dialog's own handler,
 * so a click does not dismiss the dialog by itself.
 */
public class MaterialDialog {
    private final AlertDialog dialog;
    private View.OnClickListener buttonListener;

    public MaterialDialog(Context context) {
        dialog = new AlertDialog.Builder(context).create();
    }

    public MaterialDialog setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public MaterialDialog setMessage(String message) {
        dialog.setMessage(message);
        return this;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        buttonListener = listener;
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, (DialogInterface.OnClickListener) null);
    }

    public void show() {
        dialog.show();
        if (buttonListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(buttonListener);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
