/*
 * Time-limited cache in front of SharedPreferencesManager. Values are persisted there, while the
 * in-memory age map records each key's write time in epoch seconds. A getter returns the stored
 * value only while its key is in age and under an hour old. Otherwise it returns the caller's
 * fallback Single, whose success writes the value back and restarts the clock. Because age lives
 * only in memory, every key goes through the fallback again after a process restart.
 * SharedPreferencesManager.instance(Context) must have run before any get or set.
 */
package ca.vallania.nee_vo.util;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Store {

    private static volatile Store instance;
    private HashMap<String, Long> age;

    private Store() {
        // Throws if a second instance is constructed after the singleton exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
        age = new HashMap<String, Long>();
    }

    public static Store getInstance() {
        if (instance == null) {
            synchronized (Store.class) {
                if (instance == null) {
                    instance = new Store();
                }
            }
        }
        return instance;
    }

    public void setValueInt(String key, int value) {
        // The age entry is dropped and re-added, so the key's one-hour window restarts from now.
        invalidateCache(key);

        SharedPreferencesManager.instance().storeValueInt(key, value);
        age.put(key, System.currentTimeMillis() / 1000L);
    }

    public Single<Integer> getValueInt(String key, Single<Integer> fallback) {
        checkAge(key);
        if (age.containsKey(key)) {
            // The value is read from preferences when this method is called, not when the Single
            // is subscribed.
            return Single.just(SharedPreferencesManager.instance().fetchValueInt(key));
        }
        // fallback is returned unsubscribed; the write-back happens only when the caller
        // subscribes and it succeeds, and an error passes through without caching anything.
        return fallback.doOnSuccess((value) -> setValueInt(key, value));
    }

    public void setValueString(String key, String value) {
        invalidateCache(key);

        SharedPreferencesManager.instance().storeValueString(key, value);
        age.put(key, System.currentTimeMillis() / 1000L);
    }

    public Single<String> getValueString(String key, Single<String> fallback) {
        checkAge(key);
        if (age.containsKey(key)) {
            return Single.just(SharedPreferencesManager.instance().fetchValueString(key));
        }
        return fallback.doOnSuccess((value) -> setValueString(key, value));
    }

    // Entries older than one hour are dropped from the cache
    private void checkAge(String key) {
        long diffDeadline = System.currentTimeMillis() / 1000L - 3600L;
        // Example: a key written at 1000 s gives a deadline of 1001 at 4601 s, so it is dropped;
        // at 4600 s the deadline equals 1000 and the key survives.
        if (age.containsKey(key) && diffDeadline > age.get(key)) {
            invalidateCache(key);
        }
    }

    /**
     * Only the age entry is removed; the stored preference stays, but the getters ignore it until
     * the key is written again.
     */
    public void invalidateCache(String key) {
        age.remove(key);
    }

    public void invalidateAll() {
        // Iterate over a copy, since invalidateCache removes entries from the map
        Observable.fromIterable(new ArrayList<>(age.entrySet()))
                .map(Map.Entry::getKey)
                .subscribe(this::invalidateCache);
    }

}
