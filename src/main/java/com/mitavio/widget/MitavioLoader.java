/*
 * Shows a non-cancelable, untitled dialog with a transparent background, an animated loading image
 * loaded through Glide, and an optional text line, all tied to one activity. showLoading replaces
 * any earlier dialog. hideLoading dismisses the current one, and setMessage changes its text on
 * the UI thread.
 */
package com.mitavio.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import de.blinkt.openvpn.R;

public class MitavioLoader {

    Activity activity;
    /**
     * Set only by showLoading and never cleared, so after hideLoading setMessage still posts text
     * to the dismissed dialog's view.
     */
    Dialog dialog;
    TextView tvLoadingMessage;
    public MitavioLoader(Activity activity) {

        this.activity=activity;

    }
    /**
     * Builds a new dialog on every call, dismissing the one before. The message is set only after
     * show, and null keeps the layout's text.
     */
    public void showLoading(final String message) throws NullPointerException {
        hideLoading();
        dialog=new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.loading);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView iv = dialog.findViewById(R.id.mitavio_loading_imageView);
        tvLoadingMessage = dialog.findViewById(R.id.tv_loader_message);
        // A Glide target for drawables, so an animated drawable such as a GIF can play in the
        // ImageView.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(iv);
        Glide.with(activity)
                .load(R.drawable.loading)
                .placeholder(R.drawable.loading)
                .centerCrop()
                .crossFade()
                .into(imageViewTarget);
        dialog.show();
        if(message!=null) {
            setMessage(message);
        }
    }

    public void hideLoading(){
        // Dismiss leaves the field set, so calling hideLoading twice dismisses the same dialog
        // again.
        if(dialog!=null)
             dialog.dismiss();
    }

    public void setMessage(final String message){
        if(dialog!=null) {
            // runOnUiThread lets setMessage be called from any thread; on the UI thread it runs at
            // once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvLoadingMessage.setText(message);
                }
            });
        }
    }
}
