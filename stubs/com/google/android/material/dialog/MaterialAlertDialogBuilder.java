/** Stand-in for Material's MaterialAlertDialogBuilder (the real AAR needs the Android build): the platform AlertDialog.Builder. */
package com.google.android.material.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder {

    public MaterialAlertDialogBuilder(Context context) {
        super(context);
    }
}
