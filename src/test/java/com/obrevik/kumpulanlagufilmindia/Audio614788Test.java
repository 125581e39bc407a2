/*
 * Runs every AudioScreenTest job against the Audio614788 screen.
 */
package com.obrevik.kumpulanlagufilmindia;

public class Audio614788Test extends AudioScreenTest {
    @Override
    protected String screen() {
        return "Audio614788";
    }
}
