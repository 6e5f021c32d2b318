/*
 * Decides when to load full-screen ads and whether the user's stored consent permits ads. Consent
 * is read from the IAB TCF strings kept in default shared preferences. The ad cadence uses a
 * private counter that onAdShown and loadRewarded raise and reset clears. Loaded ads land in two
 * static fields that every instance shares, and the load callbacks fill them asynchronously, so
 * getAd can return null until a load completes. Construction preloads an interstitial and requests
 * the banner.
 */
package app.panorama;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdManager {
    /**
     * Cadence in counted events: loads start once the counter reaches adsInterval - 1, which is 2
     * with the default of 3.
     */
    public static int adsInterval = 3;
    public static int trialLimit = 3;
    /**
     * Static, so every AdManager sees the same loaded ad; a failed load sets it back to null.
     */
    public static InterstitialAd interstitialAd;
    public static InterstitialAd rewardedAd;

    public static InterstitialAd setInterstitial(InterstitialAd ad) {
        return interstitialAd = ad;
    }

    public static InterstitialAd setRewarded(InterstitialAd ad) {
        return rewardedAd = ad;
    }

    public AdManager(Context context, AdView contentAd) {
        preload(context);
        sendAdRequest(contentAd);
    }

    /**
     * Prefers the interstitial and falls back to the rewarded slot; null when neither load has
     * finished or both failed.
     */
    public InterstitialAd getAd() {
        return (interstitialAd != null) ? interstitialAd : rewardedAd;
    }

    /**
     * Outside GDPR scope, consent counts as given. Inside it, purpose 1 needs its consent bit plus
     * vendor consent at position 755. Then each of purposes 2, 7, 9 and 10 needs consent with
     * vendor consent, or legitimate interest with vendor legitimate interest. Missing strings read
     * as empty, so every bit is off and the result is false.
     */
    public static boolean isConsentGiven(Context context) {
        if (!isGdprApplicable(context))
            return true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");
        String vendorLegitimateInterests = prefs.getString("IABTCF_VendorLegitimateInterests", "");
        String purposeLegitimateInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        boolean googleVendorConsent = hasConsentBit(vendorConsents, 755);
        boolean googleVendorLI = hasConsentBit(vendorLegitimateInterests, 755);
        List mandatory = new ArrayList<>();
        mandatory.add(1);
        if(!hasAllConsents(mandatory, purposeConsents, googleVendorConsent))
            return false;
        List optional = new ArrayList<>();
        optional.add(2);
        optional.add(7);
        optional.add(9);
        optional.add(10);
        return checkInterests(optional, purposeConsents, purposeLegitimateInterests,
                    googleVendorConsent, googleVendorLI);
    }

    // Positions in the TCF bit strings are 1-based.
    public static boolean hasConsentBit(@Nullable String bitfield, int index) {
        // Example: for "0101", index 2 reads charAt(1) and gives true; index 5 exceeds the length
        // and gives false. An index below 1 makes charAt throw.
        return (bitfield != null) && (bitfield.length() >= index) && (bitfield.charAt(index - 1) == '1');
    }

    /**
     * Every listed purpose bit must be set, and then the vendor flag decides; an empty list
     * returns the vendor flag alone.
     */
    public static boolean hasAllConsents(List<Integer> list, @NonNull String consents,
                                          boolean vendor) {
        for (int i : list) {
            if (!hasConsentBit(consents, i))
                return false;
        }
        return vendor;
    }

    // Each purpose needs either a legitimate interest or a consent.
    public static boolean checkInterests(List<Integer> list, @NonNull String consents,
                                          @NonNull String li, boolean vendor, boolean companyLI) {
        for (int i : list) {
            boolean interest = hasConsentBit(li, i) && companyLI;
            boolean consent = hasConsentBit(consents, i) && vendor;
            if (!interest && !consent)
                return false;
        }
        return true;
    }

    public static int getAdsCount(Context context) {
        // apply writes in the background, but later reads see the new count at once.
        SharedPreferences sp = context.getSharedPreferences("adscounter", Context.MODE_PRIVATE);
        return sp.getInt("adscount", 0);
    }

    public static void incrementAdsCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("adscounter", Context.MODE_PRIVATE);
        int adscount = sp.getInt("adscount", 0) + 1;
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putInt("adscount", adscount);
            editor.apply();
        }
    }

    public static void resetAdsCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("adscounter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putInt("adscount", 0);
            editor.apply();
        }
    }

    /**
     * Only a stored 1 counts; a missing key reads as 0, so GDPR is treated as not applying until
     * the value is written.
     */
    public static boolean isGdprApplicable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    /**
     * With trialLimit 3, stored counts 0, 1 and 2 return true and advance by one; from 3 on it
     * returns false and writes nothing. Nothing in this class lowers the count.
     */
    public static boolean consumeTrial(Context context) {
        boolean available = false;
        SharedPreferences sp = context.getSharedPreferences("trialcounter", 0);
        int count = sp.getInt("trialcount", 0);
        if (count < trialLimit) {
            available = true;
            int trialcount = count + 1;
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("trialcount", trialcount);
                editor.apply();
            }
        }
        return available;
    }

    public static void sendAdRequest(AdView contentAd) {
        if(contentAd != null)
            contentAd.loadAd(createCollapsibleRequest());
    }

    /**
     * Marks the banner as collapsible at the bottom through AdMob network extras; each call puts
     * in a new random UUID as request id.
     */
    public static AdRequest createCollapsibleRequest() {
        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");
        extras.putString("collapsible_request_id", UUID.randomUUID().toString());
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Clears both cached ads for every instance, since the fields are static, and zeroes the
     * counter, so loads wait for adsInterval - 1 new events.
     */
    public void reset(Context context) {
        interstitialAd = null;
        rewardedAd = null;
        resetAdsCount(context);
    }

    public void preload(Context context) {
        loadInterstitial(context);
    }

    // Loads only once the counter is one step short of the interval.
    public final void loadInterstitial(Context context) {
        if(getAdsCount(context) < adsInterval - 1)
            return;
        // Asynchronous: the callbacks later overwrite the shared interstitial field, storing null
        // on failure so getAd falls back to the rewarded ad.
        InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000001",
                createAdRequest(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        setInterstitial(null);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        setInterstitial(interstitialAd);
                    }
                });
    }

    /**
     * Counts the shown ad first so the threshold check in loadInterstitial sees the new count; a
     * reload is tried only when both slots are empty.
     */
    public void onAdShown(Context context) {
        incrementAdsCount(context);
        if(interstitialAd == null && rewardedAd == null)
            loadInterstitial(context);
    }

    /**
     * Loads an InterstitialAd from the second ad unit into the rewarded slot. The counter rises
     * first, and the load runs only with both slots empty and the count at least adsInterval - 1.
     */
    public void loadRewarded(Context context) {
        incrementAdsCount(context);
        if (interstitialAd == null && rewardedAd == null
                && getAdsCount(context) >= adsInterval - 1)
            InterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000002",
                    createAdRequest(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            setRewarded(null);
                        }

                        @Override
                        public void onAdLoaded(InterstitialAd rewardedAd) {
                            setRewarded(rewardedAd);
                        }
                    });
    }
}
