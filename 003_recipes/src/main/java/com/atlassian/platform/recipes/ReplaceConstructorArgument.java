/*
 * Rewrites calls to one configured class's constructors so that arguments of a first-level source
 * type become the first-level target type, with the second-level pair also handed to the inherited
 * argument rewriter. getVisitor runs the visitor only on sources that both call such a constructor
 * and use the first-level source type. For each compilation unit the visitor first decides whether
 * it is a test. In tests both types are renamed throughout by queued ChangeType passes. Elsewhere,
 * each matching constructor call gets its arguments converted, its imports adjusted and its
 * constructor parameter types updated.
 */
package com.atlassian.platform.recipes;

import com.atlassian.platform.recipes.model.ArgumentTypeRefactor;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Value;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.internal.lang.NonNull;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.TypeMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

import static lombok.AccessLevel.PUBLIC;

@Value
@Getter(value = PUBLIC)
public class ReplaceConstructorArgument extends Recipe {

    @Override
    public String getDisplayName() {
        return "Replace constructor parameter types";
    }

    @Override
    public String getDescription() {
        return "Constructor Argument refactor.";
    }

    @Override
    public Set<String> getTags() {
        return Collections.singleton("atlassian-dc");
    }

    @Option(
            displayName = "Fully Qualified Class Name",
            description = "A fully qualified class name indicating class to which constructor to refactor",
            example = "com.atlassian.sal.api.features.EnabledDarkFeatures")
    @NonNull
    @JsonProperty("refactorCallsToClassName")
    String refactorCallsToClassName;

    @Option(displayName = "Type to refactor from",
            description = "First level type to refactor from",
            example = "com.google.common.collect.ImmutableMap")
    @NonNull
    @JsonProperty("firstLevelRefactorTypeFrom")
    private String firstLevelRefactorTypeFrom;

    @Option(displayName = "Type to refactor to",
            description = "First level type to refactor to",
            example = "java.util.Map")
    @NonNull
    @JsonProperty("firstLevelRefactorTypeTo")
    private String firstLevelRefactorTypeTo;

    @Option(displayName = "Type to refactor from - second level",
            description = "Second level type to refactor from - aka for a constructor we want to refactor from that expects Map<String, Set<>>, Map will be first level, Set will be second level",
            example = "com.google.common.collect.ImmutableSet")
    @NonNull
    @JsonProperty("secondLevelRefactorTypeFrom")
    private String secondLevelRefactorTypeFrom;

    @Option(displayName = "Type to refactor to - second level",
            description = "Second level type to refactor to - aka for a constructor we want to refactor to signature that expects Map<String, Set<>>, Map will be first level, Set will be second level",
            example = "java.util.Set")
    @NonNull
    @JsonProperty("secondLevelRefactorTypeTo")
    private String secondLevelRefactorTypeTo;

    /**
     * Jackson uses this constructor when the recipe is built from declarative configuration,
     * matching each parameter by its JSON property name.
     */
    @JsonCreator
    public ReplaceConstructorArgument(@JsonProperty("refactorCallsToClassName") @NonNull String refactorCallsToClassName,
                               @JsonProperty("firstLevelRefactorTypeFrom") @NonNull String firstLevelRefactorTypeFrom,
                               @JsonProperty("firstLevelRefactorTypeTo") @NonNull String firstLevelRefactorTypeTo,
                               @JsonProperty("secondLevelRefactorTypeFrom") @NonNull String secondLevelRefactorTypeFrom,
                               @JsonProperty("secondLevelRefactorTypeTo") @NonNull String secondLevelRefactorTypeTo) {
        this.refactorCallsToClassName = refactorCallsToClassName;
        this.firstLevelRefactorTypeFrom = firstLevelRefactorTypeFrom;
        this.firstLevelRefactorTypeTo = firstLevelRefactorTypeTo;
        this.secondLevelRefactorTypeFrom = secondLevelRefactorTypeFrom;
        this.secondLevelRefactorTypeTo = secondLevelRefactorTypeTo;
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The pattern matches any constructor of the configured class with any argument list; both
        // conditions must hold, so a file that calls the constructor but never uses the
        // first-level source type is left untouched.
        TreeVisitor<?, ExecutionContext> precondition = Preconditions.and(new UsesMethod<>(refactorCallsToClassName + " <constructor>(..)"),
                new UsesType<>(firstLevelRefactorTypeFrom, true));

        return Preconditions.check(precondition, new DeclaredVariablesInClassContextVisitor());
    }

