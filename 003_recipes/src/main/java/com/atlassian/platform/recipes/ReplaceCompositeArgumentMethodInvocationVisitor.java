/*
 * Base visitor that rewrites expressions whose type matches a first-level refactor, with a
 * second-level refactor applied to the arguments of rewritten calls. transformArg rewrites a
 * matching method invocation into a call on the target type. It rewrites a matching identifier in
 * place and schedules a ChangeVariableType pass through doAfterVisit, so the identifier's
 * declaration is retyped too. Any other expression comes back unchanged.
 */
package com.atlassian.platform.recipes;

import com.atlassian.platform.recipes.model.ArgumentTypeRefactor;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Tree;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.marker.Markers;

public class ReplaceCompositeArgumentMethodInvocationVisitor extends JavaIsoVisitor<ExecutionContext> {

    /**
     * Applied to the expression itself; its source type decides whether a rewrite happens at all.
     */
    ArgumentTypeRefactor firstLevelRefactor;
    /**
     * Applied only to the arguments of an invocation rewritten by the first level; it may be null.
     */
    ArgumentTypeRefactor secondLevelRefactor;

    public ReplaceCompositeArgumentMethodInvocationVisitor(ArgumentTypeRefactor firstLevelRefactor, ArgumentTypeRefactor secondLevelRefactor) {
        this.firstLevelRefactor = firstLevelRefactor;
        this.secondLevelRefactor = secondLevelRefactor;
    }

    protected Expression transformArg(Expression expressionToRefactor, ArgumentTypeRefactor firstLevel, ArgumentTypeRefactor secondLevel) {
        // A null refactor or a null expression, such as a variable with no initializer, returns
        // the input unchanged.
        if (firstLevel != null && expressionToRefactor != null && firstLevel.matchesType(expressionToRefactor.getType())) {
            if (expressionToRefactor instanceof J.MethodInvocation) {
                return refactorMethodInvocation((J.MethodInvocation) expressionToRefactor, firstLevel, secondLevel);
            } else if (expressionToRefactor instanceof J.Identifier) {
                J.Identifier identifier = (J.Identifier) expressionToRefactor;
                // The scheduled visitor runs after this pass over the whole tree, so the
                // declaration is retyped even when it appears before the use.
                doAfterVisit(new ChangeVariableType(identifier.getSimpleName(), firstLevel, secondLevel));
                return transformIdentifier(identifier, firstLevel);
            }
        }
        return expressionToRefactor;
    }


    @NotNull
    private J.MethodInvocation refactorMethodInvocation(J.MethodInvocation expressionToRefactor, ArgumentTypeRefactor firstLevel, ArgumentTypeRefactor secondLevel) {
        // For example, a call a.make(k) of the source type becomes To.make(k'), with To from
        // getToSimpleName() and k' produced by the second level.
        JavaType.Method toTypeMethodType = expressionToRefactor.getMethodType();
        toTypeMethodType = toTypeMethodType.withReturnType(firstLevel.getTo())
                .withDeclaringType(firstLevel.getToTypeFullyQualified());
        // The new receiver is a bare identifier with the target type and no field type, so the
        // call reads as a static call on the target type.
        Expression toSelect = new J.Identifier(Tree.randomId(), Space.EMPTY,
                Markers.EMPTY, Collections.emptyList(),
                firstLevel.getToSimpleName(), firstLevel.getTo(),
                null);
        return expressionToRefactor
                .withSelect(toSelect)
                .withArguments(ListUtils.map(expressionToRefactor.getArguments(), (arg) -> transformArg(arg, secondLevel, null)))
                .withMethodType(toTypeMethodType);
    }


    /**
     * ChangeVariableType also uses this, on declaration names. The field type takes the target
     * type, and its owner is passed through transformIfMatches.
     */
    J.Identifier transformIdentifier(J.Identifier identifier, ArgumentTypeRefactor transformationToApply) {
        JavaType.Variable toFieldType = identifier.getFieldType();

        toFieldType = toFieldType.withType(transformationToApply.getToTypeFullyQualified())
                .withOwner(transformationToApply.transformIfMatches(toFieldType.getOwner()));

        identifier = identifier.withType(toFieldType)
                .withFieldType(toFieldType);
        return identifier;
    }
}
