// Stand-in for the semantic library's category, which no registry here serves.
package org.talend.dataquality.semantic.model;

import java.util.List;

/**
 * A semantic category: DICT (a list of values held by the index), REGEX (a pattern) or COMPOUND
 * (child categories).
 */
public class DQCategory {

    private final String id;

    private final CategoryType type;

    /**
     * The pattern of a REGEX category, null for the other types.
     */
    private final String pattern;

    private List<DQCategory> children;

    public DQCategory(String id, CategoryType type, String pattern, List<DQCategory> children) {
        this.id = id;
        this.type = type;
        this.pattern = pattern;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public CategoryType getType() {
        return type;
    }

    public String getPattern() {
        return pattern;
    }

    public List<DQCategory> getChildren() {
        return children;
    }

    public void setChildren(List<DQCategory> children) {
        this.children = children;
    }
}
