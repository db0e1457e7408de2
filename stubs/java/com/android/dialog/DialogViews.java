// Part of the stand-in for the com.android.dialog library: builds the message-and-buttons content the three dialogs share.
package com.android.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DialogViews {

    private DialogViews() {
    }

    /** Gives the dialog a message and one button per label; labels[i] runs actions[i]. Back runs onBack. */
    static void setUp(Dialog dialog, String message, String[] labels, Runnable[] actions, Runnable onBack) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        float dp = dialog.getContext().getResources().getDisplayMetrics().density;
        int pad = (int) (20 * dp);
        LinearLayout root = new LinearLayout(dialog.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        TextView text = new TextView(dialog.getContext());
        text.setText(message);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 0, 0, pad);
        root.addView(text);
        LinearLayout buttons = new LinearLayout(dialog.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            final Runnable action = actions[i];
            Button b = new Button(dialog.getContext());
            b.setText(labels[i]);
            b.setOnClickListener(v -> action.run());
            buttons.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> onBack.run());
    }
}
