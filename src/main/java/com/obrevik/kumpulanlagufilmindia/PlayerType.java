package com.obrevik.kumpulanlagufilmindia;

/**
 * How tracks reach the player. Tracks are streamed from their source.
 */
public enum PlayerType {
    STREAM
}
