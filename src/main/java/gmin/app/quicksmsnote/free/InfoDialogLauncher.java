/*
 * Starts the InfoDialogManager activity, passing its data as short-keyed extras. These are "tl",
 * "wot", "pn", "cn" and a "dm" mode number. Each method fills a different set of values and picks
 * its own dm. The two snooze variants add "ttx" and "snf", and the button variant adds "bt". Where
 * "cn" is filled, it holds ContactLookup.findContactMatch's result for the phone number.
 */
package gmin.app.quicksmsnote.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class InfoDialogLauncher {

    public static void showInfoDialogWithPhone(Context ctx, String title, String text, String number){

        Intent infoIntent = new Intent(ctx, InfoDialogManager.class);

        infoIntent.putExtra("tl", title);
        infoIntent.putExtra("wot", text);
        infoIntent.putExtra("pn", number);

        infoIntent.putExtra("cn", ContactLookup.findContactMatch(ctx, number, 1) );

        infoIntent.putExtra( "dm", 4 );

        // Starting an activity from a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK.
        infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(infoIntent);
    }

    public static void showInfoDialogWithText(Context ctx, String text){

        Intent infoIntent = new Intent(ctx, InfoDialogManager.class);

        // Unused fields are sent as empty strings rather than left out, so the receiver reads ""
        // instead of null.
        infoIntent.putExtra("tl", "");
        infoIntent.putExtra("wot", text);
        infoIntent.putExtra("pn", "");

        infoIntent.putExtra("cn", "");

        infoIntent.putExtra( "dm", 7 );

        infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(infoIntent);
    }

    public static void showEmptyInfoDialog(Context ctx){

        Intent infoIntent = new Intent(ctx, InfoDialogManager.class);

        infoIntent.putExtra("tl", "");
        infoIntent.putExtra("wot", "");
        infoIntent.putExtra("pn", "");

        infoIntent.putExtra("cn", "");

        // Every text extra is empty; only dm 6 sets this launch apart.
        infoIntent.putExtra( "dm", 6 );

        infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(infoIntent);
    }

    /**
     * Only this variant returns a result: the calling activity's onActivityResult gets request
     * code 21032. It sets no flags because it starts from an Activity.
     */
    public static void startInfoDialogForResult(Activity activity, String tl, String wot, String pn, String ttx, String snoozeFileName){

        Intent infoIntent = new Intent(activity, InfoDialogManager.class);

        infoIntent.putExtra("tl", tl);
        infoIntent.putExtra("wot", wot);
        infoIntent.putExtra("pn", pn);

        infoIntent.putExtra("ttx", ttx);
        infoIntent.putExtra("snf", snoozeFileName);

        infoIntent.putExtra("cn", ContactLookup.findContactMatch(activity, pn, 1) );

        // dm 1 is shared with showInfoDialogWithSnooze, and both carry "ttx" and "snf".
        infoIntent.putExtra( "dm", 1 );

        activity.startActivityForResult(infoIntent, 21032);

    }

    public static void showInfoDialogWithButton(Context ctx, String tl, String wot, String pn, String bl){

        Intent infoIntent = new Intent(ctx, InfoDialogManager.class);

        infoIntent.putExtra("tl", tl);
        infoIntent.putExtra("wot", wot);
        infoIntent.putExtra("pn", pn);

        infoIntent.putExtra("bt",bl); // button designation

        infoIntent.putExtra("cn", ContactLookup.findContactMatch(ctx, pn, 1) );

        infoIntent.putExtra( "dm", 2 );

        // CLEAR_TASK together with NEW_TASK finishes the activities already in the target task
        // before the dialog activity starts.
        infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ctx.startActivity(infoIntent);

    }

    /**
     * Sends the same extras as startInfoDialogForResult but starts from a Context with
     * task-clearing flags, so no result comes back.
     */
    public static void showInfoDialogWithSnooze(Context ctx,String tl, String wot, String pn, String ttx, String snoozeFileName){

        Intent infoIntent = new Intent(ctx, InfoDialogManager.class);

        infoIntent.putExtra("tl", tl);
        infoIntent.putExtra("wot", wot);
        infoIntent.putExtra("pn", pn);

        infoIntent.putExtra("ttx", ttx);
        infoIntent.putExtra("snf", snoozeFileName);

        infoIntent.putExtra("cn", ContactLookup.findContactMatch(ctx, pn, 1) );

        infoIntent.putExtra( "dm", 1 );

        infoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ctx.startActivity(infoIntent);

    }

}
