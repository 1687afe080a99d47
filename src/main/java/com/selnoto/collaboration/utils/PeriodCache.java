/*
 * Time-limited key/value cache: put stores a value along with its insertion time, and get returns
 * it only while it is younger than expireTime milliseconds. Expiry is lazy; an expired entry stays
 * in both maps until get or remove is called for that key. Every access to the two maps happens
 * while holding the cache's monitor.
 */
package com.selnoto.collaboration.utils;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class PeriodCache<K, V> {

    private static Logger log = Logger.getLogger(PeriodCache.class);

    /**
     * Default lifetime in milliseconds; the second constructor overrides it.
     */
    private long expireTime = 60000; // 60s

    private HashMap<K, V> map = new HashMap<K, V>();
    /**
     * Kept in step with map: put, expiry and remove each update both maps for the same key.
     */
    private HashMap<K, Long> timeMap = new HashMap<K, Long>();

    public PeriodCache() {
    }

    public PeriodCache(long expireTime) {
        this.expireTime = expireTime;
    }

    public void put(K key, V v) {
        Long insertTime = System.currentTimeMillis();

        synchronized (this) {
            map.put(key, v);
            timeMap.put(key, insertTime);

            if (log.isDebugEnabled()) {
                log.debug("Putting key: " + key + " to cache at time :" + insertTime);
            }
        }
    }

    private boolean containsValidKey(K key) {
        boolean containsKey = false;
        if (timeMap.containsKey(key)) {
            synchronized (this) {
                Long insertTime = timeMap.get(key);
                if (insertTime != null) {
                    long diff = System.currentTimeMillis() - insertTime;
                    if (log.isDebugEnabled()) {
                        log.debug("Difference bettewen read and insertion time of key: " + key + " diff: " + diff);
                    }
                    // Example: with expireTime 1000 and a put at 5000 ms, a get at 5999 hits,
                    // while one at 6000 misses and drops the entry; a negative age from a clock
                    // set back also counts as expired.
                    if (diff >= 0 && diff < expireTime) {
                        containsKey = true;
                    } else {
                        map.remove(key);
                        timeMap.remove(key);
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("key: " + key + " is valid in cache");
        }

        return containsKey;
    }

    /**
     * Missing keys are ignored; the inner lock re-enters the monitor already held.
     */
    public synchronized void remove(K key) {
        if (timeMap.containsKey(key)) {
            if (log.isDebugEnabled()) {
                log.debug("Removing key: " + key + " from cache");
            }
            synchronized (this) {
                map.remove(key);
                timeMap.remove(key);
            }
        }
    }

    public synchronized V get(K key) {
        V v = null;

        // A null result means absent, expired or a stored null value; callers cannot tell these
        // apart.
        if (containsValidKey(key)) {
            v = map.get(key);

            if (log.isDebugEnabled()) {
                log.debug("Reading key: " + key + " from cache");
            }
        }

        return v;
    }
}
