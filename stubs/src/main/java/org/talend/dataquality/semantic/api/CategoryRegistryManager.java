// Stand-in for the semantic library's registry manager, which no registry here serves. The
// categories of this stand-in live in each opened snapshot, so it holds nothing; it is only handed
// on to the snapshot opener.
package org.talend.dataquality.semantic.api;

public class CategoryRegistryManager {
}
