// Stand-in for the uni-app host (not served): the base class of a module that the host loads.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    /** Set by the host before any JS call. */
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
