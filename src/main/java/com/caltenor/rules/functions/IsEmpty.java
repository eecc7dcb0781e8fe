/*
 * Registers isEmpty(x) in CEL. It is declared for a value of any type, returns bool, and is bound
 * to a check that the value's toString() has length zero. Declaration and binding share the
 * function name as overload id, so renaming only one of them leaves checked calls unbound.
 */
package com.caltenor.rules.functions;

import com.google.common.collect.ImmutableList;

import dev.cel.checker.CelCheckerBuilder;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.types.SimpleType;
import dev.cel.compiler.CelCompilerLibrary;
import dev.cel.runtime.CelFunctionBinding;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeLibrary;

import java.util.List;

public class IsEmpty implements CelRuntimeLibrary, CelCompilerLibrary {

    private static final String FUNCTION_NAME = "isEmpty";

    public static IsEmpty INSTANCE = new IsEmpty();

    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {

        // Unlike isBlank, a single space " " gives false here; only "" gives true.
        runtimeBuilder.addFunctionBindings(
            CelFunctionBinding.from(FUNCTION_NAME, List.of(Object.class), args -> args[0].toString().isEmpty()));
    }

    @Override
    public void setCheckerOptions(CelCheckerBuilder checkerBuilder) {
        checkerBuilder.addFunctionDeclarations(CelFunctionDecl.newFunctionDeclaration(FUNCTION_NAME,
            CelOverloadDecl.newGlobalOverload(FUNCTION_NAME, SimpleType.BOOL, ImmutableList.of(SimpleType.DYN))));
    }
}
