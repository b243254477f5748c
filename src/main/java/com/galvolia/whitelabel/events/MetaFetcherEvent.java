/*
 * Immutable carrier for one stream title, which MediaMetaFetcher posts on the bus.
 */
package com.galvolia.whitelabel.events;

public class MetaFetcherEvent {
    private final String meta;

    public MetaFetcherEvent(String meta) {
        this.meta = meta;
    }

    public String getMeta() {
        return meta;
    }
}
