// Stand-in for the semantic library's searcher, which no registry here serves: only named as a
// return type of Index.
package org.talend.dataquality.semantic.index;

public class DictionarySearcher {
}
