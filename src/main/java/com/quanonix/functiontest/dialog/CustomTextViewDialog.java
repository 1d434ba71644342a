/*
 * Builds an alert dialog whose message is a padded TextView in which the first occurrence of a
 * given token is drawn as a drawable image. The constructor stores the context, token and drawable
 * resource id, and only the resource-id form of setMessage is overridden, so the image appears
 * only when the message is passed as a string resource.
 */
package com.quanonix.functiontest.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

public class CustomTextViewDialog extends AlertDialog.Builder {

    private Context ctx;
    private String token;
    private int drawableId;

    public CustomTextViewDialog(Context context, String token, int drawableId) {
        super(context);
        this.ctx = context;
        this.token = token;
        this.drawableId = drawableId;
    }

    @Override
    public AlertDialog.Builder setMessage(int messageId) {
        TextView textView = new TextView(ctx);
        textView.setTextSize(18);
        textView.setPadding(40, 40, 40, 40);
        // Only the first occurrence of the token is replaced; if the token is absent the text is
        // shown unchanged.
        setImageSpan(textView, ctx.getString(messageId), token, drawableId);
        setView(textView);
        return this;
    }

    private void setImageSpan(TextView textView, String content, String token, int drawableId) {

        Drawable drawable = ResourcesCompat.getDrawable(ctx.getResources(), drawableId, null);
        if (drawable != null) {
            // ImageSpan draws the drawable within its bounds, so they are set to the intrinsic
            // size to keep its natural dimensions.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }

        SpannableString spannableString = new SpannableString(content);
        int start = content.indexOf(token);
        if (start >= 0) {
            // The span covers exactly the token's characters, e.g. a token of length 3 found at
            // index 5 covers indices 5 to 8, exclusive.
            spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                    start, start + token.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
    }
}
