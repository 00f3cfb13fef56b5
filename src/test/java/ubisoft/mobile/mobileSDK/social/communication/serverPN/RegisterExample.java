/*
 * Plays the game against a running server: it builds a Robolectric activity with known version
 * info, hands it to Utils, then calls ServerPnManager.Register twice and prints each id it
 * returns.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ubisoft.mobile.mobileSDK.Utils;

/**
 * Plays the game's part: mvn -q test -Dtest=RegisterExample -Dpn.url=http://127.0.0.1:PORT/pn
 * (optional -Dpn.sender, -Dpn.product, -Dpn.device, -Dpn.store).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterExample {
    @Test
    public void register() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Gives the package a versionCode and versionName for the registration to read;
        // ServerPnManagerTest shows that a changed versionCode makes Register fetch a new id.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionCode = 1;
        info.versionName = "1.0";
        Utils.SetGameActivity(activity);
        for (int i = 1; i <= 2; i++) {
            // pn.url has no default, so leaving it unset passes a null url.
            System.out.println("Register " + i + ": " + ServerPnManager.Register(System.getProperty("pn.sender", "example-sender"),
                    System.getProperty("pn.url"), System.getProperty("pn.product", "example-game"),
                    System.getProperty("pn.device", "example-device"), System.getProperty("pn.store", "google")));
        }
    }
}
