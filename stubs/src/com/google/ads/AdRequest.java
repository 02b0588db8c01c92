// Stand-in for the ad service library: a request for one ad. It carries nothing, since no ad
// service is reached.
package com.google.ads;

public class AdRequest {

    public AdRequest() {
    }
}
