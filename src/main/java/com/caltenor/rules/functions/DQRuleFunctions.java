/*
 * Names the rule functions that can be looked up, each paired with a category string such as
 * "date" or "text".
 */
package com.caltenor.rules.functions;

public enum DQRuleFunctions {
    ISTRUE("isTrue", "boolean"),
    ISFALSE("isFalse", "boolean"),
    ISOFSEMANTICTYPE("isOfSemanticType", "type"),
    ISEMPTY("isEmpty", "generic"),
    ISBLANK("isBlank", "generic"),
    STARTSWITH("startsWith", "text"),
    ENDSWITH("endsWith", "text"),
    CONTAINS("contains", "text"),
    MATCHES("matches", "text"),
    LOWERASCII("lowerAscii", "text"),
    TIMESTAMP("timestamp", "date"),
    INTHELAST("isInTheLast", "date"),
    BEFORELAST("isBeforeTheLast", "date"),
    INTHENEXT("isInTheNext", "date"),
    AFTERNEXT("isAfterTheNext", "date"),
    ISINTHEPAST("isInThePast", "date"),
    ISINTHEFUTURE("isInTheFuture", "date");

    /**
     * The name that fromFunctionName matches against.
     */
    private final String functionName;
    /**
     * Category label; several constants share one.
     */
    private final String functionType;

    DQRuleFunctions(String functionName, String functionType) {
        this.functionName = functionName;
        this.functionType = functionType;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getFunctionType() {
        return functionType;
    }

    /**
     * A linear, case-insensitive scan over all constants, so "ISTRUE" and "istrue" both give
     * ISTRUE. An unknown name or null yields null rather than an exception, so callers must check.
     */
    public static DQRuleFunctions fromFunctionName(String functionName) {
        for (DQRuleFunctions func : DQRuleFunctions.values()) {
            if (func.getFunctionName().equalsIgnoreCase(functionName)) {
                return func;
            }
        }
        return null;
    }
}
