// Stand-in for the ad network adapter: only its class names the extras bundle of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
