// Stand-in for the dictionary service's cache settings, which no registry here serves: a holder.
package org.talend.tsd.utils;

import java.util.concurrent.TimeUnit;

public record CacheProperties(Long maximumSize, DurationProperty expireAfter) {

    public record DurationProperty(Long duration, TimeUnit unit) {
    }
}
