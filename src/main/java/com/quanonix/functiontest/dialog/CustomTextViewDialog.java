/*
 * Shows an alert dialog whose message sits in a custom TextView, with the first occurrence of a
 * token in the message drawn as an image instead of text. The token and drawable resource are
 * fixed in the constructor. The setMessage(int) override loads the string, applies the image span
 * and installs the TextView as the dialog's view.
 */
package com.quanonix.functiontest.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class CustomTextViewDialog extends AlertDialog.Builder {
    String token = null;
    int drawableId = 0;
    public CustomTextViewDialog(Context context, String token, int drawableId) {
        super(context);
        this.token=token;
        this.drawableId = drawableId;
    }
    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        TextView tvMessage = new TextView(getContext());
        tvMessage.setTextSize(18);
        tvMessage.setPadding(40, 40, 40, 40);
        String message = getContext().getString(messageId);

        setImageSpan(tvMessage, message, token, drawableId);
        setView(tvMessage);
        return this;
    }

    private void setImageSpan(TextView tvMessage, String message, String token, int drawableId) {
        Drawable drawable= ResourcesCompat.getDrawable(getContext().getResources(), drawableId, null);
        // ImageSpan draws the drawable inside its bounds, so they are set to its intrinsic size
        // first; otherwise the image would not show at a usable size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        SpannableString spannableString = new SpannableString(message);
        // indexOf finds only the first match, and returns -1 when the token is absent, so the text
        // is then shown unchanged. For example, with message "Tap # now" and token "#", the span
        // covers index 4 to 5.
        int startIndexOfLink = message.indexOf(token);
        if(startIndexOfLink >= 0) {
            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                    startIndexOfLink, startIndexOfLink+token.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        tvMessage.setText(spannableString);
    }
}
