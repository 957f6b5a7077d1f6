/*
 * Stand-in for what the phone's package manager knows and the host Robolectric's does not: the
 * Wi-Fi Direct feature is listed among the system's features, and the contacts authority
 * resolves to ContactsProvider, the stand-in for the phone's contacts database. Setting
 * wifiDirect to false plays a phone without Wi-Fi Direct.
 */
package phone;

import android.app.ApplicationPackageManager;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageManagerShadow extends ShadowApplicationPackageManager {
    public static boolean wifiDirect = true;

    @Implementation
    @Override
    protected FeatureInfo[] getSystemAvailableFeatures() {
        FeatureInfo[] known = super.getSystemAvailableFeatures();
        List<FeatureInfo> features = new ArrayList<>();
        if (known != null) {
            features.addAll(Arrays.asList(known));
        }
        // On a phone this list reflects the device's hardware; here Wi-Fi Direct is appended
        // whenever wifiDirect is true, on top of what Robolectric reports.
        if (wifiDirect) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = PackageManager.FEATURE_WIFI_DIRECT;
            features.add(feature);
        }
        return features.toArray(new FeatureInfo[0]);
    }

    @Implementation
    @Override
    protected ProviderInfo resolveContentProvider(String name, int flags) {
        if (ContactsContract.AUTHORITY.equals(name)) {
            ProviderInfo info = new ProviderInfo();
            info.authority = name;
            info.name = ContactsProvider.class.getName();
            info.exported = true;
            return info;
        }
        return super.resolveContentProvider(name, flags);
    }
}
