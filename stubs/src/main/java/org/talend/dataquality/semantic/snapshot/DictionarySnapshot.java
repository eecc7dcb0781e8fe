// Stand-in for the semantic library's dictionary snapshot, which no registry here serves.
package org.talend.dataquality.semantic.snapshot;

import java.util.Map;

import org.talend.dataquality.semantic.index.Index;
import org.talend.dataquality.semantic.model.DQCategory;

/**
 * The categories of one dictionary by id, and the index of its dictionary values.
 */
public class DictionarySnapshot {

    private final Map<String, DQCategory> categoriesById;

    private final Index index;

    public DictionarySnapshot(Map<String, DQCategory> categoriesById, Index index) {
        this.categoriesById = categoriesById;
        this.index = index;
    }

    /**
     * Null for an unknown id.
     */
    public DQCategory getDQCategoryById(String id) {
        return categoriesById.get(id);
    }

    public Index getIndex() {
        return index;
    }
}
