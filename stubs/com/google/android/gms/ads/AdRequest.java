// Stand-in for the ads SDK's AdRequest: no ads SDK is served here and an ad service is not rebuilt.
// Only the members the game calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
