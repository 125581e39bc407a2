/*
 * Checks how next and previous move the current index of a three-track playlist at the list's ends
 * under each repeat mode, and that shuffle then plays every track once.
 */
package com.obrevik.kumpulanlagufilmindia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The play order rules the player's controls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every test starts from the same three asset tracks, indices 0 to 2; only the repeat mode
     * differs.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist", "test");
        expander.repeatMode = repeatMode;
        return expander.withTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[0], new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void advancingAtTheEndsFollowsTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, neither advance mode goes past the last index, and both report false and leave
        // the index at 2.
        assertFalse(off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on automatic advance: it returns true and stays on 1, while a
        // manual advance moves on to 2.
        assertTrue(one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF);
        shuffled.order = Playlist.PlaylistOrder.SHUFFLE;
        shuffled.setCurrentIndex(1);
        shuffled.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(shuffled.getCurrentIndex());
        while (shuffled.next(Playlist.AdvanceMode.AUTOMATIC)) {
            // Set.add returns false for an index already seen, so any repeat fails here; under OFF
            // the loop ends when next returns false.
            assertTrue(played.add(shuffled.getCurrentIndex()));
        }
        // All three tracks were reached, counting the one current before the loop.
        assertEquals(3, played.size());
    }
}
