/*
 * Checks records against one rule made of CEL expressions for if, then and else. The constructor
 * compiles each expression once, after field names are rewritten through a SanitizedRuleContext.
 * For each record, execute sanitizes it and evaluates the if expression. It runs the then branch
 * when the result is true or absent, and the else branch otherwise. Each record that reaches
 * evaluation adds one ValidationWithMapping to the shared executionResult, which keeps growing
 * across calls. A failed compile sets a flag that makes every later execute report NOT_EXECUTABLE.
 */
package com.caltenor.rules.validation;

import com.caltenor.rules.CelRuleProcessing;
import com.caltenor.rules.DQDataUtils;
import com.caltenor.rules.sanitization.FieldNameSanitizer;
import com.caltenor.rules.sanitization.SanitizedRuleContext;

import dev.cel.common.CelAbstractSyntaxTree;
import dev.cel.runtime.CelEvaluationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

@Slf4j
public class ValidationRuleProcessing extends CelRuleProcessing {
    /**
     * A null tree means the condition was not compiled; evaluateBoolean turns it into a null
     * result.
     */
    private final CelAbstractSyntaxTree ifExpr;
    private final CelAbstractSyntaxTree thenExpr;
    private final CelAbstractSyntaxTree elseExpr;

    /**
     * Set only inside compileExpressionSafely during construction and never reset, so one bad
     * expression disables the whole rule.
     */
    private boolean compilationFailed;

    public SanitizedRuleContext sanitizedContext;

    /**
     * One instance lives for the object's lifetime; getResults returns it, and results from
     * earlier records stay until its init is called.
     */
    private final ValidationRuleProcessingResult executionResult = new ValidationRuleProcessingResult();

    public ValidationRuleProcessing(ValidationConfiguration.Rule rule, DictionarySnapshot dictionarySnapshot, String zoneId) {
        super(rule, dictionarySnapshot, zoneId);
        Objects.requireNonNull(rule, "Rule must not be null");
        Objects.requireNonNull(rule.ruleId(), "Rule Id must not be null");
        Objects.requireNonNull(rule.ruleMappingId(), "Rule Mapping Id must not be null");
        // These checks guard the ruleDefinition() and targetFields() dereferences in the compile
        // calls below.
        Objects.requireNonNull(rule.ruleDefinition(), "RuleDefinition must not be null");
        Objects.requireNonNull(rule.targetFields(), "TargetFields must not be null");
        // Must be assigned before the compile calls, because compileExpressionSafely reads it.
        this.sanitizedContext = new SanitizedRuleContext(rule);
        // Each branch compiles against its own field list; getFields turns a null list into an
        // empty one.
        ifExpr = compileExpressionSafely(rule.ruleDefinition().ifCondition(), getFields(rule.targetFields().ifConditionFields()));
        thenExpr = compileExpressionSafely(rule.ruleDefinition().thenCondition(), getFields(rule.targetFields().thenConditionFields()));
        elseExpr = compileExpressionSafely(rule.ruleDefinition().elseCondition(), getFields(rule.targetFields().elseConditionFields()));
    }

    // Constructor without zone ID, defaults to UTC
    public ValidationRuleProcessing(ValidationConfiguration.Rule rule, DictionarySnapshot dictionarySnapshot) {
        super(rule, dictionarySnapshot, DQDataUtils.DEFAULTZONEID);
        Objects.requireNonNull(rule, "Rule must not be null");
        Objects.requireNonNull(rule.ruleId(), "Rule Id must not be null");
        Objects.requireNonNull(rule.ruleMappingId(), "Rule Mapping Id must not be null");
        Objects.requireNonNull(rule.ruleDefinition(), "RuleDefinition must not be null");
        Objects.requireNonNull(rule.targetFields(), "TargetFields must not be null");
        // Create once and reuse
        this.sanitizedContext = new SanitizedRuleContext(rule);

        // Compile expressions with sanitized names
        ifExpr = compileExpressionSafely(rule.ruleDefinition().ifCondition(), getFields(rule.targetFields().ifConditionFields()));
        thenExpr = compileExpressionSafely(rule.ruleDefinition().thenCondition(), getFields(rule.targetFields().thenConditionFields()));
        elseExpr = compileExpressionSafely(rule.ruleDefinition().elseCondition(), getFields(rule.targetFields().elseConditionFields()));
    }

    @Override
    public boolean execute(Map<String, Object> record) {
        // Nothing is evaluated; the fields of both branches are reported as NOT_EXECUTABLE.
        if (compilationFailed) {
            addResultNotExecutable(true, true);
            return false;
        }

        // Create sanitized version of the record
        var sanitizedRecord = sanitizedContext.sanitizeAndValidateRecord(record, rule.targetFields());

        try {
            Boolean ifResult = evaluateBoolean(ifExpr, sanitizedRecord);
            // If true runs then, and if false runs else; a null result from a missing if tree also
            // runs then.
            boolean executeThen = ifResult == null || Boolean.TRUE.equals(ifResult);
            return executeCondition(sanitizedRecord, executeThen);
        } catch (Exception e) {
            addResultNotExecutable(true, true);
            log.debug("Cannot execute rule over the dataset for reason: {}", e.getClass().getSimpleName());
            return false;
        }
    }

