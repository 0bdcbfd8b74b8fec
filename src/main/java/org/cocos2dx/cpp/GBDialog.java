/*
 * Shows a light-themed alert dialog whose title, message, button labels and result event name come
 * from fragment arguments. It reports the user's choice through AppActivity.publishBoolEvent. The
 * positive button publishes true and the optional negative button false, under the "event"
 * argument or "gbdialog" by default. Cancelling with the back key sends no event.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Button;

public class GBDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper cw = new ContextThemeWrapper( getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);

        // Arguments must be set before the fragment is shown; any missing key falls back to an
        // empty string.
        Bundle arguments = getArguments();
        builder.setMessage(arguments.getString("message", ""))
            .setTitle(arguments.getString("title", ""));

        builder.setPositiveButton(
            arguments.getString("positive_text", ""),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppActivity.publishBoolEvent(getArguments().getString("event", "gbdialog"), true);
                }
            }
        );

        setCancelable(true);

        String negative_text = arguments.getString("negative_text", "");
        // An empty or absent negative_text leaves the dialog with only the positive button.
        if (!negative_text.isEmpty()) {
            builder.setNegativeButton(
                negative_text, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppActivity.publishBoolEvent(getArguments().getString("event", "gbdialog"), false);
                    }
                }
            );
        }

        AlertDialog dialog = builder.create();

        // The back key can cancel, but a touch outside the dialog cannot dismiss it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // Buttons are styled in onShow, once the dialog holds them; the null checks cover a
        // negative button that was never added.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;

                Button bNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (bNegative != null) {
                    bNegative.setTextColor(Color.RED);
                    bNegative.invalidate();
                }

                Button bPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (bPositive != null) {
                    bPositive.setTypeface(Typeface.DEFAULT_BOLD);
                    bPositive.invalidate();
                }
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling sends no event; only the button listeners report a result.
    }
}
