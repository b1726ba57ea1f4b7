// Host stand-in: a Robolectric shadow of Play services' Block Store. The host has no Play
// services, so Blockstore.getClient hands out a client that keeps the bytes in memory, as Block
// Store keeps them past a reinstall of the app. They belong to one Application, that is to one
// test: the client of another Application starts empty. Only the calls that the app makes,
// storeBytes and retrieveBytes(), are answered.
package shadows;

import android.content.Context;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Blockstore.class)
public class ShadowBlockstore {
    private static final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private static WeakReference<Context> owner = new WeakReference<>(null);

    @Implementation
    protected static synchronized BlockstoreClient getClient(Context context) {
        if (owner.get() != context.getApplicationContext()) {
            stored.clear();
            owner = new WeakReference<>(context.getApplicationContext());
        }
        return (BlockstoreClient) Proxy.newProxyInstance(BlockstoreClient.class.getClassLoader(),
                new Class<?>[] {BlockstoreClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("storeBytes")) {
                        StoreBytesData data = (StoreBytesData) args[0];
                        stored.put(data.getKey() == null ? BlockstoreClient.DEFAULT_BYTES_DATA_KEY : data.getKey(), data.getBytes());
                        return Tasks.forResult(data.getBytes().length);
                    }
                    if (method.getName().equals("retrieveBytes") && args == null) {
                        return Tasks.forResult(stored.getOrDefault(BlockstoreClient.DEFAULT_BYTES_DATA_KEY, new byte[0]));
                    }
                    throw new UnsupportedOperationException(method.getName() + " is not in the Block Store stand-in");
                });
    }
}
