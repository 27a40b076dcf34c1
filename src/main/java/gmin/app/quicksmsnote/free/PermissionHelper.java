package gmin.app.quicksmsnote.free;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * Adds ANSWER_PHONE_CALLS, which exists only from API 26; the legacy list is used below O.
     */
    static final String[] permissionsModern = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            Manifest.permission.VIBRATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    static final String[] permissionsLegacy = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ACCESS_NOTIFICATION_POLICY,
            Manifest.permission.VIBRATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    static final String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };

    /*
     * handles the result of the permission request made by requestPermissions();
     * returns 1 if any permission was denied (the activity is then finished after a delay), otherwise 0
     * */

    public static int handlePermissionResult(Activity act, Handler h, int requestCode, String[] permissions, int[] grantResult){

        int result=0;
        boolean anyDenied=false;

        // 3892 must match the request code used in requestPermissions.
        if (requestCode == 3892) {

            // A single denial marks the whole request as denied. An empty result array, as from an
            // interrupted request, yields 0.
            for (int i = 0; i < permissions.length; i++) {
                // Left out of the check before the request, and denied from API 30.
                if (isStorageFromApi30(permissions[i])) {
                    continue;
                }
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                /* User does not give permission. */
                    anyDenied = true;
                }
            }

        }else
            return result; // unhandled request code

        if(anyDenied) {

            ThemeHelper.showTimedMessage(act, act.getString(R.string.text_PermissionRequired) );

            // Finishing is delayed 4 s so the timed message can be read; h must still be running
            // then.
            h.postDelayed( new Runnable() {
                @Override
                public void run() {

                    act.finish();
                }
            }, 4000);

            result=1;
        }

        return result;

    }

    /*
    * true for READ/WRITE_EXTERNAL_STORAGE from API 30; Q is API 29
    * */

    private static boolean isStorageFromApi30(String permission){

        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q &&
                ( permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) );
    }

    /*
    * requests the permissions of the given type (0 - application permissions, 1 - audio recording)
    * that are not granted yet; returns true if any of them was not granted
    * */

    public static boolean requestPermissions(Activity act, int type){

        // type must be 0 or 1; any other value leaves this null and the loop below throws.
        String[] permissionsName=null;

        if(type == 0) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                permissionsName = permissionsLegacy;
            } else {
                permissionsName = permissionsModern;
            }

        }else if(type == 1){

            permissionsName = audioPermissions;
        }

        boolean notGranted=false;
        boolean displayDenied=false;

        for(int i=0; i< permissionsName.length; i++){

            // READ/WRITE_EXTERNAL_STORAGE are not requested above API 29

            // These are only left out of the check; the whole array is still passed to
            // requestPermissions.
            if(isStorageFromApi30(permissionsName[i])){

                continue;
            }

            if( ContextCompat.checkSelfPermission(act, permissionsName[i]) != PackageManager.PERMISSION_GRANTED){

                notGranted=true;

                if (ActivityCompat.shouldShowRequestPermissionRationale(act, permissionsName[i])) {
                    // user has denied this permission before

                    displayDenied=true;
                }
            }
        }

        // displayDenied is set only when notGranted is set, so this condition equals notGranted.
        if(displayDenied || notGranted)
            ActivityCompat.requestPermissions(act, permissionsName, 3892 );

        // True means a request was sent; its outcome reaches handlePermissionResult through the
        // activity with code 3892.
        return notGranted;
    }
}
