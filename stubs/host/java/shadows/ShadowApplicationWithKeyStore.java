/*
 * HOST REPLACEMENT (not part of the app): a device registers its "AndroidKeyStore" provider when
 * the app's process starts, before Application.onCreate; Robolectric, the app's host here, does
 * not. This shadow of Application keeps all of Robolectric's own ShadowApplication and registers
 * the keystore stand-in (keystore.AndroidKeyStoreStandIn) when the app's Application is created,
 * so every run of the app has it. Registered in src/test/resources/robolectric.properties.
 */
package shadows;

import android.app.Application;

import keystore.AndroidKeyStoreStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(Application.class)
public class ShadowApplicationWithKeyStore extends ShadowApplication {

    @Implementation
    protected void onCreate() {
        AndroidKeyStoreStandIn.install();
    }
}
