/*
 * Runs every AudioScreenTest job against the Audio614787 screen.
 */
package com.obrevik.kumpulanlagufilmindia;

public class Audio614787Test extends AudioScreenTest {
    @Override
    protected String screen() {
        return "Audio614787";
    }
}
