// Stand-in for Couchbase Lite, whose served builds do not load here: an expression of a query, evaluated
// over each stored document.
package com.couchbase.lite;

import java.util.Map;

public abstract class Expression {

    /** the value of this expression for one document */
    abstract Object evaluate(Map<String, Object> document);

    /** a property of the document; a dotted path reaches into nested objects */
    public static Expression property(String path) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                Object value = document;
                for (String key : path.split("\\.")) {
                    if (!(value instanceof Map))
                        return null;
                    value = ((Map<?, ?>) value).get(key);
                }
                return value;
            }
        };
    }

    public static Expression string(String value) {
        return constant(value);
    }

    public static Expression intValue(int value) {
        return constant(value);
    }

    private static Expression constant(Object value) {
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                return value;
            }
        };
    }

    public Expression equalTo(Expression expression) {
        Expression left = this;
        return new Expression() {
            @Override
            Object evaluate(Map<String, Object> document) {
                Object a = left.evaluate(document), b = expression.evaluate(document);
                return a != null && b != null && Values.equal(a, b);
            }
        };
    }
}
