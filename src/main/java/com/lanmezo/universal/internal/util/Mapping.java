/*
 * Two-way lookup table: add stores key to value and value to key, and the synonym overload also
 * maps each synonym back to the same key.
 */
package com.lanmezo.universal.internal.util;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.HashMap;

public class Mapping<K, V> {

   private final HashMap<K, V> valuesByKey;
   private final HashMap<V, K> keysByValue;

   public Mapping () {
      this.valuesByKey = new HashMap<K, V>();
      this.keysByValue = new HashMap<V, K>();
   }

   public void add (K key, V value) {
      valuesByKey.put(key, value);
      keysByValue.put(value, key);
   }

   /**
    * Synonyms are reverse-only: after add("en", "English", ["Anglais"]), getKey("Anglais") is "en"
    * while getValue("en") stays "English".
    */
   public void add (K key, V value, @NonNull Collection<V> synonyms) {
      valuesByKey.put(key, value);
      keysByValue.put(value, key);
      for (V synonym : synonyms) {
         keysByValue.put(synonym, key);
      }
   }

   public V getValue(K key) {
      return valuesByKey.get(key);
   }

   public K getKey(V value) {
      return keysByValue.get(value);
   }

}
