/*
 * Checks that IndexedMap keeps the Map contract. put returns the previous value, a null key is
 * allowed, and removing an absent key gives null. Equality and hashCode match a HashMap with the
 * same entries, checked in both directions. Changes through the key, value and entry views,
 * including setValue and iterator removal, reach the map.
 */
package util.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class IndexedMapTest {

    @Test
    public void putGetAndRemove() {
        IndexedMap<String, Integer> map = new IndexedMap<>();
        Map<String, Integer> expected = new HashMap<>();
        for (int i = 0; i < 10; i++) {
            assertNull(map.put("k" + i, i));
            expected.put("k" + i, i);
        }
        // Replacing k3 returns its old 3, and the new null key returns null. That leaves 11
        // entries: k0 to k9 plus null.
        assertEquals(Integer.valueOf(3), map.put("k3", 33));
        assertNull(map.put(null, -1));
        assertEquals(11, map.size());
        assertEquals(Integer.valueOf(33), map.get("k3"));
        assertEquals(Integer.valueOf(-1), map.get(null));

        assertEquals(Integer.valueOf(0), map.remove("k0"));
        assertNull(map.remove("k0"));
        assertFalse(map.containsKey("k0"));
        assertEquals(Integer.valueOf(9), map.get("k9"));
        assertTrue(map.containsValue(33));

        expected.remove("k0");
        expected.put("k3", 33);
        expected.put(null, -1);
        assertEquals(expected, map);
        // Equality is asserted both ways because equals must be symmetric. hashCode must equal
        // HashMap's, which the Map contract fixes as the sum of the entry hashes.
        assertEquals(map, expected);
        assertEquals(expected.hashCode(), map.hashCode());
    }

    @Test
    public void viewsWriteThrough() {
        IndexedMap<String, Integer> map = new IndexedMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        map.put("d", 4);
        assertTrue(map.keySet().remove("a"));
        // Removing value 2 through the values view drops the entry for key b.
        assertTrue(map.values().remove(2));
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            entry.setValue(entry.getValue() * 10);
        }
        // With a and b gone, the test expects the remaining keys in insertion order, c before d.
        Iterator<String> keys = map.keySet().iterator();
        assertEquals("c", keys.next());
        keys.remove();
        assertEquals(Collections.singletonMap("d", 40), map);
        assertTrue(map.entrySet().contains(new AbstractMap.SimpleEntry<>("d", 40)));
        // Entry-set contains compares the value too, so the stale value 4 is not found.
        assertFalse(map.entrySet().contains(new AbstractMap.SimpleEntry<>("d", 4)));

        // Clearing the values view must remove every entry from the map.
        map.values().clear();
        assertTrue(map.isEmpty());
    }
}
