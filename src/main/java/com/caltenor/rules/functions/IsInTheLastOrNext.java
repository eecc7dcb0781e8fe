/*
 * Adds four date-window checks to CEL: isInTheLast, isInTheNext, isBeforeTheLast and
 * isAfterTheNext. Each public name is only a parser macro that takes a field and a duration
 * string. At parse time the macro rewrites the call into the matching _internal function and adds
 * a third argument: the field's logical type, looked up in the map given to the constructor. The
 * checker declares and the runtime binds only the _internal names. At evaluation each bound method
 * gets the target date and duration from DateTimeDuration, normalizes the date with the zone id,
 * and compares it with the current UTC time.
 */
package com.caltenor.rules.functions;

import com.google.common.collect.ImmutableList;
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
import dev.cel.runtime.CelFunctionOverload;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeLibrary;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@lombok.extern.slf4j.Slf4j
public class IsInTheLastOrNext implements CelRuntimeLibrary, CelCompilerLibrary {

    public static final String LAST_FUNCTION_NAME = "isInTheLast";
    private static final String INTERNAL_LAST_FUNCTION_NAME = "isInTheLast_internal";
    public static final String NEXT_FUNCTION_NAME = "isInTheNext";
    private static final String INTERNAL_NEXT_FUNCTION_NAME = "isInTheNext_internal";
    public static final String BEFORE_LAST_FUNCTION_NAME = "isBeforeTheLast";
    private static final String INTERNAL_BEFORE_LAST_FUNCTION_NAME = "isBeforeTheLast_internal";
    public static final String AFTER_NEXT_FUNCTION_NAME = "isAfterTheNext";
    private static final String INTERNAL_AFTER_NEXT_FUNCTION_NAME = "isAfterTheNext_internal";
    /**
     * Read only while parsing, by the macros. The logical type is fixed into the expression as a
     * constant, so map entries changed after parsing don't reach expressions that were already
     * parsed.
     */
    protected final Map<String, String> fieldNameToLogicalType;

    /**
     * Passed with the target date to DQDataUtils.eliminateOffsetDateTime on every evaluation; the
     * current time is taken in UTC whatever this holds.
     */
    protected final String zoneId;

    public IsInTheLastOrNext(Map<String, String> fieldNameToLogicalType, String zoneId) {
        this.fieldNameToLogicalType = fieldNameToLogicalType;
        this.zoneId = zoneId;
    }

    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {
        // Each internal name serves as both function name and overload id. It must equal the name
        // declared in setCheckerOptions and the name the macro builds with the _internal suffix.
        runtimeBuilder.addFunctionBindings(getFunctionBinding(INTERNAL_LAST_FUNCTION_NAME, this::isIntheLast))
                .addFunctionBindings(getFunctionBinding(INTERNAL_NEXT_FUNCTION_NAME, this::isIntheNext))
                .addFunctionBindings(getFunctionBinding(INTERNAL_BEFORE_LAST_FUNCTION_NAME, this::isBeforetheLast))
                .addFunctionBindings(getFunctionBinding(INTERNAL_AFTER_NEXT_FUNCTION_NAME, this::isAftertheNext));

    }

    @Override
    public void setCheckerOptions(CelCheckerBuilder checkerBuilder) {
        checkerBuilder.addFunctionDeclarations(getFunctionDeclaration(INTERNAL_LAST_FUNCTION_NAME))
                .addFunctionDeclarations(getFunctionDeclaration(INTERNAL_NEXT_FUNCTION_NAME))
                .addFunctionDeclarations(getFunctionDeclaration(INTERNAL_BEFORE_LAST_FUNCTION_NAME))
                .addFunctionDeclarations(getFunctionDeclaration(INTERNAL_AFTER_NEXT_FUNCTION_NAME));
    }

    @Override
    public void setParserOptions(CelParserBuilder parserBuilder) {
        parserBuilder.addMacros(getMacro(LAST_FUNCTION_NAME)).addMacros(getMacro(NEXT_FUNCTION_NAME))
                .addMacros(getMacro(BEFORE_LAST_FUNCTION_NAME)).addMacros(getMacro(AFTER_NEXT_FUNCTION_NAME));
    }

    private CelFunctionBinding getFunctionBinding(String functionName, CelFunctionOverload function) {
        // The runtime argument classes follow the declaration: first the field value of any type,
        // then the duration and the logical-type constant as strings.
        return CelFunctionBinding.from(functionName, List.of(Object.class, String.class, String.class), function);
    }

    private CelFunctionDecl getFunctionDeclaration(String functionName) {
        return CelFunctionDecl.newFunctionDeclaration(functionName,
                CelOverloadDecl.newGlobalOverload(functionName, SimpleType.BOOL,
                        ImmutableList.of(SimpleType.DYN, SimpleType.STRING, SimpleType.STRING)));
    }

    private CelMacro getMacro(String functionName) {
        // An argument count of 2 means the macro matches only two-argument calls, such as
        // isInTheLast(row.created, "P2D").
        return CelMacro.newGlobalMacro(functionName, 2, (celMacroExprFactory, celexpr, arguments) -> {
            final CelExpr fieldNameArg = arguments.get(0);
            final CelExpr durationArg = arguments.get(1);
            // The lookup key is the last segment of a select, so row.created and created both look
            // up "created". Any other first argument, such as a literal or a call, yields no name.
            final String fieldName = switch (fieldNameArg.exprKind().getKind()) {
                case SELECT -> fieldNameArg.select().field();
                case IDENT -> fieldNameArg.ident().name();
                default -> null;
            };
            if (fieldName == null) {
                // An empty Optional leaves the call unexpanded, so it does not become the
                // _internal function declared here.
                return Optional.empty();
            }
            // A field that is missing from the map gets "" as its logical type.
            var logicalType = fieldNameToLogicalType.getOrDefault(fieldName, "");
            // The original field and duration expressions pass through unchanged, so the field is
            // still evaluated at run time; only the logical type is added, as a constant third
            // argument.
            return Optional
                    .ofNullable(celMacroExprFactory.newGlobalCall(functionName + "_internal",
                            ImmutableList.of(fieldNameArg, durationArg,
                                    celMacroExprFactory.newConstant(CelConstant.ofValue(logicalType)))));
        });
    }

