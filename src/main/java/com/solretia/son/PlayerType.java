/*
 * Lists the ways a podcast's tracks are played; only STREAM exists.
 */
package com.solretia.son;

/**
 * How a podcast's tracks are played.
 */
public enum PlayerType {
    STREAM
}