    /**
     * Its constructor passes the two from→to pairs to the superclass, and visitNewClass later
     * reads them as firstLevelRefactor and secondLevelRefactor.
     */
    private class DeclaredVariablesInClassContextVisitor extends ReplaceCompositeArgumentMethodInvocationVisitor {
        /**
         * Matched against each constructor call's type to pick out calls to the configured class.
         */
        TypeMatcher classContextMatcher = new TypeMatcher(refactorCallsToClassName);
        /**
         * Set in visitCompilationUnit before the children are visited; while it is true,
         * visitNewClass returns every constructor call unchanged.
         */
        boolean isTestClass = false;

        DeclaredVariablesInClassContextVisitor() {
            super(new ArgumentTypeRefactor(firstLevelRefactorTypeFrom, firstLevelRefactorTypeTo), new ArgumentTypeRefactor(secondLevelRefactorTypeFrom, secondLevelRefactorTypeTo));
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext executionContext) {
            // The test check and the flag come before the super call, so visitNewClass already
            // sees the flag for this unit.
            if (isTestClass(cu)) {
                // In tests the old types are simply renamed everywhere instead of rewriting constructor calls
                isTestClass = true;
                // Both renames are queued to run after this visit, so they work on the tree as
                // this visitor leaves it.
                doAfterVisit(new ChangeType(firstLevelRefactorTypeFrom, firstLevelRefactorTypeTo, true).getVisitor());
                doAfterVisit(new ChangeType(secondLevelRefactorTypeFrom, secondLevelRefactorTypeTo, true).getVisitor());
            }
            cu = super.visitCompilationUnit(cu, executionContext);
            return cu;
        }

        /**
         * Checks the file name first, so FooTest.java matches while FooTests.java does not;
         * otherwise the unit is a test only if it uses the JUnit 4 or JUnit 5 Test annotation
         * type.
         */
        private boolean isTestClass(J.CompilationUnit cu) {
            TypeMatcher junit4 = new TypeMatcher("org.junit.Test");
            TypeMatcher junit5 = new TypeMatcher("org.junit.jupiter.api.Test");

            if (cu.getSourcePath().toString().endsWith("Test.java")) {
                return true;
            }
            for (JavaType type : cu.getTypesInUse().getTypesInUse()) {
                if (junit4.matches(type) || junit5.matches(type)) {
                    return true;
                }
            }

            return false;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext executionContext) {
            // Calling super first rewrites the nested expressions, including any constructor call
            // inside the arguments, before this call is examined.
            newClass = super.visitNewClass(newClass, executionContext);
            if (!isTestClass) {

                if (classContextMatcher.matches(newClass.getType())) {
                    // Each argument goes through the inherited transformArg with both pairs;
                    // ListUtils.map keeps the original list when no element changes.
                    List<Expression> moddedArguments = ListUtils.map(newClass.getArguments(), arg -> transformArg(arg, firstLevelRefactor, secondLevelRefactor));
                    // The imports are adjusted together with the rewrite, after any ChangeVariableType
                    // pass queued above, so a file whose calls were all changed no longer imports
                    // the old types.
                    maybeAddImport(firstLevelRefactor.getToTypeFullyQualified().getFullyQualifiedName(), false);
                    // The first-level target import is requested whether or not it is referenced,
                    // the second-level one only if the rewritten code references it; the
                    // source-type imports go only once nothing uses them.
                    maybeAddImport(secondLevelRefactor.getToTypeFullyQualified().getFullyQualifiedName(), true);
                    maybeRemoveImport(firstLevelRefactor.getFromTypeFullyQualified());
                    maybeRemoveImport(secondLevelRefactor.getFromTypeFullyQualified());

                    // The constructor's method type has to change along with the arguments, or its
                    // type attribution would still list the old parameter types.
                    JavaType.Method moddedConstructorType = newClass.getConstructorType();
                    // Only the first-level pair applies here: with the example options an
                    // ImmutableMap parameter becomes Map, and every other parameter keeps its
                    // type.
                    List<JavaType> moddedConstructorTypes = ListUtils.map(moddedConstructorType.getParameterTypes(), param -> firstLevelRefactor.transformIfMatches(param));
                    moddedConstructorType = moddedConstructorType.withParameterTypes(moddedConstructorTypes);

                    // Both changes go onto the returned node together, so its arguments and
                    // constructor signature agree.
                    newClass = newClass.withConstructorType(moddedConstructorType).withArguments(moddedArguments);
                }
            }
            return newClass;
        }
    }
}
