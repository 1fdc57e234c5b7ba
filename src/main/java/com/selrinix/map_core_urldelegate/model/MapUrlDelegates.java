/*
 * Root of the urlDelegate JSON: rules scanned in order with the first match winning, plus the
 * handler the plugin copies into its default delegate for unmatched urls.
 */
package com.selrinix.map_core_urldelegate.model;

import java.util.ArrayList;
import java.util.List;

public class MapUrlDelegates {

    private List<MapUrlDelegate> urlDelegates;
    private MapUrlDelegate.Handler unknownSources;

    public List<MapUrlDelegate> getUrlDelegates() {

        // A missing list becomes a stored empty mutable list.
        if (urlDelegates == null) {
            urlDelegates = new ArrayList<MapUrlDelegate>(0);
        }

        return urlDelegates;
    }

    public void setUrlDelegates(List<MapUrlDelegate> urlDelegates) {
        this.urlDelegates = urlDelegates;
    }

    public MapUrlDelegate.Handler getUnknownSources() {
        return unknownSources;
    }

    public void setUnknownSources(MapUrlDelegate.Handler unknownSources) {
        this.unknownSources = unknownSources;
    }
}
