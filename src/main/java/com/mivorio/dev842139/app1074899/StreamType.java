/*
 * With a single constant, every valid stored name gives STREAM.
 */
package com.mivorio.dev842139.app1074899;

/**
 * How remote tracks are played. STREAM plays them from the network as they arrive.
 */
enum StreamType {
    STREAM
}
