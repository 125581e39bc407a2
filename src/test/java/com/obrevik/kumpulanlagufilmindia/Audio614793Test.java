/*
 * Runs every AudioScreenTest job against the Audio614793 screen.
 */
package com.obrevik.kumpulanlagufilmindia;

public class Audio614793Test extends AudioScreenTest {
    @Override
    protected String screen() {
        return "Audio614793";
    }
}
