/*
 * Prepares the test process in a fixed order and only then hands over to
 * GlobalApplication.onCreate, so everything the real startup touches already exists.
 */
package com.galnetra.gb_jp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.v4.content.FileProvider;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustTestOptions;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts this in place of GlobalApplication. It first does what a device does before the
 * application's onCreate: grants the manifest's normal permissions and creates its content
 * providers (the Facebook SDK starts from one), with FileProvider's static cache of roots emptied.
 * Adjust's servers are pointed at this machine.
 */
public class TestGlobalApplication extends GlobalApplication {
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            // sCache is static and survives between tests in the same sandbox, while each test's
            // files directory is new.
            ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // Each provider is built from the class named in the manifest and created with its
                // ProviderInfo, which carries the authority.
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (Exception e) {
            // Any failure here aborts startup, since later code would find providers missing.
            throw new IllegalStateException(e);
        }
        AdjustTestOptions adjustServers = new AdjustTestOptions();
        // Every Adjust endpoint points at port 1 on loopback, so no request leaves the machine.
        adjustServers.baseUrl = adjustServers.gdprUrl = adjustServers.subscriptionUrl = "https://127.0.0.1:1";
        Adjust.setTestOptions(adjustServers);
        // Called last so GlobalApplication starts with permissions, providers and Adjust settings
        // already in place.
        super.onCreate();
    }
}
