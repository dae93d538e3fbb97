/*
 * A dialog click listener that ignores every click, whichever button was pressed.
 */
package com.pelrovik.motionaccept;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Neither the dialog nor the button index is read.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
