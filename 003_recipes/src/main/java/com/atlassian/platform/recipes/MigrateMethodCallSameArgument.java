/*
 * Renames each call that matches fromMethodPattern to toMethodSimpleName and keeps its receiver,
 * so predicate.apply(scope) becomes predicate.test(scope). The matcher is built once in the
 * constructor and gates the visitor through a UsesMethod precondition. The argument list is then
 * rebuilt from the first original argument alone with a "#{any()}" template. This makes the recipe
 * fit methods that take one argument: any later arguments are not carried over, and a call with no
 * arguments has no first one to read.
 */
package com.atlassian.platform.recipes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.lang.NonNull;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

@EqualsAndHashCode(callSuper = false)
@ToString
@Getter
public final class MigrateMethodCallSameArgument extends Recipe {

    @Option(displayName = "From method pattern",
            description = "From method pattern",
            example = "com.atlassian.sal.api.features.FeatureKeyScopePredicate apply(FeatureKeyScope)")
    @NonNull
    @JsonProperty(value = "fromMethodPattern")
    private final String fromMethodPattern;

    /**
     * A bare method name, not a pattern; it replaces only the identifier text of the call.
     */
    @Option(displayName = "To method call",
            description = "Simple method name",
            example = "test")
    @NonNull
    @JsonProperty(value = "toMethodSimpleName")
    private final String toMethodSimpleName;

    @Override
    public String getDisplayName() {
        return "Switch call from one to another";
    }

    @Override
    public String getDescription() {
        return "Use to change method call from one to another, but only if arguments stay same.";
    }

    /**
     * Compiled once from fromMethodPattern; both the precondition and the per-invocation check use
     * it.
     */
    private final MethodMatcher FROM_METHOD_MATCHER;

    public MigrateMethodCallSameArgument(@NonNull @JsonProperty(value = "fromMethodPattern")String fromMethodPattern,
                                         @NonNull @JsonProperty(value = "toMethodSimpleName")String toMethodSimpleName) {
        this.fromMethodPattern = fromMethodPattern;
        this.toMethodSimpleName = toMethodSimpleName;
        this.FROM_METHOD_MATCHER = new MethodMatcher(fromMethodPattern);
    }

    @Override
    public Set<String> getTags() {
        return Collections.singleton("atlassian-dc");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        TreeVisitor<?, ExecutionContext> check = Preconditions.and(new UsesMethod<>(FROM_METHOD_MATCHER));
        return Preconditions.check(check, new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {

                J.MethodInvocation m = method;
                if (FROM_METHOD_MATCHER.matches(m)) {

                    // Only the name identifier changes here; the receiver and the attached method
                    // type are kept as they were.
                    m = m.withName(m.getName().withSimpleName(toMethodSimpleName));
                    // The template puts the first original argument back as the sole argument of
                    // the renamed call.
                    m = JavaTemplate
                            .builder("#{any()}")
                              .contextSensitive()
                            .build()
                            .apply(updateCursor(m), m.getCoordinates().replaceArguments(), m.getArguments().get(0));

                }

                // The super call is made last, so calls nested inside the argument are visited
                // after the outer rename.
                return super.visitMethodInvocation(m, ctx);
            }
        });
    }
}
