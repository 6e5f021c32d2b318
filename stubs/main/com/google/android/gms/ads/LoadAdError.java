// Stand-in for Google Mobile Ads' load error, which is not served here.
package com.google.android.gms.ads;

public class LoadAdError {
}
