/*
 * Builds an AdMob ad request whose personalization follows a consent flag kept in the app's shared
 * preferences; without consent it adds the adapter extra for non-personalized ads.
 */
package gmin.app.quicksmsnote.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdRequestBuilder {

    public boolean arePersonalizedAdsAllowed(Context ctx){

        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

        // A missing flag reads as false, so until consent is saved every request is
        // non-personalized.
        return prefs.getBoolean(ctx.getString(R.string.appShPref_admobcns_eu), false );

    }

    public AdRequest buildAdRequest(Context ctx){

        AdRequest ad = null;

        try{

            if(arePersonalizedAdsAllowed(ctx) ){

                ad = new AdRequest.Builder().build();

            }else{

                Bundle extra = new Bundle();

                // The "npa" value "1" asks the AdMob adapter for non-personalized ads.
                extra.putString("npa", "1");

                ad = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extra).build();

            }

        }catch (Exception exc){

            }

        // Stays null if building the request threw, so callers must handle a null request.
        return ad;
    }
}
