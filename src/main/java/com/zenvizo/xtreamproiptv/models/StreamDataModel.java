/*
 * Exposes the stream type the players read to decide on retrying.
 */
package com.zenvizo.xtreamproiptv.models;

/**
 * A provider stream as the players see it; "live" streams are retried at their end.
 */
public class StreamDataModel {
    private String streamType;

    public String getStreamType() {
        return streamType;
    }
}
