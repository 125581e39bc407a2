/*
 * Runs every AudioScreenTest job against the Audio614789 screen.
 */
package com.obrevik.kumpulanlagufilmindia;

public class Audio614789Test extends AudioScreenTest {
    @Override
    protected String screen() {
        return "Audio614789";
    }
}
