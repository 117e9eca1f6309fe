package com.example.arpms.buspassengerapp;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of the tab classes are fakes (no tab views, no child activities).
 * These empty ones replace them so that the framework's real tab code runs.
 */
public class RealTabShadows {

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {}

    @Implements(ActivityGroup.class)
    public static class ActivityGroupShadow extends ShadowActivity {}

    /**
     * Extends the ActivityGroup shadow because TabActivity extends ActivityGroup.
     */
    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ActivityGroupShadow {}

    /** SDK 35's ActivityThread asks this of every started activity; no sandbox runs here. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SdkSandboxActivityAuthorityShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // False sends every started activity down the ordinary launch path.
            return false;
        }
    }
}
