package com.caltenor.rules.functions;

import com.caltenor.rules.utils.DqRulesUtils;
import com.google.common.collect.ImmutableList;

import dev.cel.checker.CelCheckerBuilder;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.types.CelType;
import dev.cel.common.types.SimpleType;
import dev.cel.compiler.CelCompilerLibrary;
import dev.cel.runtime.CelEvaluationException;
import dev.cel.runtime.CelFunctionBinding;
import dev.cel.runtime.CelFunctionOverload;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeLibrary;
import dev.cel.runtime.CelStandardFunctions;

/**
 * Adds a custom double() overload for strings, parsed either with a dot or, as a fallback, with a comma as decimal
 * separator; a number passed to double(x) goes to the standard double(). The receiver form x.double() converts
 * numbers as they are.
 */
public final class DoubleCasting implements CelRuntimeLibrary, CelCompilerLibrary {

    /**
     * The global string overload and its runtime binding share this id. A renamed id in one place
     * leaves the checked calls without an implementation.
     */
    private static final String OVERLOAD_ID = "custom_to_double";

    /**
     * The three member overloads (int, uint and double receivers) and their runtime binding share this id.
     */
    private static final String MEMBER_OVERLOAD_ID = "custom_member_to_double";

    /**
     * The class has no fields, so one shared instance serves every registration.
     */
    public static DoubleCasting INSTANCE = new DoubleCasting();

    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {
        // With the standard environment on, this exclusion does not apply: the standard double()
        // stays bound for numbers, so the global binding below takes strings only and a number
        // never matches two bindings. The member binding takes any value.
        CelFunctionOverload toDouble = args -> {
            // Only Double, Integer, Float, Long and String are accepted.
            // Any other runtime type, including null, fails with
            // "Unexpected type".
            var arg = args[0];
            if (arg instanceof Double) {
                return arg;
            } else if (arg instanceof Integer) {
                return ((Integer) arg).doubleValue();
            } else if (arg instanceof Float) {
                return ((Float) arg).doubleValue();
            } else if (arg instanceof Long) {
                return ((Long) arg).doubleValue();
            } else if (arg instanceof String value) {
                // Dot decimals and exponent form, e.g. "1.5e3" gives 1500.0, and comma decimals,
                // e.g. "3,5" gives 3.5, are read.
                Double parsed = DqRulesUtils.parseDecimal(value);
                if (parsed == null) {
                    // Text without a leading number, e.g. "abc" or "", and
                    // text not read to its end, e.g. "3,5kg" or "1.2.3",
                    // end here.
                    throw new CelEvaluationException("unable to parse double value");
                }
                return parsed;
            } else {
                throw new CelEvaluationException("Unexpected type");
            }
        };
        runtimeBuilder
                .setStandardFunctions(
                        CelStandardFunctions.newBuilder()
                                .excludeFunctions(CelStandardFunctions.StandardFunction.DOUBLE)
                                .build())
                .addFunctionBindings(
                        CelFunctionBinding.from(OVERLOAD_ID, ImmutableList.of(String.class), toDouble),
                        CelFunctionBinding.from(MEMBER_OVERLOAD_ID, ImmutableList.of(Object.class), toDouble));
    }

    @Override
    public void setCheckerOptions(CelCheckerBuilder checkerBuilder) {
        // A string is declared as a global call argument. Int, uint and double are declared as
        // member overloads, so they apply to receiver-style calls; they share their own id, whose
        // binding takes any value.
        checkerBuilder.addFunctionDeclarations(
                CelFunctionDecl.newFunctionDeclaration(
                        "double",
                        CelOverloadDecl.newGlobalOverload(
                                OVERLOAD_ID,
                                SimpleType.DOUBLE,
                                new CelType[]{SimpleType.STRING})),
                CelFunctionDecl.newFunctionDeclaration(
                        "double",
                        CelOverloadDecl.newMemberOverload(
                                MEMBER_OVERLOAD_ID,
                                SimpleType.DOUBLE,
                                new CelType[]{SimpleType.INT})),
                CelFunctionDecl.newFunctionDeclaration(
                        "double",
                        CelOverloadDecl.newMemberOverload(
                                MEMBER_OVERLOAD_ID,
                                SimpleType.DOUBLE,
                                new CelType[]{SimpleType.UINT})),
                CelFunctionDecl.newFunctionDeclaration(
                        "double",
                        CelOverloadDecl.newMemberOverload(
                                MEMBER_OVERLOAD_ID,
                                SimpleType.DOUBLE,
                                new CelType[]{SimpleType.DOUBLE})));
    }

}
