/*
 * Retypes one variable, parameter or method, picked by its simple name, from the first-level
 * refactor's source type to its target type. The base class's transformArg schedules it after it
 * rewrites an identifier argument. For variable declarations it changes the matching variable's
 * type, name identifier and initializer, and also the shared type expression. It sends the
 * initializer through transformArg, so a method-call initializer also has its arguments rewritten
 * by the second level. For method declarations it retypes the first matching parameter in the
 * method type, and it changes the return type when the method's own name matches.
 */
package com.atlassian.platform.recipes;

import com.atlassian.platform.recipes.model.ArgumentTypeRefactor;

import java.util.ArrayList;
import java.util.List;

import org.openrewrite.ExecutionContext;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

public class ChangeVariableType extends ReplaceCompositeArgumentMethodInvocationVisitor {
    /**
     * Simple name to look for; it is compared with variable names, parameter names and method
     * names alike.
     */
    String variableNameToChange;

    public ChangeVariableType(String simpleName, ArgumentTypeRefactor firstLevel, ArgumentTypeRefactor secondLevel) {
        super(firstLevel, secondLevel);
        variableNameToChange = simpleName;
    }

    @Override
    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext executionContext) {
        multiVariable = super.visitVariableDeclarations(multiVariable, executionContext);

        List<J.VariableDeclarations.NamedVariable> variablesBefore = multiVariable.getVariables();
        // ListUtils.map returns the same list instance when no element changes, so the reference
        // comparison below tells whether any variable was retyped.
        List<J.VariableDeclarations.NamedVariable> variablesAfter = ListUtils.map(variablesBefore, this::changeTypeIfNeeded);

        // The declared type expression is transformed only when one of its variables was targeted;
        // it is shared, so a declaration like "A x, y" has its type changed even when only one of
        // its variables was targeted.
        if (variablesAfter != variablesBefore) {
            multiVariable = multiVariable.withVariables(variablesAfter)
                    .withTypeExpression(firstLevelRefactor.transformIfMatches(multiVariable.getTypeExpression()));
        }

        return multiVariable;
    }

    private J.VariableDeclarations.NamedVariable changeTypeIfNeeded(J.VariableDeclarations.NamedVariable var) {
        // Both the name and the source type must match, so a variable with the same name but
        // another type is left alone.
        if (variableNameToChange.equals(var.getName().getSimpleName()) && firstLevelRefactor.matchesType(var.getType())){
            J.Identifier identifier = transformIdentifier(var.getName(), firstLevelRefactor);
            // The new type goes on both the named variable and its variable type so that the two
            // agree.
            return var.withType(firstLevelRefactor.getTo())
                    .withName(identifier)
                    .withInitializer(transformArg(var.getInitializer(), firstLevelRefactor, secondLevelRefactor))
                    .withVariableType(var.getVariableType()
                            .withType(firstLevelRefactor.getTo()));
        }
        return var;
    }

    @Override
    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext executionContext) {
        method = super.visitMethodDeclaration(method, executionContext);
        JavaType.Method methodType = method.getMethodType();
        // The parameter types are copied into a mutable list so that one entry can be replaced
        // before a new method type is built from it.
        List<JavaType> replacedParamTypes = new ArrayList<>(methodType.getParameterTypes());

        // Only the first parameter with the target name and the source type is retyped; the loop
        // stops at it.
        for (int i = 0; i < methodType.getParameterNames().size(); i++) {
            if (variableNameToChange.equals(methodType.getParameterNames().get(i))
                    && firstLevelRefactor.matchesType(methodType.getParameterTypes().get(i))){
                // Removing and then adding at the same index replaces the entry in place, so every
                // other parameter keeps its position.
                replacedParamTypes.remove(i);
                replacedParamTypes.add(i, firstLevelRefactor.getTo());
                break;
            }
        }
        // The method type is rebuilt even when no parameter matched; in that case the list holds
        // the original types.
        methodType = methodType.withParameterTypes(replacedParamTypes);
        method = method.withMethodType(methodType);

        // A method whose name equals the target name and whose type matches gets the target type
        // as well.
        if (variableNameToChange.equals(method.getName().getSimpleName())
                && firstLevelRefactor.matchesType(method.getType())){
            method = method.withType(firstLevelRefactor.getTo());
        }
        return method;
    }
}
