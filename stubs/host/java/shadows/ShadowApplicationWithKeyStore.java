/*
 * HOST REPLACEMENT (not part of the app): on a device each start of the app is a new process, with
 * the "AndroidKeyStore" provider registered before Application.onCreate and every static of the
 * app empty. Robolectric, the app's host here, runs every test in one process and registers no
 * keystore. This shadow of Application keeps all of Robolectric's own ShadowApplication and, when
 * the app's Application is created, registers the keystore stand-in (keystore.AndroidKeyStoreStandIn)
 * and empties the app's singletons as a new process has them. Registered in
 * src/test/resources/robolectric.properties.
 */
package shadows;

import android.app.Application;

import keystore.AndroidKeyStoreStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

@Implements(Application.class)
public class ShadowApplicationWithKeyStore extends ShadowApplication {

    @Implementation
    protected void onCreate() {
        AndroidKeyStoreStandIn.install();
        try {
            set("com.draritia.pppbase.DataManager", null, "instance", null);
            set("com.draritia.pppbase.DataManager", null, "activeSet", null);
            for (String name : new String[] {"pendingMessage", "currentDialog", "fatalHandler", "progressDialog",
                    "tosAcceptListeners", "tosDeclineListeners"}) {
                set("com.draritia.pppbase.Util", null, name, null);
            }
            clear(get("com.draritia.pppbase.Util", null, "queuedMessages"));
            Class<?> downloads = Class.forName("com.draritia.pppbase.DownloadManager");
            Object manager = downloads.getMethod("getSharedInstance").invoke(null);
            set("com.draritia.pppbase.DownloadManager", manager, "indexTime", 0L);
            clear(get("com.draritia.pppbase.DownloadManager", manager, "downloads"));
            clear(get("com.draritia.pppbase.DownloadManager", manager, "latestSets"));
            Class<?> account = Class.forName("com.draritia.pppbase.UserAccount");
            Object shared = account.getMethod("sharedAccount").invoke(null);
            account.getMethod("clearState").invoke(shared);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not start the app as a new process", e);
        }
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String className, Object target, String name) throws ReflectiveOperationException {
        return field(className, name).get(target);
    }

    private static void set(String className, Object target, String name, Object value) throws ReflectiveOperationException {
        field(className, name).set(target, value);
    }

    private static void clear(Object collection) {
        if (collection instanceof Collection) ((Collection<?>) collection).clear();
        if (collection instanceof Map) ((Map<?, ?>) collection).clear();
    }
}
