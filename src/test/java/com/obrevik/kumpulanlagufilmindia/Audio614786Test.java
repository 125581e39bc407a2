/*
 * Runs every AudioScreenTest job against Audio614786, which reports no track-info failures.
 */
package com.obrevik.kumpulanlagufilmindia;

public class Audio614786Test extends AudioScreenTest {
    @Override
    protected String screen() {
        return "Audio614786";
    }

    @Override
    protected boolean tellsTrackInfoFailures() {
        return false;
    }
}
