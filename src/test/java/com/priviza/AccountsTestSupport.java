package com.priviza;

import java.lang.reflect.Field;

/**
 * What the account tests share beyond AppTestSupport.
 */
final class AccountsTestSupport {

    private AccountsTestSupport() {
    }

    /**
     * Drops the page fragments that MainActivity keeps in statics, as the app's System.exit (or a new
     * process) would: one JVM runs many tests, and a page left from another activity would be shown
     * in that activity instead of the new one.
     */
    static void newProcess() throws Exception {
        for (String page : new String[]{"core.SettingsFragment", "beauty.ContactUsFragment", "beauty.AboutUsFragment",
                "beauty.dashboard.PatientDashboard", "pregnancy.myPlan.HomeFragment", "core.healthyLife.HealthyLifeFragment",
                "core.premiumConsulting.ConsultingHolderFragment", "core.beautyTalks.BeautyTalksHolderFragment", "core.map.MapsFragment"}) {
            Field instance = Class.forName("com.priviza." + page).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
