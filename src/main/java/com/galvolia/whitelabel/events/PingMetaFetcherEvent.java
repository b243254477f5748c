package com.galvolia.whitelabel.events;

/** Asks MusicService to fetch the stream's title again after its ping interval. */
public class PingMetaFetcherEvent {
}
