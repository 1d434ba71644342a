/*
 * AlertDialog builder subclass that adds nothing beyond the support library builder it extends.
 */
package com.quanonix.functiontest.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

public class MaterialAlertDialog extends AlertDialog.Builder {

    public MaterialAlertDialog(@NonNull Context context) {
        super(context);
    }
}
