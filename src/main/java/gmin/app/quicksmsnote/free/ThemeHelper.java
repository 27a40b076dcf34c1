/*
 * Keeps the UI theme choice as an index 0 to 6 under "ati" in the "athp" preferences and turns it
 * into activity themes, dialog themes and a button label. cycleThemeAndRestart moves the index on
 * and recreates the activity after a short delay. applySavedTheme and applySavedDialogTheme call
 * setTheme, which only affects views inflated afterwards, so they belong before the activity sets
 * its content view. An unset index reads as 0 everywhere except applySavedTheme, which treats it
 * as 4 and stores that. The rest are small helpers for theme attributes, text appearance and a
 * self-closing message dialog.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ThemeHelper {
    /**
     * Returns 0 when nothing is stored and -1 only if reading the preferences throws.
     */
    public static int getThemeIndex(Context context){
        int themeIndex = -1;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "athp", Context.MODE_PRIVATE);
            themeIndex = sharedPref.getInt("ati", 0);
        }
        catch(Exception ex){
            themeIndex = -1;
        }
        return themeIndex;
    }

    /**
     * Resolves a theme attribute to the resource id it points to, or 0 when the attribute is not
     * set in the current theme or the lookup fails; the TypedArray is recycled because it is a
     * pooled object.
     */
    public static int resolveThemeResourceId(Context context, int resAttrId){
        int resourceId = 0;
        try {
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{
                    resAttrId
            });
            resourceId = a.getResourceId(0,0);
            a.recycle();
        }
        catch(Exception ex){
            resourceId = 0;
        }
        return resourceId;
    }

    /**
     * Shows a non-cancelable message that closes itself 1200 ms later; the dialog is returned so
     * the caller can close it sooner.
     */
    public static Dialog showTimedMessage(Context context, String sMsg){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.tmessage);
        // 隱藏Dialog標題
        try {
            // Themes without a title view make this throw, and the empty catch lets the dialog
            // carry on.
            dialog.findViewById(android.R.id.title).setVisibility(View.GONE);
        }
        catch (Exception ex){}
        setTitleAppearance(dialog);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.alert_text1)).setText(sMsg);
        dialog.show();

        new Handler().postDelayed(new Runnable(){
            public void run() {
                //關閉提示訊息
                if(dialog != null && dialog.isShowing()){
                    // Reached only while the dialog is still showing, so one the caller already
                    // closed is left alone.
                    try{dialog.cancel();}catch (Exception ex){}
                }
            }
        }, 1200);

        return dialog;
    }

    @SuppressWarnings("deprecation")
    public static void cycleThemeAndRestart(final Activity context){//要執行換主題時會被呼叫到的函數
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "athp", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            //循環週期，最後移到最前面重計。
            int themeIndex = sharedPref.getInt("ati", 0);
            // The index steps 0→1→2→3→4→6→0, skipping 5 when coming from 4; a stored 5 moves to 6,
            // and 6 becomes 7, which the next line wraps to 0.
            themeIndex = themeIndex == 4 ? 6 : themeIndex + 1;
            prefEditor.putInt("ati", themeIndex > 6
                    ? 0 : themeIndex);
            prefEditor.commit();
        }
        catch(Exception ex){}

        // The progress overlay is shown at once, so it is on screen during the 300 ms before the
        // restart.
        context.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        try {
            context.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
        }catch (Exception ex){}
        // 稍後重新啟動Activity以套用新主題
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            // Runs on the calling thread's looper after 300 ms: the activity reports RESULT_OK,
            // finishes, and a fresh instance of the same class is started with a fade in place of
            // the default transition.
            context.setResult(Activity.RESULT_OK);
            context.finish();
            context.startActivity(new Intent(context, context.getClass()));
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        },300);
    }



    /**
     * Sets the button text to the stored theme's name; an index outside 0 to 6 returns early and
     * leaves the text as it was, and any exception is swallowed.
     */
    public static void setThemeButtonLabel(Activity context, Button btn){
        try {
            String customName = "";
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "athp", Context.MODE_PRIVATE);
            switch (sharedPref.getInt("ati", 0)) {
                case 0:
                    customName = context.getString(R.string.text_uiTheme0_name);
                    break;
                case 1:
                    customName = context.getString(R.string.text_uiTheme1_name);
                    break;
                case 2:
                    customName = context.getString(R.string.text_uiTheme2_name);
                    break;
                case 3:
                    customName = context.getString(R.string.text_uiTheme3_name);
                    break;
                case 4:
                    customName = context.getString(R.string.text_uiTheme4_name);
                    break;
                case 5:
                    customName = context.getString(R.string.text_uiTheme5_name);
                    break;
                case 6:
                    customName = context.getString(R.string.text_uiTheme6_name);
                    break;
                default:
                    return;
            }
            btn.setText(customName);
        }
        catch (Exception e){}
    }

    /**
     * Without a title view there is nothing to style.
     */
    public static void setTitleAppearance(Dialog dialog){
        if(dialog.findViewById(android.R.id.title) == null) {
            return;
        }
        // Before API 23 only the Context-taking setTextAppearance exists; from 23 the
        // single-argument form is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView) dialog.findViewById(android.R.id.title)).setTextAppearance(dialog.getContext(), R.style.dialog_menu_item_style);// 設定Dialog標題文字樣式
        } else {
                ((TextView) dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);// 設定Dialog標題文字樣式
        }
    }

    /**
     * Same API 23 split as setTitleAppearance, for any TextView.
     */
    public static void setTextAppearanceCompat(Context context, TextView tv, int resId){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            tv.setTextAppearance(context, resId);
        }
        else {
            tv.setTextAppearance(resId);
        }
    }
    /**
     * Resolves a color attribute of the current theme; 0, fully transparent, comes back when the
     * attribute is missing or cannot be read as a color.
     */
    @SuppressWarnings("deprecation")
    public static int resolveThemeColor(Context context, int resAttrId){
        int color = 0;
        try {
    //取主題顏色
            TypedArray typeArray = context.getTheme().obtainStyledAttributes(new int[]{
                    resAttrId
            });
            try {
                // The inner catch still lets recycle run when getColor throws.
                color = typeArray.getColor(0,0);
            }catch (Exception ex){
                color = 0;
            }
            typeArray.recycle();
        }
        catch(Exception ex){
            color = 0;
        }
        return color;
    }


    @SuppressWarnings("deprecation")
    public static void applySavedTheme(Activity context){

    try {

        SharedPreferences sharedPref = context.getSharedPreferences(
                "athp", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
            int themeIndex = sharedPref.getInt("ati", -1);
            // On a first run no index is stored, so 4 is chosen and committed; later reads by the
            // other methods then see 4 instead of their default 0.
            if (themeIndex == -1){
                //尚未設定主題時預設為4並存回
                themeIndex = 4;
                prefEditor.putInt("ati", themeIndex);
                prefEditor.commit();
            }

        // An index outside 0 to 6 skips setTheme and leaves the activity's current theme
        // unchanged.
        switch (themeIndex) {
            case 0:
                context.setTheme(R.style.Theme_CUSTOM_BLACK);
                break;
            case 1:
                context.setTheme(R.style.Theme_CUSTOM_DARK_BLUE);
                break;
            case 2:
                context.setTheme(R.style.Theme_CUSTOM_DARK_GREEN);
                break;
            case 3:
                context.setTheme(R.style.Theme_CUSTOM_DARK_PURPLE);
                break;
            case 4:
                context.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE);
                break;
            case 5:
                context.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE2);
                break;
            case 6:
                context.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE3);
                break;
            default:
                return;
        }
    }
    catch(Exception ex){}

    }

    /**
     * Same mapping onto the _DLG variants, but here an unset index reads as 0 and nothing is
     * stored.
     */
    @SuppressWarnings("deprecation")
    public static void applySavedDialogTheme(Activity context){

        try {

            SharedPreferences sharedPref = context.getSharedPreferences(
                    "athp", Context.MODE_PRIVATE);
            switch (sharedPref.getInt("ati", 0)) {
                case 0:
                    context.setTheme(R.style.Theme_CUSTOM_BLACK_DLG);
                    break;
                case 1:
                    context.setTheme(R.style.Theme_CUSTOM_DARK_BLUE_DLG);
                    break;
                case 2:
                    context.setTheme(R.style.Theme_CUSTOM_DARK_GREEN_DLG);
                    break;
                case 3:
                    context.setTheme(R.style.Theme_CUSTOM_DARK_PURPLE_DLG);
                    break;
                case 4:
                    context.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE_DLG);
                    break;
                case 5:
                    context.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE2_DLG);
                    break;
                case 6:
                    context.setTheme(R.style.Theme_CUSTOM_LIGHT_BLUE3_DLG);
                    break;
                default:
                    return;
            }
        }
        catch(Exception ex){}

    }
}
