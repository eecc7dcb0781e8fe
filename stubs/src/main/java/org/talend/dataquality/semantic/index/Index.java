// Stand-in for the semantic library's index contract, which no registry here serves. The project's
// com.caltenor.rules.semantic.index.SemanticIndex implements it.
package org.talend.dataquality.semantic.index;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.dataquality.semantic.model.DQCategory;

public interface Index extends Serializable {

    void clear();

    void removeCategory(String category);

    void initIndex();

    void closeIndex();

    Set<String> findCategories(String str);

    boolean validCategories(String str, DQCategory category, Set<DQCategory> subCategories);

    void setCategoriesToSearch(List<String> categories);

    DictionarySearcher getSearcher();

    String findMostSimilarFieldInCategories(String str, List<String> list, double threshold);

    Map<String, Double> findSimilarFieldsInCategories(String str, List<String> list, double threshold);
}
