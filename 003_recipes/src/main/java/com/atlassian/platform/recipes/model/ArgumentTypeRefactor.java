/*
 * Holds one from→to type pair used in argument rewriting: a matcher recognises the source type,
 * and the target is kept both as a parsed JavaType and as its simple name. The two
 * transformIfMatches overloads replace a matching type attribution or a matching type tree and
 * return anything else unchanged.
 */
package com.atlassian.platform.recipes.model;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.TypeMatcher;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

public class ArgumentTypeRefactor {
    private final TypeMatcher fromTypeMatcher;
    private final JavaType.FullyQualified fromTypeFullyQualified;
    private final String toSimpleName;
    private final JavaType to;
    private final JavaType.FullyQualified toTypeFullyQualified;

    public ArgumentTypeRefactor(String fromStr, String toStr) {
        fromTypeMatcher = new TypeMatcher(fromStr);
        fromTypeFullyQualified = TypeUtils.asFullyQualified(JavaType.buildType(fromStr));
        to = JavaType.buildType(toStr);
        toTypeFullyQualified = TypeUtils.asFullyQualified(to);
        // Keeps everything after the last dot, so "java.util.Set" gives "Set"; a name with no dot
        // gives lastIndexOf -1 and so the whole string.
        toSimpleName = toStr.substring(toStr.lastIndexOf(".") + 1);
    }

    public JavaType getTo() {
        return to;
    }

    public JavaType.FullyQualified getToTypeFullyQualified() {
        return toTypeFullyQualified;
    }

    public String getToSimpleName() {
        return toSimpleName;
    }

    public JavaType.FullyQualified getFromTypeFullyQualified() {
        return fromTypeFullyQualified;
    }

    public boolean matchesType(@Nullable JavaType type) {
        return fromTypeMatcher.matches(type);
    }

    @Nullable
    public JavaType transformIfMatches(@Nullable JavaType type) {
        // A null type comes back as null, so callers can map parameter lists without checking each
        // entry first.
        if (type != null && matchesType(type)) {
            return to;
        }
        return type;
    }

    @Nullable
    public TypeTree transformIfMatches(@Nullable TypeTree type) {
        if (type != null && matchesType(type.getType())) {
            // The new tree carries only the simple name, so the target type has to be imported
            // wherever this tree is used.
            return TypeTree.build(toSimpleName);
        }
        return type;
    }
}
