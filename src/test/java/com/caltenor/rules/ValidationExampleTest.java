/*
 * Runs ValidationExample.main on the example files with System.out captured. It checks the
 * per-record and aggregated output, and that a rule calling a disallowed function throws. Changed
 * configurations are edited as a JSON tree and written to the test's temporary folder for main to
 * read.
 */
package com.caltenor.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationExampleTest {

    private static final String CONFIG = "examples/validation-config.json";

    private static final String RECORDS = "examples/records.json";

    @TempDir
    Path folder;

    private static List<String> runMain(String... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // UTF-8 on both sides keeps the captured text independent of the platform charset.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            ValidationExample.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /**
     * The example configuration, changed, in a file of its own.
     */
    private String changedConfig(Consumer<ObjectNode> change) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode config = (ObjectNode) mapper.readTree(Path.of(CONFIG).toFile());
        change.accept(config);
        Path file = folder.resolve("config.json");
        mapper.writeValue(file.toFile(), config);
        return file.toString();
    }

    @Test
    void printsEachRecordsVerdictWithItsRuleResultsOrTheAggregatedResults() throws IOException {
        List<String> perRecord = runMain(CONFIG, RECORDS);

        assertEquals(List.of("record 1: valid", "record 2: valid", "record 3: not valid", "record 4: not valid"),
                perRecord.stream().filter(line -> line.startsWith("record")).toList());
        // With five rules each record prints six lines, so record 3 fills indices 12 to 17: its
        // verdict, then for each rule the result list and score.
        assertEquals(List.of("record 3: not valid", "  name-given: [VALID] score 1", "  email-is-email: [INVALID] score -1",
                "  country-known: [INVALID] score -1", "  adult: [INVALID] score -1", "  member-ordered: [INVALID] score -1"),
                perRecord.subList(12, 18));
        // Index 23 is the last line of record 4, which belongs to its fifth rule.
        assertEquals("  member-ordered: [INVALID] score -1", perRecord.get(23));

        // Aggregated mode prints only the verdicts, then one aggregate line per rule after all
        // records.
        List<String> aggregated = runMain(changedConfig(config -> config.put("onlyAggregatedResults", true)), RECORDS);

        assertEquals(List.of("record 1: valid", "record 2: valid", "record 3: not valid", "record 4: not valid",
                "name-given: VALID", "email-is-email: INVALID", "country-known: INVALID", "adult: INVALID",
                "member-ordered: INVALID"), aggregated);
    }

    @Test
    void aRuleCallingAnUnknownFunctionStopsTheRun() throws IOException {
        // The rule at index 1 gets a then condition calling isEmail, which the check refuses; the
        // error message must name that rule's id, which contains r2.
        String config = changedConfig(json -> ((ObjectNode) json.get("rules").get(1).get("ruleDefinition"))
                .put("thenCondition", "isEmail(email)"));

        // main throws before any record is printed, and runMain still restores System.out.
        var error = assertThrows(IllegalArgumentException.class, () -> runMain(config, RECORDS));
        assertTrue(error.getMessage().contains("r2"), error.getMessage());
    }
}
