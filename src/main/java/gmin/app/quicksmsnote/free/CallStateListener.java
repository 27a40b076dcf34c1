/*
 * Reacts to telephony call-state changes for the auto-response feature. On a ringing state it
 * ignores repeat rings from the same number within five seconds. It stores the caller number and a
 * formatted ring time in static fields shared by every instance. It then follows the saved "ars"
 * preference: 2 or 3 ends the call, and 3 also asks the CsLibSmsSrvc foreground service to text
 * the saved auto-reply to the caller, with a name found through ContactLookup. Off-hook and idle
 * states only set and clear the inCall flag.
 */
package gmin.app.quicksmsnote.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;

import gmin.app.quicksmsnote.free.msg.CsLibSmsSrvc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

// 電話來電狀態監聽類
final class CallStateListener extends PhoneStateListener {
    /**
     * Static, so the value outlives any single listener instance; the reply path reads it back
     * through getLastNumber.
     */
    private static String lastNumber = "";//來電號碼，當來電顯示無號碼，該值為空白。
    private static String lastCallTime = "";//來電時間
    private static long lastCallMillis = 0L;//最後來電的毫秒時間值，用此判斷是否重覆處理同一來電號碼。
    private boolean inCall = false;
    private Context context = null;
    private String pendingText = "";

    /**
     * The context is kept because every callback reads preferences, resources and system services
     * through it.
     */
    public CallStateListener(Context context){
        super();
        this.context = context;
    }


