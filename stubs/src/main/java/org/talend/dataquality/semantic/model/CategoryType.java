// Stand-in for the semantic library's category type, which no registry here serves.
package org.talend.dataquality.semantic.model;

public enum CategoryType {
    DICT,
    REGEX,
    COMPOUND
}
