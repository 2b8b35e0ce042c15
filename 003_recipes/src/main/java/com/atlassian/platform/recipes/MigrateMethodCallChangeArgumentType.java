/*
 * Rewrites the argument list of every call that matches fromMethodPattern, using a JavaTemplate
 * built from newArgumentPattern. The call's original arguments fill the template's placeholders in
 * order. For example, getUserSettings(name) with the pattern "new UserKey(#{any()})" becomes
 * getUserSettings(new UserKey(name)). The matcher is built once in the constructor, and a
 * UsesMethod precondition skips sources that never call the method. On each visited invocation the
 * configured imports are requested for adding and the removeImports entries for removal.
 */
package com.atlassian.platform.recipes;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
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
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

@EqualsAndHashCode(callSuper = false)
@ToString
@Getter
public final class MigrateMethodCallChangeArgumentType extends Recipe {

    @Option(displayName = "From method pattern",
            description = "From method pattern",
            example = "com.atlassian.sal.api.usersettings.UserSettingsService getUserSettings(String)")
    @NonNull
    @JsonProperty(value = "fromMethodPattern")
    private final String fromMethodPattern;

    /**
     * Template text for the whole new argument list; each #{any()} takes the next original
     * argument.
     */
    @Option(displayName = "New argument pattern",
            description = "New argument pattern",
            example = "new UserKey(#{any()})")
    @NonNull
    @JsonProperty(value = "newArgumentPattern")
    private final String newArgumentPattern;

    /**
     * The same names are given to the template so it can compile, and to maybeAddImport so the
     * rewritten source imports them.
     */
    @Option(displayName = "Import class",
            description = "Import class",
            example = "com.atlassian.sal.api.user.UserKey")
    @NonNull
    @JsonProperty(value = "newImports")
    private final String[] newImports;

    /**
     * When this is null, no import removal is requested.
     */
    @Option(displayName = "Remove imports",
            description = "Remove imports",
            example = "com.atlassian.sal.api.user.UserKey")
    @Nullable
    @JsonProperty(value = "removeImports")
    private final String[] removeImports;


    /**
     * Compiled once from fromMethodPattern and shared by the precondition and the visitor.
     */
    private final MethodMatcher FROM_METHOD_MATCHER;

    public MigrateMethodCallChangeArgumentType(@NonNull @JsonProperty(value = "fromMethodPattern")String fromMethodPattern,
                                               @NonNull @JsonProperty(value = "newArgumentPattern") String newArgumentPattern,
                                               @NonNull @JsonProperty(value = "newImports") String[] newImports,
                                               @Nullable @JsonProperty(value = "removeImports") String[] removeImports) {
        this.fromMethodPattern = fromMethodPattern;
        this.newArgumentPattern = newArgumentPattern;
        this.newImports = newImports;
        this.removeImports = removeImports;
        this.FROM_METHOD_MATCHER = new MethodMatcher(fromMethodPattern);
    }

    @Override
    public String getDisplayName() {
        return "Switch call argument from one to another";
    }

    @Override
    public String getDescription() {
        return "Use to change argument in a method call.";
    }

    @Override
    public Set<String> getTags() {
        return Collections.singleton("atlassian-dc");
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Preconditions.and wraps a single check here, so the gate is just whether the source uses
        // a matching method.
        TreeVisitor<?, ExecutionContext> check = Preconditions.and(new UsesMethod<>(FROM_METHOD_MATCHER));
        return Preconditions.check(check, new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {

                J.MethodInvocation m = method;
                if (FROM_METHOD_MATCHER.matches(m)) {

                    // replaceArguments swaps out the whole argument list, and the argument array
                    // fills the template slots in order. contextSensitive resolves the template
                    // against the surrounding code.
                    m = JavaTemplate
                            .builder(newArgumentPattern)
                            .contextSensitive()
                            .imports(newImports)
                            .build()
                            .apply(updateCursor(m), m.getCoordinates().replaceArguments(), m.getArguments().toArray());
                }
                // This runs for every visited invocation, not only matched ones. The maybe- calls
                // add an import only where the type is referenced and remove one only where it is
                // no longer used.
                Arrays.stream(newImports)
                        .forEach(i -> maybeAddImport(i, false));

                if (removeImports != null) {
                    Arrays.stream(removeImports).forEach(removeImport -> maybeRemoveImport(removeImport));
                }

                // The super call runs after the rewrite, so invocations nested inside the new
                // arguments are visited too.
                return super.visitMethodInvocation(m, ctx);
            }
        });
    }
}