    /**
     * 挂断电话
     * @param pContext the p context
     */
    private void endCallAndSilence(Context pContext) {
        // Without a TelephonyManager the call is left untouched.
        TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm) {
            return;
        }
        TelecomManager telecomManager = null;
        ITelephony iTelephony = null;
        try {
            // getITelephony is a non-public TelephonyManager method, so it is looked up by
            // reflection and made accessible; any failure is only printed and leaves iTelephony
            // null.
            Method getITelephonyMethod = Class.forName(tm.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            iTelephony = (ITelephony) getITelephonyMethod.invoke(tm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // From API 28 the public TelecomManager.endCall is used instead; a SecurityException,
        // raised when the needed permission is missing, is printed and the call is not ended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            telecomManager = (TelecomManager) pContext.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                try {
                    telecomManager.endCall();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Below API 28 the reflected interface is used; each call has its own try, so a
            // failing silenceRinger still lets endCall run.
            if (iTelephony != null) {
                try {
                    iTelephony.silenceRinger();//在endCall前調用提前關閉掉鈴聲或者震動等
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    iTelephony.endCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets last number.
     *
     * @return the last number
     */
    public static String getLastNumber() {
        return lastNumber;
    }//來電號碼，當來電顯示無號碼，該值為空白。

    /**
     * Gets last call time.
     *
     * @return the last call time
     */
    public static String getLastCallTime() {
        return lastCallTime;
    }//來電時間

    @Override
    public void onCallStateChanged(int state, String incomingNumber){
        // Preferences are reread on every state change, so a changed setting applies to the next
        // call; with the default ars of 1 a ringing call is only recorded, never ended or answered
        // by SMS.
        final SharedPreferences sharedPref = context.getSharedPreferences("qsnp", Context.MODE_PRIVATE);
        boolean ttsEnabled = sharedPref.getBoolean(context.getResources().getString(R.string.tts_enabled_dataname), false);
        int ars = sharedPref.getInt("ars", 1);
        boolean bEnableSpeaker = sharedPref.getBoolean("speaker_on",true);
        //從SPF讀取選單選中訊息
        int savedAutoMsgId = sharedPref.getInt(context.getString(R.string.selected_automsg_idx), -1);

        if (state == TelephonyManager.CALL_STATE_RINGING) {
            //輸入號碼與最後來電號碼相同，且間隔小於5秒，該來電不處理

            if( lastNumber!= null && lastNumber.equals(incomingNumber) && (System.currentTimeMillis()- lastCallMillis) < 5000){
                // Refreshing the time even on an ignored ring makes the window rolling: a ring at
                // 0 s is handled, one at 3 s is ignored, and one at 7 s is ignored too because
                // only 4 s passed since the previous ring.
                lastCallMillis=System.currentTimeMillis();
                return;
            }
            lastCallMillis=System.currentTimeMillis();
            // A null number is stored here and then turned into an empty string; because
            // equals(null) is false, calls without a number are never dropped as repeats.
            lastNumber = incomingNumber;

            /*ars回應方式：2或3時掛斷來電，3時另以簡訊自動回覆。*/
            if (lastNumber == null){lastNumber = "";};

            // 記錄來電時間
            final Calendar c = Calendar.getInstance();
            // %tR gives a 24-hour "HH:MM" text such as 14:05.
            lastCallTime = String.format( Locale.getDefault(), "%tR", c);// java現在時間顯示
            try {
                // When the system clock setting reads 12 the text becomes hour, minutes and
                // marker, e.g. 2:05 pm; if the setting is absent the exception is swallowed and
                // the 24-hour text stays.
                if (android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.TIME_12_24) == 12) {
                    lastCallTime = String.format( Locale.getDefault(), "%tl:%tM %tp", c,c,c);// 系統設定為12小時制時改用12小時格式
                }
            }
            catch ( android.provider.Settings.SettingNotFoundException localException) {
            }
            // Both 2 and 3 end the call at once; only 3 goes on to send the reply below.
            if(ars == 3 || ars == 2) {
                //馬上切斷電話和手機靜音
                endCallAndSilence( context);

                if (bEnableSpeaker) {

                    //  呼入電話號碼(查到聯絡人回傳比對到的號碼，否則回傳空白)
                    String sMatchedNumber = ContactLookup.findContactMatch(context, CallStateListener.getLastNumber(), 2);
                    String sPersonName = context.getString(R.string.text_callFrom);
                    // Type 2 returns the stored number that matched, so an empty result means the
                    // caller is not in the contacts and the unknown-number text is chosen;
                    // otherwise type 1 supplies the contact name.
                    if (sMatchedNumber == null || sMatchedNumber.length() == 0) {
                        sPersonName = context.getString(R.string.text_UnknownNumber);
                    } else {
                        sPersonName = ContactLookup.findContactMatch(context, CallStateListener.getLastNumber(), 1);//回傳聯絡人名稱
                        sPersonName = context.getString(R.string.text_callFrom) + " " + sPersonName;
                        //查手機號碼的語音標籤
                        (new MessageStore(context, 2)).lookupMessageId(sMatchedNumber);
                    }
                }

                //讀取自動回應訊息
                if (ars == 3) {

                    String return_msg;
                    //回傳選取的訊息
                    QuickSmsNoteActivity.autoMsgIndex = savedAutoMsgId;
                    // The saved menu choice, -1 when none was stored, is copied into the
                    // activity's static index just before getSelectedMessage is called; a null
                    // result sends nothing.
                    return_msg = QuickSmsNoteActivity.getSelectedMessage(context);
                    if (return_msg != null) {
                        //呼入電話號碼(查到聯絡人回傳聯絡人姓名，否則為未知號碼)
                        String friendly_name = ContactLookup.findContactMatch(context, CallStateListener.getLastNumber(), 1);
                        // Type 1 returns "" for a caller outside the contacts, so the
                        // unknown-number text is sent as the name instead.
                        if (friendly_name == null || friendly_name.isEmpty()) {
                            friendly_name = (context.getString(R.string.text_UnknownNumber));
                        }
                        //預備送訊息要提交的資料
                        ArrayList<String> p_name = new ArrayList<String>();
                        // The cn, tn and ts lists are parallel by index; here each holds the
                        // single entry for this caller.
                        ArrayList<String> phone_num = new ArrayList<String>();
                        ArrayList<String> msg = new ArrayList<String>();
                        //加入收方資料
                        p_name.add(friendly_name);
                        phone_num.add(CallStateListener.getLastNumber());
                        msg.add(return_msg);
                        //---啟動簡訊發送服務
                        Intent i = new Intent(context, CsLibSmsSrvc.class);
                        //送出本程式代號去辨識是那程式發出的訊息
                        i.putExtra("an", context.getString(R.string.app_name));
                        //送出收方人名
                        i.putExtra("cn", p_name);
                        //送出收方電話
                        i.putExtra("tn", phone_num);
                        //加入訊息本文
                        i.putExtra("ts", msg);
                        i.setAction("RUN");
                        // ContextCompat uses startForegroundService on API 26 and above and plain
                        // startService below; the "RUN" action and the an, cn, tn and ts extras
                        // are what the service receives.
                        ContextCompat.startForegroundService(context, i);
                    }
                }
            }
        }
        // 通話中
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // inCall is only read by the idle branch below.
            inCall = true;
        }
        // 通話結束回到閒置
        if ((state == TelephonyManager.CALL_STATE_IDLE) && inCall){
            // inCall is only cleared after an off-hook state was seen.
            inCall=false;
        }
    }
}
