/*
 * Caches compiled regex Patterns keyed by their source string, evicting the least recently used
 * one once more than the configured count is held.
 */
package app.regex;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PatternCache {
    private LruCache<String, Pattern> cache;

    public PatternCache(int size) {
        this.cache = new LruCache<>(size);
    }

    public Pattern getPattern(String source) {
        Pattern pattern = this.cache.get(source);
        if (pattern == null) {
            pattern = Pattern.compile(source);
            this.cache.put(source, pattern);
        }

        return pattern;
    }


    private static class LruCache<K, V> {
        private LinkedHashMap<K, V> map;
        private int maxSize;

        public LruCache(int size) {
            this.maxSize = size;
            // The third argument, true, puts the map in access order, so each get moves its key to
            // the newest end. The initial capacity is sized so that maxSize entries fit under the
            // 0.75 load factor.
            this.map = new LinkedHashMap<K, V>(size * 4 / 3 + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
                    // Runs after each put, dropping the least recently accessed entry as soon as
                    // the count exceeds maxSize.
                    return size() > LruCache.this.maxSize;
                }
            };
        }

        /**
         * Synchronized even for reads, because in access order a get reorders the map.
         */
        public synchronized V get(K k) {
            return this.map.get(k);
        }

        public synchronized void put(K k, V v) {
            this.map.put(k, v);
        }
    }
}
