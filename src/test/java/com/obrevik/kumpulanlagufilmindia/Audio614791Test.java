/*
 * Runs every AudioScreenTest job against the Audio614791 screen.
 */
package com.obrevik.kumpulanlagufilmindia;

public class Audio614791Test extends AudioScreenTest {
    @Override
    protected String screen() {
        return "Audio614791";
    }
}
