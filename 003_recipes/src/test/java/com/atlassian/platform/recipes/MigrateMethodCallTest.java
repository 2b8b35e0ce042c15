/*
 * Runs two OpenRewrite recipes through RewriteTest: each rewriteRun parses the sources with the
 * given parser, applies the recipe and compares the result with the expected text. A java source
 * given without expected text must come out unchanged. MigrateMethodCallSameArgument renames the
 * matched call. MigrateMethodCallChangeArgumentType rebuilds the call's arguments from a template
 * where #{any()} takes the original argument, adds imports and optionally removes others.
 */
package com.atlassian.platform.recipes;

import static org.openrewrite.java.Assertions.java;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

class MigrateMethodCallTest implements RewriteTest {

    /**
     * The Locale import is unused, so the removeImports case has something to drop; the call
     * passes a String, matching the pattern's getUserSettings(String).
     */
    private static final String BEFORE = """
            import java.util.Locale;
            import sal.UserSettingsService;
            class A {
                Object settings(UserSettingsService service) {
                    return service.getUserSettings("admin");
                }
            }
            """;

    @Override
    public void defaults(RecipeSpec spec) {
        // The host builds these recipes from their rewrite.yml options and never serializes them.
        spec.validateRecipeSerialization(false);
    }

    /**
     * Shared setup for the change-argument tests, where removeImports may be null. The stubs give
     * the parser both overloads, so the original String call and the rewritten UserKey call each
     * have a declared method.
     */
    private static void changeArgumentType(RecipeSpec spec, String[] removeImports) {
        spec.recipe(new MigrateMethodCallChangeArgumentType("sal.UserSettingsService getUserSettings(String)",
                        "new UserKey(#{any()})", new String[]{"sal.UserKey"}, removeImports))
                .parser(JavaParser.fromJavaVersion().dependsOn(
                        "package sal; public class UserKey { public UserKey(String name) {} }", """
                        package sal;
                        public class UserSettingsService {
                            public Object getUserSettings(String name) { return null; }
                            public Object getUserSettings(UserKey key) { return null; }
                        }
                        """))
                // The template has no parser of its own, so the constructor call it builds carries no type.
                .afterTypeValidationOptions(TypeValidation.builder().constructorInvocations(false).build());
    }

    @Test
    void sameArgumentRenamesTheMatchedCallAndKeepsItsArgument() {
        // The pattern names Guava's Predicate with (..) for any arguments, and the parser loads
        // Guava from the test classpath; value.trim() is carried over as it is. Class B already
        // calls test on java.util.function.Predicate, which the pattern does not name, so it stays
        // unchanged.
        rewriteRun(spec -> spec.recipe(new MigrateMethodCallSameArgument("com.google.common.base.Predicate apply(..)", "test"))
                        .parser(JavaParser.fromJavaVersion().classpath("guava")),
                java("""
                        import com.google.common.base.Predicate;
                        class A {
                            boolean check(Predicate<String> predicate, String value) {
                                return predicate.apply(value.trim());
                            }
                        }
                        """, """
                        import com.google.common.base.Predicate;
                        class A {
                            boolean check(Predicate<String> predicate, String value) {
                                return predicate.test(value.trim());
                            }
                        }
                        """),
                java("""
                        import java.util.function.Predicate;
                        class B {
                            boolean check(Predicate<String> predicate) {
                                return predicate.test("x");
                            }
                        }
                        """));
    }

    @Test
    void changeArgumentTypeRebuildsTheArgumentsFromTheTemplateAndAddsTheImport() {
        // With no removeImports, Locale stays; sal.UserKey is added in sorted order and the
        // imports are regrouped with blank lines, as the expected text shows.
        rewriteRun(spec -> changeArgumentType(spec, null), java(BEFORE, """
                import java.util.Locale;

                import sal.UserKey;
                import sal.UserSettingsService;

                class A {
                    Object settings(UserSettingsService service) {
                        return service.getUserSettings(new UserKey("admin"));
                    }
                }
                """));
    }

    @Test
    void changeArgumentTypeRemovesTheRemoveImportsWhenGiven() {
        // Naming java.util.Locale in removeImports drops that import; the rest matches the
        // previous output.
        rewriteRun(spec -> changeArgumentType(spec, new String[]{"java.util.Locale"}), java(BEFORE, """
                import sal.UserKey;
                import sal.UserSettingsService;

                class A {
                    Object settings(UserSettingsService service) {
                        return service.getUserSettings(new UserKey("admin"));
                    }
                }
                """));
    }
}
