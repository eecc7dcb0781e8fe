/*
 * Registers isTrue(x) in CEL, declared for any value and returning bool. The value's text is read
 * by DqRulesUtils.parseBoolean and that result is returned as is. A null value, or text for which
 * the parser returns null, raises NotABooleanValueException, so a result comes only from a value
 * readable as a boolean. It mirrors isFalse, which negates the same parse.
 */
package com.caltenor.rules.functions;

import com.google.common.collect.ImmutableList;
import com.caltenor.rules.functions.exceptions.NotABooleanValueException;
import com.caltenor.rules.utils.DqRulesUtils;

import dev.cel.checker.CelCheckerBuilder;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.types.SimpleType;
import dev.cel.compiler.CelCompilerLibrary;
import dev.cel.runtime.CelFunctionBinding;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeLibrary;

import java.util.List;

public class IsTrue implements CelRuntimeLibrary, CelCompilerLibrary {

    private static final String FUNCTION_NAME = "isTrue";

    public static IsTrue INSTANCE = new IsTrue();

    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {

        runtimeBuilder.addFunctionBindings(
            CelFunctionBinding.from(FUNCTION_NAME, List.of(Object.class), args -> {
                var arg = args[0];
                // Tested before toString(), which would throw a NullPointerException on null and
                // bypass this exception.
                if(arg == null) {
                    throw new NotABooleanValueException();
                }
                String argString = arg.toString();
                Boolean value = DqRulesUtils.parseBoolean(argString);
                // Anything parseBoolean can't read ends here instead of counting as false.
                if(value == null) {
                    throw new NotABooleanValueException();
                }
                return value;
            }));
    }

    @Override
    public void setCheckerOptions(CelCheckerBuilder checkerBuilder) {
        checkerBuilder.addFunctionDeclarations(CelFunctionDecl.newFunctionDeclaration(FUNCTION_NAME,
            CelOverloadDecl.newGlobalOverload(FUNCTION_NAME, SimpleType.BOOL, ImmutableList.of(SimpleType.DYN))));
    }

}
