/*
 * Lists the ways tracks are played, of which only streaming exists.
 */
package com.velvelix.music.wahyudev;

/**
 * How tracks are played: STREAM plays them through AudioService.
 */
enum PlayerType {
    STREAM
}
