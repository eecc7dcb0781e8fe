/*
 * Holds one rule, a dictionary snapshot and a CEL environment that subclasses use to compile and
 * evaluate rule expressions against a data map. The constructor builds the standard environment
 * and adds string extensions plus the custom casting, emptiness, boolean, semantic-type and
 * time-window functions. compileExpression derives a per-call environment from it that declares
 * the given field names, and returns the checked AST, or null for a blank expression.
 */
package com.caltenor.rules;

import com.caltenor.rules.functions.BooleanCasting;
import com.caltenor.rules.functions.DoubleCasting;
import com.caltenor.rules.functions.IsBlank;
import com.caltenor.rules.functions.IsEmpty;
import com.caltenor.rules.functions.IsFalse;
import com.caltenor.rules.functions.IsInTheFuture;
import com.caltenor.rules.functions.IsInTheLastOrNext;
import com.caltenor.rules.functions.IsInThePast;
import com.caltenor.rules.functions.IsOfSemanticType;
import com.caltenor.rules.functions.IsTrue;
import com.caltenor.rules.functions.TimestampCasting;
import com.caltenor.rules.validation.ValidationConfiguration;

import dev.cel.bundle.Cel;
import dev.cel.bundle.CelFactory;
import dev.cel.common.CelAbstractSyntaxTree;
import dev.cel.common.types.CelProtoTypes;
import dev.cel.compiler.CelCompilerLibrary;
import dev.cel.expr.Decl;
import dev.cel.extensions.CelExtensions;
import dev.cel.runtime.CelRuntimeLibrary;

import java.util.List;
import java.util.Map;

import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;

/**
 * Base class to execute a rule.
 *
 */
public abstract class CelRuleProcessing {

    protected final ValidationConfiguration.Rule rule;

    protected final DictionarySnapshot dictionarySnapshot;

    protected final Cel cel;

    public CelRuleProcessing(ValidationConfiguration.Rule rule, DictionarySnapshot dictionarySnapshot,
            String timezoneId) {
        this.rule = rule;
        this.dictionarySnapshot = dictionarySnapshot;
        // One instance goes into both the compiler and runtime lists, so the function that is
        // type-checked is also the one evaluated, with the same snapshot.
        final var semanticTypeLibrary = new IsOfSemanticType(dictionarySnapshot);
        // The compiler and runtime lists name the same libraries in the same order, because a
        // function registered only for compilation would pass checking but have no implementation
        // at evaluation. Each of the three time-window functions gets an empty map and the given
        // timezone id.
        this.cel = CelFactory.standardCelBuilder()
                .addCompilerLibraries(new CelCompilerLibrary[] { semanticTypeLibrary, CelExtensions.strings(),
                        BooleanCasting.INSTANCE, DoubleCasting.INSTANCE, IsBlank.INSTANCE, IsEmpty.INSTANCE,
                        IsTrue.INSTANCE, IsFalse.INSTANCE, TimestampCasting.INSTANCE,
                        new IsInTheLastOrNext(Map.of(), timezoneId), new IsInThePast(Map.of(), timezoneId),
                        new IsInTheFuture(Map.of(), timezoneId) })
                .addRuntimeLibraries(new CelRuntimeLibrary[] { semanticTypeLibrary, CelExtensions.strings(),
                        BooleanCasting.INSTANCE, DoubleCasting.INSTANCE, IsBlank.INSTANCE, IsEmpty.INSTANCE,
                        IsTrue.INSTANCE, IsFalse.INSTANCE, TimestampCasting.INSTANCE,
                        new IsInTheLastOrNext(Map.of(), timezoneId), new IsInThePast(Map.of(), timezoneId),
                        new IsInTheFuture(Map.of(), timezoneId) })
                .build();
    }

    /**
     * Execute the rule.
     *
     * @param data Data to validate
     * @return True if valid, false otherwise.
     */
    public abstract boolean execute(Map<String, Object> data);

    protected CelAbstractSyntaxTree compileExpression(String expression, List<String> fieldNames) {
        // A null or blank expression yields null instead of an exception, so callers must check
        // the result before evaluating it.
        if (expression == null || expression.isBlank()) {
            return null;
        }

        try {
            // Each field name is declared as a dyn variable, so an expression may reference any
            // listed field whatever its runtime type, and an unlisted name fails type checking.
            return cel.toCelBuilder()
                    .addDeclarations(fieldNames.stream().map(this::newDynamicVarDecl).toList())
                    .build()
                    .compile(expression)
                    .getAst();
        } catch (Exception e) {
            // Any failure, including a syntax or type error or a null field list, surfaces as
            // IllegalArgumentException carrying the expression text.
            throw new IllegalArgumentException("Invalid CEL expression: " + expression, e);
        }
    }

    private Decl newDynamicVarDecl(String name) {
        return Decl.newBuilder().setName(name).setIdent(Decl.IdentDecl.newBuilder().setType(CelProtoTypes.DYN).build()).build();
    }
}
