/*
 * Registers isOfSemanticType(value, typeId) in CEL, returning bool. The checker accepts a value of
 * any type and a string id. At run time both are converted to text and passed, together with the
 * dictionary snapshot given to the constructor, to SemanticTypeUtils.isValidSemanticType, and its
 * answer is returned. A null value returns false without any lookup. One instance keeps one
 * snapshot, so every call through it checks against the same dictionary.
 */
package com.caltenor.rules.functions;

import com.google.common.collect.ImmutableList;
import com.caltenor.rules.utils.SemanticTypeUtils;

import dev.cel.checker.CelCheckerBuilder;
import dev.cel.common.CelFunctionDecl;
import dev.cel.common.CelOverloadDecl;
import dev.cel.common.types.SimpleType;
import dev.cel.compiler.CelCompilerLibrary;
import dev.cel.runtime.CelFunctionBinding;
import dev.cel.runtime.CelRuntimeBuilder;
import dev.cel.runtime.CelRuntimeLibrary;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

public final class IsOfSemanticType implements CelRuntimeLibrary, CelCompilerLibrary {

    private static final String FUNCTION_NAME = "isOfSemanticType";

    /**
     * Set once in the constructor and read on every evaluation; checking against a different
     * dictionary needs a new instance.
     */
    private final DictionarySnapshot dictionarySnapshot;

    public IsOfSemanticType(final DictionarySnapshot dictionarySnapshot) {
        this.dictionarySnapshot = dictionarySnapshot;
    }

    @Override
    public void setRuntimeOptions(CelRuntimeBuilder runtimeBuilder) {
        runtimeBuilder.addFunctionBindings(
                CelFunctionBinding.from(
                        FUNCTION_NAME,
                        ImmutableList.of(Object.class, String.class),
                        args -> {
                            var value = args[0];
                            // A missing field fails the check instead of raising an error.
                            if (value == null) {
                                return false;
                            }
                            // The id is taken as text; the runtime binding declares it as a
                            // String, matching the STRING parameter in the checker.
                            var semanticTypeId = args[1].toString();
                            var stringValue = value.toString();
                            return SemanticTypeUtils.isValidSemanticType(dictionarySnapshot, semanticTypeId, stringValue);
                        }));
    }

    @Override
    public void setCheckerOptions(final CelCheckerBuilder checkerBuilder) {
        checkerBuilder.addFunctionDeclarations(
                CelFunctionDecl.newFunctionDeclaration(
                        FUNCTION_NAME,
                        CelOverloadDecl.newGlobalOverload(
                                FUNCTION_NAME,
                                SimpleType.BOOL,
                                ImmutableList.of(SimpleType.DYN, SimpleType.STRING))));
    }

}
