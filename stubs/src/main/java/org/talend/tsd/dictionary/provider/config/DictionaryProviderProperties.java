// Stand-in for the dictionary service's provider settings, which no registry here serves: a holder.
package org.talend.tsd.dictionary.provider.config;

import org.talend.tsd.utils.CacheProperties;

public record DictionaryProviderProperties(String indexPath, CacheProperties cache) {
}
