/*
 * Reads a rule configuration and a JSON array of records from the files named by the first two
 * arguments, then runs every record through one ValidationRuleProcessor. The processor is built
 * from the configuration's Avro schema, the rules, a dictionary snapshot and a zone id. The run
 * throws before any record is evaluated if a rule's if, then or else condition fails
 * ExpressionConvertUtil.checkFunctionValid. Per record it prints the verdict and, unless only
 * aggregated results are asked for, each rule's result and score; otherwise end() follows the last
 * record and one aggregate per rule is printed.
 */
package com.caltenor.rules;

import com.caltenor.rules.utils.DqRulesUtils;
import com.caltenor.rules.utils.ExpressionConvertUtil;
import com.caltenor.rules.validation.ValidationConfiguration;
import com.caltenor.rules.validation.ValidationRuleProcessingResult;
import com.caltenor.rules.validation.ValidationRuleProcessor;
import com.caltenor.rules.validation.ValidationWithMapping;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.avro.Schema;

public class ValidationExample {
    /**
     * Plays a caller's part: runs the rules of a configuration JSON file (a ValidationConfiguration)
     * over the records of a JSON file (an array of objects keyed by the schema's field names) and
     * prints each record's verdict. A third, optional argument is the records' UTC offset in
     * minutes.
     */
    public static void main(String[] args) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ValidationConfiguration configuration = mapper.readValue(new File(args[0]), ValidationConfiguration.class);
        List<Map<String, Object>> records = mapper.readValue(new File(args[1]), new TypeReference<>() {
        });
        // Without a third argument DEFAULTZONEID is used; with "480", formatUtcOffset gives
        // "UTC+08:00".
        String zoneId = args.length > 2 ? DQDataUtils.formatUtcOffset(args[2]) : DQDataUtils.DEFAULTZONEID;

        List<ValidationConfiguration.Rule> rules = configuration.getRules();
        for (ValidationConfiguration.Rule rule : rules) {
            ValidationConfiguration.RuleDefinition definition = rule.ruleDefinition();
            // Absent conditions are filtered out, so the check sees only the ones the rule
            // defines.
            List<String> conditions = Stream
                    .of(definition.ifCondition(), definition.thenCondition(), definition.elseCondition())
                    .filter(Objects::nonNull).toList();
            if (!ExpressionConvertUtil.checkFunctionValid(conditions)) {
                throw new IllegalArgumentException("Rule " + rule.ruleId() + " calls a function rules may not call");
            }
        }
        Schema schema = new Schema.Parser().parse(configuration.getValidationSchema());
        var dictionarySnapshot = DqArtifactsUtils.getSemanticDictionaryAndPrepareSharedRegistries().dictionarySnapshot();
        ValidationRuleProcessor processor = new ValidationRuleProcessor(schema, rules, dictionarySnapshot, zoneId);

        for (int i = 0; i < records.size(); i++) {
            // True only when every rule gives VALID for this record.
            boolean valid = processor.execute(records.get(i));
            System.out.println("record " + (i + 1) + ": " + (valid ? "valid" : "not valid"));
            if (!configuration.isOnlyAggregatedResults()) {
                // Each rule's holder now has this record's result; init() empties it for the next.
                for (int r = 0; r < rules.size(); r++) {
                    ValidationRuleProcessingResult holder = processor.getExecutions().get(r).getResults();
                    // Rules and executions share one order, so index r pairs a holder with its
                    // mapping id. The score reads the holder's first result: 1 for VALID, -1 for
                    // INVALID, 0 for NOT_APPLICABLE, and -2 for NOT_EXECUTABLE or no result.
                    System.out.println("  " + rules.get(r).ruleMappingId() + ": "
                            + holder.getResults().stream().map(ValidationWithMapping::getValidationResult).toList()
                            + " score " + DqRulesUtils.dqValidationRuleExecutionResultToQuality(holder));
                    holder.init();
                }
            }
        }
        if (configuration.isOnlyAggregatedResults()) {
            // end() must follow the last execute so that the aggregates cover every record.
            processor.end();
            for (int r = 0; r < rules.size(); r++) {
                System.out.println(rules.get(r).ruleMappingId() + ": " + processor.getResults().get(r).aggregateResults());
            }
        }
    }
}
