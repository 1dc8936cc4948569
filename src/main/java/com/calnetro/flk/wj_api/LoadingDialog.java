/*
 * Progress dialog built entirely in code: an indeterminate spinner and a text line, placed side by
 * side in a padded LinearLayout, which lays out horizontally by default.
 */
package com.calnetro.flk.wj_api;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

//网络访问时显示的进度框, titile 为显示的文字
public class LoadingDialog extends Dialog {
    public String titile;

    public LoadingDialog(Activity act) {
        super(act);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setPadding(32, 32, 32, 32);
        layout.addView(new ProgressBar(getContext()));
        TextView tv = new TextView(getContext());
        // The text is copied only once, when the dialog is first created. titile must therefore be
        // set before the first show(), because later changes to the field never reach the view.
        tv.setText(titile);
        tv.setPadding(24, 0, 0, 0);
        layout.addView(tv);
        setContentView(layout);
    }
}
