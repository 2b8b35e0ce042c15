/*
 * Tests ReplaceConstructorArgument, set up to act on arguments of the sal.EnabledDarkFeatures
 * constructor, with ImmutableMap mapped to java.util.Map and ImmutableSet to java.util.Set. Guava
 * factory calls written inline are expected to become the java.util ones, with the imports
 * swapped. For a local variable passed in, its initializer is rewritten and only its declaration
 * retyped. A field in FeaturesTest has its types renamed, and the constructor of another class is
 * left alone.
 */
package com.atlassian.platform.recipes;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

class ReplaceConstructorArgumentTest implements RewriteTest {

    /**
     * defaults applies to every test, so each rewriteRun uses this recipe and parser unless a test
     * adds options of its own.
     */
    @Override
    public void defaults(RecipeSpec spec) {
        // Both stub classes have constructors taking a Map, so the Other case differs from the
        // matched one only in the class being constructed.
        spec.recipe(new ReplaceConstructorArgument("sal.EnabledDarkFeatures",
                        "com.google.common.collect.ImmutableMap", "java.util.Map",
                        "com.google.common.collect.ImmutableSet", "java.util.Set"))
                .parser(JavaParser.fromJavaVersion().classpath("guava").dependsOn("""
                        package sal;
                        import java.util.Map;
                        import java.util.Set;
                        public class EnabledDarkFeatures {
                            public EnabledDarkFeatures(Map<String, ? extends Set<String>> features) {}
                        }
                        """, """
                        package sal;
                        import java.util.Map;
                        public class Other {
                            public Other(Map<String, ?> features) {}
                        }
                        """));
    }

    @Test
    void rewritesTheConstructorArgumentIntoTheTargetTypes() {
        // ImmutableMap.of and the nested ImmutableSet.of become Map.of and Set.of, both Guava
        // imports go, and the java.util imports are added in their own group after the sal import.
        rewriteRun(java("""
                import com.google.common.collect.ImmutableMap;
                import com.google.common.collect.ImmutableSet;
                import sal.EnabledDarkFeatures;
                class A {
                    EnabledDarkFeatures features() {
                        return new EnabledDarkFeatures(ImmutableMap.of("feature", ImmutableSet.of("on")));
                    }
                }
                """, """
                import sal.EnabledDarkFeatures;

                import java.util.Map;
                import java.util.Set;

                class A {
                    EnabledDarkFeatures features() {
                        return new EnabledDarkFeatures(Map.of("feature", Set.of("on")));
                    }
                }
                """));
    }

    /**
     * Only the features variable in features() is passed to the constructor, so only its
     * declaration changes, to a raw Map. labels keeps ImmutableMap and its import, and the String
     * parameter also named features is untouched. The ImmutableSet import goes because nothing
     * uses it any more.
     */
    @Test
    void retypesOnlyTheDeclarationOfAVariablePassedAsTheArgument() {
        // The retyped declaration is built from the target's simple name, which carries no type.
        rewriteRun(spec -> spec.afterTypeValidationOptions(TypeValidation.builder().identifiers(false).build()), java("""
                import com.google.common.collect.ImmutableMap;
                import com.google.common.collect.ImmutableSet;
                import sal.EnabledDarkFeatures;
                class A {
                    EnabledDarkFeatures features() {
                        ImmutableMap<String, ImmutableSet<String>> features = ImmutableMap.of("feature", ImmutableSet.of("on"));
                        return new EnabledDarkFeatures(features);
                    }
                    ImmutableMap<String, String> labels() {
                        ImmutableMap<String, String> labels = ImmutableMap.of("a", "b");
                        return labels;
                    }
                    int count(String features) {
                        return features.length();
                    }
                }
                """, """
                import com.google.common.collect.ImmutableMap;
                import sal.EnabledDarkFeatures;

                import java.util.Map;
                import java.util.Set;

                class A {
                    EnabledDarkFeatures features() {
                        Map features = Map.of("feature", Set.of("on"));
                        return new EnabledDarkFeatures(features);
                    }
                    ImmutableMap<String, String> labels() {
                        ImmutableMap<String, String> labels = ImmutableMap.of("a", "b");
                        return labels;
                    }
                    int count(String features) {
                        return features.length();
                    }
                }
                """, source -> source.afterRecipe(cu -> {
                    // Statement 2 of class A's body is count; its method type must still list
                    // String as the parameter type, which shows the retyping did not reach the
                    // same-named parameter's type information.
                    J.MethodDeclaration count = (J.MethodDeclaration) cu.getClasses().get(0).getBody().getStatements().get(2);
                    assertTrue(TypeUtils.isString(count.getMethodType().getParameterTypes().get(0)));
                })));
    }

    @Test
    void renamesTheTypesInATestInsteadOfRewritingItsCalls() {
        // Here the Guava value is a field of FeaturesTest; unlike the local variable case, its
        // declaration keeps its type arguments and becomes Map<String, Set<String>>.
        rewriteRun(java("""
                import com.google.common.collect.ImmutableMap;
                import com.google.common.collect.ImmutableSet;
                import sal.EnabledDarkFeatures;
                class FeaturesTest {
                    ImmutableMap<String, ImmutableSet<String>> features = ImmutableMap.of("feature", ImmutableSet.of("on"));
                    EnabledDarkFeatures enabled() {
                        return new EnabledDarkFeatures(features);
                    }
                }
                """, """
                import sal.EnabledDarkFeatures;

                import java.util.Map;
                import java.util.Set;

                class FeaturesTest {
                    Map<String, Set<String>> features = Map.of("feature", Set.of("on"));
                    EnabledDarkFeatures enabled() {
                        return new EnabledDarkFeatures(features);
                    }
                }
                """));
    }

    @Test
    void leavesOtherConstructorsAlone() {
        // The same Guava argument goes to Other's constructor; with no expected text, the source
        // has to stay as it is.
        rewriteRun(java("""
                import com.google.common.collect.ImmutableMap;
                import com.google.common.collect.ImmutableSet;
                import sal.Other;
                class A {
                    Other other() {
                        return new Other(ImmutableMap.of("feature", ImmutableSet.of("on")));
                    }
                }
                """));
    }
}
