/*
 * In-memory string map exposed through RxJava types, with no expiry; invalidate empties it.
 */
package ca.vallania.nee_vo.util;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.HashMap;

public class Cache {
    private HashMap<String, String> map = new HashMap<>();

    public Single<String> get(String key) {
        if (map.containsKey(key)) {
            // The value is captured when get is called, not when the Single is subscribed.
            return Single.just(map.get(key));
        } else {
            // A missing key gives an error Single, so callers handle absence in onError.
            return Single.error(new Exception("The item does not exists"));
        }
    }

    /**
     * Lazy: nothing is stored until a subscriber runs the create block.
     */
    public Completable set(String key, String value) {
        return Completable.create(emitter -> {
            map.put(key, value);
            emitter.onComplete();
        });
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public void invalidate() {
        map.clear();
    }
}