    /**
     * header format: field - name isInTheLast - function the last - operand P2D - date duration
     *
     * @return true or false
     */
    public boolean isIntheLast(Object[] args) {
        log.debug("In the last runtime args: {}", Arrays.toString(args));
        // DateTimeDuration turns the macro-built arguments into the target date, its formatter
        // type and the duration; all four checks begin with this step.
        DateTimeDuration.TargetDateAndDuration targetDateAndDuration = DateTimeDuration.getTargetDateAndDuration(args);
        OffsetDateTime targetDate = DQDataUtils
                .eliminateOffsetDateTime(targetDateAndDuration.targetDate().date(), zoneId);
        // Read on every call, so the same expression can give different answers at different
        // times.
        OffsetDateTime currentDate = OffsetDateTime.now(ZoneOffset.UTC);
        if (DateTimePatterns.FormatterType.DATE_ONLY.equals(targetDateAndDuration.targetDate().formatterType())) {
            // if the 'isInTheLast' is on a whole date, we compare the duration with the whole date:
            // step 1, as target date is on a day, current date is truncated to its day
            // step 2, the past date is the truncated current date minus the duration
            // step 3, the target date must be equal to or after the past date, and
            // step 4, the target date must be equal to or before the truncated current date
            currentDate = currentDate.truncatedTo(ChronoUnit.DAYS);
        }
        OffsetDateTime pastDate = currentDate.minus(targetDateAndDuration.duration());
        // Both ends are included. For a date-only target with a two-day duration evaluated at
        // 15:30 UTC, current becomes 00:00 UTC today and past becomes 00:00 two days earlier; a
        // target exactly at either midnight passes. A timestamp target is compared against the
        // untruncated now, so a value one hour ahead fails.
        return (targetDate.isAfter(pastDate) || targetDate.isEqual(pastDate)) && (targetDate.isBefore(currentDate) || targetDate.isEqual(currentDate));
    }

    public boolean isIntheNext(Object[] args) {
        log.debug("In the next runtime args: {}", Arrays.toString(args));
        DateTimeDuration.TargetDateAndDuration targetDateAndDuration = DateTimeDuration.getTargetDateAndDuration(args);
        OffsetDateTime targetDate = DQDataUtils
                .eliminateOffsetDateTime(targetDateAndDuration.targetDate().date(), zoneId);
        OffsetDateTime currentDate = OffsetDateTime.now(ZoneOffset.UTC);
        if (DateTimePatterns.FormatterType.DATE_ONLY.equals(targetDateAndDuration.targetDate().formatterType())) {
            // if the 'isInTheNext' is on a whole date, we compare the duration with the whole date.
            currentDate = currentDate.truncatedTo(ChronoUnit.DAYS);
        }
        // The window is from current to current plus duration, both ends included, so a target
        // exactly at now counts as in the next.
        OffsetDateTime comingDate = currentDate.plus(targetDateAndDuration.duration());
        return (targetDate.isBefore(comingDate) || targetDate.isEqual(comingDate)) && (targetDate.isAfter(currentDate) || targetDate.isEqual(currentDate));
    }

    public boolean isBeforetheLast(Object[] args) {
        log.debug("Before the last runtime args: {}", Arrays.toString(args));
        DateTimeDuration.TargetDateAndDuration targetDateAndDuration = DateTimeDuration.getTargetDateAndDuration(args);
        OffsetDateTime targetDate = DQDataUtils
                .eliminateOffsetDateTime(targetDateAndDuration.targetDate().date(), zoneId);
        OffsetDateTime currentDate = OffsetDateTime.now(ZoneOffset.UTC);
        if (DateTimePatterns.FormatterType.DATE_ONLY.equals(targetDateAndDuration.targetDate().formatterType())) {
            currentDate = currentDate.truncatedTo(ChronoUnit.DAYS);
        }
        OffsetDateTime pastDate = currentDate.minus(targetDateAndDuration.duration());
        // The boundary is inclusive, so a target exactly at the past date satisfies both this
        // check and isInTheLast for the same duration.
        return targetDate.isBefore(pastDate) || targetDate.isEqual(pastDate);
    }

    public boolean isAftertheNext(Object[] args) {
        log.debug("After the next runtime args: {}", Arrays.toString(args));
        DateTimeDuration.TargetDateAndDuration targetDateAndDuration = DateTimeDuration.getTargetDateAndDuration(args);
        OffsetDateTime targetDate = DQDataUtils
                .eliminateOffsetDateTime(targetDateAndDuration.targetDate().date(), zoneId);
        OffsetDateTime currentDate = OffsetDateTime.now(ZoneOffset.UTC);
        if (DateTimePatterns.FormatterType.DATE_ONLY.equals(targetDateAndDuration.targetDate().formatterType())) {
            currentDate = currentDate.truncatedTo(ChronoUnit.DAYS);
        }
        OffsetDateTime comingDate = currentDate.plus(targetDateAndDuration.duration());
        // Likewise inclusive: a target exactly at the coming date satisfies both this check and
        // isInTheNext.
        return targetDate.isAfter(comingDate) || targetDate.isEqual(comingDate);
    }


}
