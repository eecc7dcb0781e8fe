package com.caltenor.rules.functions;

import com.google.common.collect.ImmutableList;

import dev.cel.checker.CelCheckerBuilder;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.types.SimpleType;
import dev.cel.compiler.CelCompilerLibrary;
import dev.cel.runtime.CelEvaluationException;
import dev.cel.runtime.CelFunctionBinding;
import dev.cel.runtime.CelFunctionOverload;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeLibrary;
import dev.cel.runtime.CelStandardFunctions;

/**
 * Replaces CEL's standard bool() with a version that converts strings case-insensitively.
 */
public final class BooleanCasting implements CelRuntimeLibrary, CelCompilerLibrary {

    private static final String OVERLOAD_ID = "custom_to_bool";

    /**
     * The member overload (bool receiver, x.bool()) and its runtime binding share this id.
     */
    private static final String MEMBER_OVERLOAD_ID = "custom_member_to_bool";
    /**
     * The class has no fields, so one shared instance serves every builder.
     */
    public static BooleanCasting INSTANCE = new BooleanCasting();


    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {
        // With the standard environment on, this exclusion does not apply: the standard bool()
        // stays bound and serves bool values, so the global binding below takes strings only. The
        // member binding takes any value.
        CelFunctionOverload toBool = (args) -> {
            // Accepts "true" or "false" in any case, such as "TRUE" or
            // "False". Anything else, including "" or "yes", fails the
            // evaluation.
            Object arg = args[0];
            if (arg instanceof String value) {
                if ("true".equalsIgnoreCase(value)) {
                    return true;
                } else if ("false".equalsIgnoreCase(value)) {
                    return false;
                } else {
                    throw new CelEvaluationException("Invalid boolean string");
                }
            } else if (arg instanceof Boolean) {
                return arg;
            } else {
                // Any other argument type fails the evaluation rather than
                // being coerced.
                throw new CelEvaluationException("Unexpected type");
            }
        };
        runtimeBuilder.setStandardFunctions(
                CelStandardFunctions.newBuilder()
                        .excludeFunctions(CelStandardFunctions.StandardFunction.BOOL)
                        .build())
                .addFunctionBindings(
                        CelFunctionBinding.from(
                                OVERLOAD_ID, // This is the overload ID of the function
                                ImmutableList.of(String.class), toBool),
                        CelFunctionBinding.from(MEMBER_OVERLOAD_ID, ImmutableList.of(Object.class), toBool));
    }

    @Override
    public void setCheckerOptions(CelCheckerBuilder checkerBuilder) {
        checkerBuilder.addFunctionDeclarations(
                CelFunctionDecl.newFunctionDeclaration("bool",
                        // This overload is selected when the string value is substituted.
                        CelOverloadDecl.newGlobalOverload(OVERLOAD_ID,
                                SimpleType.BOOL,
                                ImmutableList.of(SimpleType.STRING))),
                CelFunctionDecl.newFunctionDeclaration("bool",
                        // It declares to CEL that this function accepts a boolean, and returns a boolean.
                        CelOverloadDecl.newMemberOverload(MEMBER_OVERLOAD_ID,
                                SimpleType.BOOL,
                                ImmutableList.of(SimpleType.BOOL)))
        );
    }
}
