/*
 * Registers a CEL macro named timestamp that rewrites a one-argument call into a call to an
 * internal function, passing the original argument plus a logical-type string constant. The
 * checker declares that internal function as (dyn, string) returning int. The runtime binds it to
 * DateTimeDuration.getOffsetDateTime and returns epoch milliseconds. The logical type is looked up
 * by field name in the map given at construction, and integer literals always get
 * "timestamp-millis". The parser, checker and runtime hooks must all be installed, because the
 * expanded call only type-checks and runs when the other two know INTERNAL_FUNCTION_NAME.
 */
package com.caltenor.rules.functions;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This class provides a function (timestamp) to convert a string or a long into a timestamp.
 *
 * <p>A timestamp is represented as int64 (long) counting milliseconds since the UNIX epoch.
 */
public class TimestampCasting implements CelRuntimeLibrary, CelCompilerLibrary {
    /**
     * The name users write in rule expressions; only the macro refers to it.
     */
    private static final String FUNCTION_NAME = "timestamp";

    /**
     * Shared by the macro, the checker declaration and the runtime binding; all three must agree
     * or expanded calls fail to check or bind.
     */
    private static final String INTERNAL_FUNCTION_NAME = "timestamp_internal";

    /**
     * Logical type passed whenever the argument is an int64 literal, whatever the map holds.
     */
    private static final String TIMESTAMP_MILLIS = "timestamp-millis";

    /**
     * Keyed by bare field name (last select segment or identifier), so order.ts and item.ts share
     * one entry.
     */
    protected final Map<String, String> fieldNameToLogicalType;

    /**
     * Built with an empty map, so every non-literal argument expanded through it gets the default
     * "" as its logical type.
     */
    public static TimestampCasting INSTANCE = new TimestampCasting(new HashMap<>());

    /**
     * The map is stored by reference, so entries the caller adds later are seen at macro
     * expansion.
     */
    public TimestampCasting(Map<String, String> fieldNameToLogicalType) {
        this.fieldNameToLogicalType = fieldNameToLogicalType;
    }

    /*
     The runtime options
    */
    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {
        // The argument order here (value, logical type) must match the macro's call and the
        // checker's overload; args[0] of any type is turned into its string form before parsing.
        runtimeBuilder.addFunctionBindings(CelFunctionBinding.from(
                INTERNAL_FUNCTION_NAME,
                List.of(Object.class, String.class),
                args -> DateTimeDuration.getOffsetDateTime(args[0].toString(), args[1].toString()).date().toInstant().toEpochMilli()));
    }

    /*
     The type checker options
     */
    @Override
    public void setCheckerOptions(CelCheckerBuilder checkerBuilder) {
        // Declaring a DYN first parameter lets strings, ints or fields of unknown type through the
        // checker; INT matches the long of epoch milliseconds.
        checkerBuilder.addFunctionDeclarations(CelFunctionDecl.newFunctionDeclaration(
                INTERNAL_FUNCTION_NAME,
                CelOverloadDecl.newGlobalOverload(
                        INTERNAL_FUNCTION_NAME,
                        SimpleType.INT,
                        List.of(SimpleType.DYN, SimpleType.STRING))));
    }

    /**
     * Arity 1 means calls with any other argument count are never expanded.
     */
    @Override
    public void setParserOptions(CelParserBuilder parserBuilder) {
        parserBuilder.addMacros(
                CelMacro.newGlobalMacro(
                        FUNCTION_NAME,
                        1,
                        (celMacroExprFactory, celExpr, arguments) -> {
                            // Example: timestamp(order.created) gives "created", timestamp(ts)
                            // gives "ts", and timestamp(1000) gives "1000".
                            CelExpr fieldExpr = arguments.get(0);
                            String fieldName =
                                    switch (fieldExpr.exprKind().getKind()) {
                                        case SELECT -> fieldExpr.select().field();
                                        case IDENT -> fieldExpr.ident().name();
                                        case CONSTANT ->
                                                expressionIsAnIntegerLiteral(fieldExpr)
                                                        ? String.valueOf(fieldExpr.constant().int64Value())
                                                        : null;
                                        // String literals, calls and all other expression kinds
                                        // fall here and the macro declines.
                                        default -> null;
                                    };
                            if (fieldName == null) {
                                // An empty Optional leaves the call as written, so it is then
                                // checked against whatever timestamp overloads the environment
                                // already declares.
                                return Optional.empty();
                            }
                            // Example: with map {"created"="timestamp-millis"}, order.created gets
                            // "timestamp-millis" and an unmapped field gets "".
                            String logicalType = expressionIsAnIntegerLiteral(fieldExpr) ? TIMESTAMP_MILLIS : fieldNameToLogicalType.getOrDefault(fieldName, "");
                            // The field expression itself is kept as the first argument, so its
                            // value is still read at evaluation time.
                            return Optional.of(celMacroExprFactory.newGlobalCall(
                                    INTERNAL_FUNCTION_NAME,
                                    List.of(fieldExpr, celMacroExprFactory.newConstant(CelConstant.ofValue(logicalType)))));
                        }));
    }

    /**
     * Only int64 constants count, so a uint or double literal such as 5u or 5.0 makes the macro
     * decline.
     */
    private static boolean expressionIsAnIntegerLiteral(CelExpr fieldExpr) {
        return fieldExpr.exprKind().getKind() == CelExpr.ExprKind.Kind.CONSTANT &&
                fieldExpr.constant().getKind().equals(CelConstant.Kind.INT64_VALUE);
    }

}
