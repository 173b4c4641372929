// Stand-in for the AdMob mediation adapter class (a key for network extras).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
