/*
 * Keeps an in-memory map from category id to its list of accepted values and answers validity
 * checks by exact list membership. A dictionary category is checked against its own list, and a
 * compound one is checked against the lists of the sub-categories passed in. Mappings are added or
 * removed one category at a time. The index lifecycle hooks do nothing, and the search and
 * similarity lookups return null.
 */
package com.caltenor.rules.semantic.index;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.dataquality.semantic.index.DictionarySearcher;
import org.talend.dataquality.semantic.index.Index;
import org.talend.dataquality.semantic.model.CategoryType;
import org.talend.dataquality.semantic.model.DQCategory;

public class SemanticIndex implements Index {

    private static final long serialVersionUID = -7611312848959229572L;

    /**
     * Lists are stored as given and searched with List.contains, so matching is exact,
     * case-sensitive and linear in list size.
     */
    Map<String, List<String>> category2DataMapping = new HashMap<String, List<String>>();

    /**
     * Replaces any list already stored under the same category id.
     */
    public void addCategoryDataMapping(String category, List<String> data) {
        category2DataMapping.put(category, data);
    }

    @Override
    public void clear() {
        category2DataMapping.clear();
    }

    @Override
    public void removeCategory(String category) {
        category2DataMapping.remove(category);
    }

    @Override
    public void initIndex() {
    }

    @Override
    public void closeIndex() {
    }

    @Override
    public Set<String> findCategories(String str) {
        return null;
    }

    /**
     * Example: with "CITY" mapped to ["Paris"], a DICT category with id CITY accepts "Paris" but
     * not "paris". A COMPOUND category is true when any sub-category's list holds the value, and
     * every other category type gives false.
     */
    @Override
    public boolean validCategories(String str, DQCategory category, Set<DQCategory> subCategories) {

        if(CategoryType.DICT == category.getType()) {
            List<String> data = category2DataMapping.get(category.getId());
            return data != null && data.contains(str);
        }else if(CategoryType.COMPOUND == category.getType()) {
            // subCategories is iterated only for COMPOUND categories, so it must be non-null
            // there; the compound's own id is never looked up.
            Iterator<DQCategory> subCategoryIterator = subCategories.iterator();
            while(subCategoryIterator.hasNext()) {
                DQCategory subCategory = subCategoryIterator.next();
                List<String> data = category2DataMapping.get(subCategory.getId());
                if (data != null && data.contains(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setCategoriesToSearch(List<String> categories) {

    }

    @Override
    public DictionarySearcher getSearcher() {
        return null;
    }

    @Override
    public String findMostSimilarFieldInCategories(String str, List<String> list, double threshold) {
        return null;
    }

    @Override
    public Map<String, Double> findSimilarFieldsInCategories(String str, List<String> list, double threshold) {
        return null;
    }
}
