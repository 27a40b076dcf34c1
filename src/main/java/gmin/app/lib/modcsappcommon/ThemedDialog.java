package gmin.app.lib.modcsappcommon;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog drawn in the given theme.
 */
public class ThemedDialog extends Dialog {

    public ThemedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
