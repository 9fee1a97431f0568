/*
 * Holds one static dialog: show builds and displays it with the given message, and dismiss closes
 * it. AdsManager.showNext pairs the two around its wait. Errors are printed, not thrown.
 */
package com.melnerix.addon;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import java.util.Objects;

public class Loading {

    static Dialog dialog;

    /**
     * Each call replaces the static dialog, so dismiss reaches only the latest one. A message of
     * "0", in any letter case, keeps the layout's own text.
     */
    public static void show(Activity activity, String message) {

        try {
            dialog = new Dialog(activity);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.ad_loading_dialog);
            Window window = dialog.getWindow();
            Objects.requireNonNull(window).setBackgroundDrawableResource(android.R.color.transparent);
            if (!message.equalsIgnoreCase("0")) {
                TextView textView = dialog.findViewById(R.id.text);
                textView.setText(message);
            }
            dialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void dismiss() {
        try {
            // Before the first show the field is null; the resulting exception is caught and
            // printed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
