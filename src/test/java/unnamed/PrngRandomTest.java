/*
 * Checks that one PrngRandom gives mostly distinct ints and longs over twenty draws, and that no
 * drawn long is zero.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PrngRandomTest {
    @Test
    public void valuesDifferAcrossCallsAndLongsAreNotStuck() {
        PrngRandom random = new PrngRandom();
        Set<Integer> ints = new HashSet<Integer>();
        Set<Long> longs = new HashSet<Long>();
        for (int i = 0; i < 20; i++) {
            ints.add(random.nextInt());
            longs.add(random.nextLong());
        }
        // More than 15 distinct values out of 20 allows a few repeats but fails a generator stuck
        // on one value or on a short cycle.
        assertTrue(ints.size() > 15);
        assertTrue(longs.size() > 15);
        assertFalse(longs.contains(0L));
    }
}
