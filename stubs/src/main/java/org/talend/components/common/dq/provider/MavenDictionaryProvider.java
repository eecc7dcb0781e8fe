// Stand-in for the components' dictionary provider helper, which no registry here serves. It only
// names the local index folder; nothing is downloaded.
package org.talend.components.common.dq.provider;

import java.nio.file.Path;

public class MavenDictionaryProvider {

    /**
     * The folder named by the system property dq.dictionary.index (default
     * {@code <java.io.tmpdir>/dq-dictionary}), resolved with the two arguments.
     */
    public static Path getDictionaryIndexPath(String first, String second) {
        String index = System.getProperty("dq.dictionary.index",
                Path.of(System.getProperty("java.io.tmpdir"), "dq-dictionary").toString());
        return Path.of(index).resolve(first).resolve(second);
    }
}
