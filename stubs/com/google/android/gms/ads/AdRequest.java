// Stand-in for the ad service's AdRequest (no ad service can be had here): a request with no
// settings, made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
