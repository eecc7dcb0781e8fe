// Stand-in for the statistics library's sorted list, which no registry here serves. The project
// only creates one and hands it to SystemDateTimePatternManager as its cache, so a plain list does.
package org.talend.dataquality.statistics.type;

import java.util.ArrayList;

public class SortedList<T> extends ArrayList<T> {
}