    private boolean executeCondition(Map<String, Object> record, boolean isThenCondition) {
        try {
            return isThenCondition
                    ? processThenCondition(record)
                    : processElseCondition(record);
        } catch (Exception e) {
            // Only the branch that was running contributes its fields to the NOT_EXECUTABLE entry.
            boolean isElseCondition = !isThenCondition;
            addResultNotExecutable(isThenCondition, isElseCondition);
            return false;
        }
    }

    private boolean processThenCondition(Map<String, Object> record) throws CelEvaluationException {
        // An absent condition is reported as NOT_APPLICABLE, yet the record still counts as
        // valid.
        if (thenExpr == null) {
            addResultNotApplicable();
            return true;
        }

        // A non-null tree either yields a Boolean or throws, so VALID or INVALID is recorded here,
        // and the return value mirrors it.
        Boolean result = evaluateBoolean(thenExpr, record);
        addResultBasedOnEvaluation(
                result,
                FieldNameSanitizer.sanitizeFieldList(getFields(rule.targetFields().thenConditionFields()))
        );
        return !Boolean.FALSE.equals(result);
    }

    private boolean processElseCondition(Map<String, Object> record) throws CelEvaluationException {
        // This mirrors processThenCondition: a missing else condition is NOT_APPLICABLE but still
        // counts as valid.
        if (elseExpr == null) {
            addResultNotApplicable();
            return true;
        }

        Boolean result = evaluateBoolean(elseExpr, record);
        addResultBasedOnEvaluation(
                result,
                FieldNameSanitizer.sanitizeFieldList(getFields(rule.targetFields().elseConditionFields()))
        );
        return !Boolean.FALSE.equals(result);
    }

    public ValidationRuleProcessingResult getResults() {
        return executionResult;
    }

    /**
     * Fields come from the then list whenever a then condition string exists, whichever branch
     * actually ran.
     */
    private void addResultNotApplicable() {
        executionResult.addResult(new ValidationWithMapping(
                ValidationResult.NOT_APPLICABLE,
                FieldNameSanitizer.sanitizeFieldList(rule.ruleDefinition().thenCondition() != null
                        ? getFields(rule.targetFields().thenConditionFields())
                        : getFields(rule.targetFields().elseConditionFields())),
                rule.ruleMappingId()
        ));
    }

    /**
     * This merges the field lists of the requested branches whose condition string is present,
     * keeping first occurrences. For example, then [a,b] and else [b,c] give [a,b,c].
     */
    private void addResultNotExecutable(boolean includeThen, boolean includeElse) {
        List<String> fields = new ArrayList<>();

        if (includeThen && rule.ruleDefinition().thenCondition() != null) {
            fields.addAll(getFields(rule.targetFields().thenConditionFields()));
        }

        if (includeElse && rule.ruleDefinition().elseCondition() != null) {
            fields.addAll(getFields(rule.targetFields().elseConditionFields()));
        }

        fields = fields.stream().distinct().toList();

        executionResult.addResult(new ValidationWithMapping(
                ValidationResult.NOT_EXECUTABLE,
                FieldNameSanitizer.sanitizeFieldList(fields),
                rule.ruleMappingId()
        ));
    }

    private void addResultBasedOnEvaluation(Boolean result, List<String> fieldsName) {
        // null maps to NOT_APPLICABLE, true to VALID and false to INVALID.
        ValidationResult validationResult = result == null
                ? ValidationResult.NOT_APPLICABLE
                : result ? ValidationResult.VALID : ValidationResult.INVALID;

        executionResult.addResult(new ValidationWithMapping(
                validationResult,
                fieldsName,
                rule.ruleMappingId()
        ));
    }

    /**
     * A new program is built from the tree on every call. A non-Boolean result, including null,
     * throws IllegalArgumentException, and the catch rewraps it and any evaluation error. Callers
     * therefore see only CelEvaluationException carrying the cause's message.
     */
    private Boolean evaluateBoolean(CelAbstractSyntaxTree expression, Map<String, Object> record) throws CelEvaluationException {
        if (expression == null) {
            return null;
        }

        try {
            Object result = cel.createProgram(expression).eval(record);
            if (!(result instanceof Boolean)) {
                throw new IllegalArgumentException("CEL expression did not evaluate to a boolean: " + result);
            }
            return (Boolean) result;
        } catch (Exception e) {
            throw new CelEvaluationException("Error evaluating CEL expression, reason:" + e.getMessage());
        }
    }

    /**
     * The expression and its field names are sanitized together and compiled with the inherited
     * compileExpression. Any failure logs the raw expression, sets compilationFailed and yields
     * null instead of throwing.
     */
    private CelAbstractSyntaxTree compileExpressionSafely(String expression, List<String> fields) {
        try {
            String sanitizedExpr = sanitizedContext.sanitizeExpression(expression, fields);
            List<String> sanitizedFields = sanitizedContext.sanitizeFields(fields);
            return compileExpression(sanitizedExpr, sanitizedFields);
        } catch (Exception e) {
            log.warn("Failed to compile expression '{}': {}", expression, e.getMessage());
            compilationFailed = true;
            return null;
        }
    }

    /**
     * Order and duplicates are kept, and types are dropped; a null list yields an empty one.
     */
    private List<String> getFields(List<ValidationConfiguration.FieldDefinition> fields) {
        return Optional.ofNullable(fields)
                .orElse(List.of())
                .stream()
                .map(ValidationConfiguration.FieldDefinition::field)
                .toList();
    }
}
