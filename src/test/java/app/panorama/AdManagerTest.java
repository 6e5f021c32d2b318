/*
 * Checks AdManager's rules under Robolectric. It covers which stored IAB TCF consent strings allow
 * ads, that free trials run out after three, and that the main screen's banner asks for a
 * collapsible ad. Consent cases are built from bit strings written into the default shared
 * preferences, and each call overwrites the keys it gets.
 */
package app.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.facebook.rethinkvision.Bimostitch.BimostitchActivity;
import com.facebook.rethinkvision.Bimostitch.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Marks GDPR as applying and writes each non-null string. A null leaves that key as it was, so
     * the first call stores only the applies flag.
     */
    private void consent(String purposes, String purposeInterests, String vendors, String vendorInterests) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1);
        if (purposes != null) editor.putString("IABTCF_PurposeConsents", purposes);
        if (purposeInterests != null) editor.putString("IABTCF_PurposeLegitimateInterests", purposeInterests);
        if (vendors != null) editor.putString("IABTCF_VendorConsents", vendors);
        if (vendorInterests != null) editor.putString("IABTCF_VendorLegitimateInterests", vendorInterests);
        editor.commit();
    }

    /**
     * An 800-character string of zeros with the given 1-based positions set to one, e.g. bits(1,
     * 3) starts "101". A position above 800 or below 1 throws.
     */
    private static String bits(int... set) {
        char[] bits = "0".repeat(800).toCharArray();
        for (int i : set) bits[i - 1] = '1';
        return new String(bits);
    }

    @Test
    public void consentRules() {
        // With no applies flag stored at all, consent counts as given.
        assertTrue(AdManager.isConsentGiven(context));
        consent(null, null, null, null);
        assertFalse(AdManager.isConsentGiven(context));
        // Purpose 1 needs its bit and the vendor's consent.
        consent(bits(1, 2, 7, 9, 10), "", bits(), "");
        // Fails because the purposes are set but vendor 755 has no consent bit.
        assertFalse(AdManager.isConsentGiven(context));
        consent(bits(2, 7, 9, 10), "", bits(755), "");
        // Fails because vendor consent is there but purpose 1 is missing.
        assertFalse(AdManager.isConsentGiven(context));
        consent(bits(1, 2, 7, 9, 10), "", bits(755), "");
        assertTrue(AdManager.isConsentGiven(context));
        // Purposes 2, 7, 9 and 10 pass on legitimate interest too, each needing one of the two.
        consent(bits(1), bits(2, 7, 9, 10), bits(755), bits(755));
        assertTrue(AdManager.isConsentGiven(context));
        // Purpose 10 has neither a consent nor an interest bit, so this fails.
        consent(bits(1, 2, 7), bits(9), bits(755), bits(755));
        assertFalse(AdManager.isConsentGiven(context));
        // Interest bits for purposes count only when vendor 755 also has its legitimate-interest
        // bit.
        consent(bits(1), bits(2, 7, 9, 10), bits(755), bits());
        assertFalse(AdManager.isConsentGiven(context));
    }

    @Test
    public void threeTrialsThenNone() {
        // Each call uses up one trial. The count starts fresh in each test because Robolectric
        // gives each test a new application.
        assertTrue(AdManager.consumeTrial(context));
        assertTrue(AdManager.consumeTrial(context));
        assertTrue(AdManager.consumeTrial(context));
        assertFalse(AdManager.consumeTrial(context));
        assertFalse(AdManager.consumeTrial(context));
    }

    @Test
    public void theMainScreensBannerAsksForACollapsibleAd() {
        BimostitchActivity activity = Robolectric.buildActivity(BimostitchActivity.class).setup().get();
        AdView banner = activity.findViewById(R.id.adView);
        // The AdMob network extras carry the collapsible placement and a request id.
        Bundle extras = banner.request.networkExtras.get(AdMobAdapter.class);
        assertEquals("bottom", extras.getString("collapsible"));
        assertNotNull(extras.getString("collapsible_request_id"));
    }
}
