/*
 * Base for CEL date predicates such as "is in the past". The parser macro rewrites name(field)
 * into name_internal(field, "logicalType"), taking the field's logical type from the map at parse
 * time. The checker declares that internal function as (dyn, string) to bool, and the runtime
 * binds it to execute. execute parses the value, normalises it with zoneId, and hands it with the
 * current UTC time to the subclass's compare. All three registrations use internalFunctionName, so
 * the macro, the checker overload and the runtime binding must keep the same id.
 */
package com.caltenor.rules.functions;

import com.caltenor.rules.DQDataUtils;
import com.caltenor.rules.utils.DateTimePatterns;

import dev.cel.checker.CelCheckerBuilder;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.ast.CelConstant;
import dev.cel.common.ast.CelExpr;
import dev.cel.common.types.SimpleType;
import dev.cel.compiler.CelCompilerLibrary;
import dev.cel.parser.CelMacro;
import dev.cel.parser.CelParserBuilder;
import dev.cel.runtime.CelFunctionBinding;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeLibrary;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * DATE custom CEL functions.
 */
@Slf4j
public abstract class DateOperator implements CelRuntimeLibrary, CelCompilerLibrary {
    /**
     * Public name that rules call; only the macro sees it.
     */
    private final String functionName;
    /**
     * Serves both as the declared function name and as the overload id that the runtime binding
     * must match.
     */
    private final String internalFunctionName;
    private final Map<String, String> fieldNameToLogicalType;
    /**
     * Passed to DQDataUtils.eliminateOffsetDateTime for each evaluated value.
     */
    protected final String zoneId;

    protected DateOperator(String functionName, Map<String, String> fieldNameToLogicalType, String zoneId) {
        this.internalFunctionName = functionName + "_internal";
        this.functionName = functionName;
        this.fieldNameToLogicalType = fieldNameToLogicalType;
        this.zoneId = zoneId;
    }

    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {
        runtimeBuilder.addFunctionBindings(CelFunctionBinding.from(this.internalFunctionName, List.of(Object.class, String.class), this::execute));
    }

    @Override
    public void setCheckerOptions(CelCheckerBuilder checkerBuilder) {
        checkerBuilder.addFunctionDeclarations(
                CelFunctionDecl.newFunctionDeclaration(this.internalFunctionName,
                        CelOverloadDecl.newGlobalOverload(this.internalFunctionName, SimpleType.BOOL, List.of(SimpleType.DYN, SimpleType.STRING))));
    }

    @Override
    public void setParserOptions(CelParserBuilder parser) {
        parser.addMacros(
                CelMacro.newGlobalMacro(this.functionName, 1, (celMacroExprFactory, celExpr, arguments) -> {
                    CelExpr fieldNameArg = arguments.get(0);
                    // A select like row.created yields its last field, "created"; a plain
                    // identifier yields its name; any other argument kind yields null.
                    String fieldName = switch (fieldNameArg.exprKind().getKind()) {
                        case SELECT -> fieldNameArg.select().field();
                        case IDENT -> fieldNameArg.ident().name();
                        default -> null;
                    };

                    // A field with no mapped type gets the default logical type, so a numeric
                    // value is later read as epoch milliseconds.
                    String logicalType = fieldNameToLogicalType.getOrDefault(fieldName, "");
                    // The original argument expression is kept, so the field value is still
                    // evaluated at runtime, with the logical type added as a string constant.
                    return Optional.ofNullable(celMacroExprFactory.newGlobalCall(this.internalFunctionName, List.of(fieldNameArg, celMacroExprFactory.newConstant(CelConstant.ofValue(logicalType)))));
                })
        );
    }

    public boolean execute(Object[] args) {
        log.debug("{} runtime args {}", this.functionName, Arrays.toString(args));

        // args[0] is the field value and args[1] the logical type constant that the macro
        // inserted; a value that cannot be parsed throws IllegalArgumentException.
        DateTimeDuration.DateWithType targetDateWithType = DateTimeDuration.getOffsetDateTime(args[0].toString(), args[1].toString());

        OffsetDateTime targetDate = DQDataUtils.eliminateOffsetDateTime(targetDateWithType.date(), this.zoneId);

        // Taken per call, so the same rule can give different results over time.
        OffsetDateTime currentDate = OffsetDateTime.now(ZoneOffset.UTC);

        // A date-only value sits at midnight, so now is cut to today's UTC midnight; a value for
        // today is then compared day to day rather than against the elapsed hours.
        if (DateTimePatterns.FormatterType.DATE_ONLY.equals(targetDateWithType.formatterType())) {
            currentDate = currentDate.truncatedTo(ChronoUnit.DAYS);
        }

        return compare(targetDate, currentDate);
    }

    /**
     * Compares the given dates to determine the result of the step.
     *
     * @param targetDate  the target date to compare.
     * @param currentDate the current date for comparison.
     * @return true if the comparison criteria are met; false otherwise.
     */
    protected abstract boolean compare(OffsetDateTime targetDate, OffsetDateTime currentDate);
}
