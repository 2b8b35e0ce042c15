/*
 * Tests DependenciesValidatorMojo by building MavenProject models with MojoTestSupport, linking
 * them as parent and collected modules, running the mojo through validate and comparing the
 * warning lines it logs. Each finding is expected as a block opened and closed by SEPARATOR. The
 * block holds a heading and one 'groupId:artifactId:jar' line per dependency, and the
 * several-versions block also lists each version with its projects. An empty warning list means no
 * check fired.
 */
package com.atlassian.platform.morinehtar;

import static com.atlassian.platform.morinehtar.MojoTestSupport.dependency;
import static com.atlassian.platform.morinehtar.MojoTestSupport.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;

class DependenciesValidatorMojoTest {

    private static final String SEPARATOR = "------------------------------------------------------------------------";

    /**
     * A new mojo for each call, so nothing carries over between runs; the result holds the warn
     * messages in the order they were logged.
     */
    private static List<String> validate(MavenProject project) throws Exception {
        return MojoTestSupport.execute(new DependenciesValidatorMojo(), project);
    }

    @Test
    void reportsDependenciesWithSeveralVersionsAcrossTheModulesOfARootProject() throws Exception {
        // Root manages lib at 1.0 and mod-a declares it at 2.0; mod-b declares lib with no version
        // and is alone in using org.other at 3.0.
        MavenProject root = project("root", List.of(dependency("org.lib", "lib", "1.0", null)), List.of());
        MavenProject moduleA = project("mod-a", List.of(), List.of(dependency("org.lib", "lib", "2.0", null)));
        MavenProject moduleB = project("mod-b", List.of(), List.of(dependency("org.lib", "lib", null, null),
                dependency("org.other", "other", "3.0", null)));
        root.setCollectedProjects(List.of(moduleA, moduleB));

        List<String> warnings = validate(root);

        assertEquals(SEPARATOR, warnings.get(0));
        assertEquals("Dependencies used with several versions across the modules:", warnings.get(1));
        assertEquals("- org.lib:lib:jar", warnings.get(2));
        // The two version lines are compared as a set because their order is not asserted. mod-b's
        // versionless lib adds no line, and org.other, seen with one version only, is not
        // reported.
        assertTrue(warnings.subList(3, 5).containsAll(List.of(
                "    version 1.0 in 1 project(s): [root]", "    version 2.0 in 1 project(s): [mod-a]")));
        // Only the closing separator follows, so this block is the whole report for the root.
        assertEquals(List.of(SEPARATOR), warnings.subList(5, warnings.size()));
    }

    @Test
    void treatsProjectsWithoutDependencyManagementAsManagingNothing() throws Exception {
        MavenProject root = project("root", List.of(), List.of(dependency("org.lib", "lib", "1.0", null)));
        MavenProject module = project("mod", List.of(), List.of(dependency("org.lib", "lib", "2.0", null)));
        // Null rather than an empty DependencyManagement; the expected output treats it as
        // managing nothing and reports lib as unmanaged.
        root.getModel().setDependencyManagement(null);
        module.getModel().setDependencyManagement(null);
        root.setCollectedProjects(List.of(module));

        List<String> warnings = validate(root);

        // Only the first seven lines are compared, so the version lines after the second heading
        // are not checked here.
        assertEquals(List.of(SEPARATOR, "Dependencies not managed in dependencyManagement:", "- org.lib:lib:jar", SEPARATOR,
                SEPARATOR, "Dependencies used with several versions across the modules:", "- org.lib:lib:jar"),
                warnings.subList(0, 7));
    }

    @Test
    void eachCheckReportsItsCase() throws Exception {
        MavenProject parent = project("parent", List.of(dependency("org.lib", "lib", "1.0", null)), List.of());
        // Each entry triggers one check. scoped carries a scope in management, free is not
        // managed, and lib is declared at 2.0 against a managed 1.0. The module's managed list
        // also differs from the parent's.
        MavenProject module = project("mod", List.of(dependency("org.lib", "lib", "1.0", null),
                dependency("org.scoped", "scoped", "1.0", "compile")),
                List.of(dependency("org.lib", "lib", "2.0", null), dependency("org.free", "free", "1.0", null)));
        module.setParent(parent);

        // The four blocks are expected in this fixed order; 'Project mod' is the name
        // MojoTestSupport gives the project, followed by its artifactId.
        assertEquals(List.of(
                SEPARATOR, "Managed dependencies should not declare a scope:", "- org.scoped:scoped:jar", SEPARATOR,
                SEPARATOR, "Dependencies not managed in dependencyManagement:", "- org.free:free:jar", SEPARATOR,
                SEPARATOR, "Dependencies whose version differs from the managed one:", "- org.lib:lib:jar", SEPARATOR,
                SEPARATOR, "Project Project mod (mod) manages its dependencies differently from its parent", SEPARATOR),
                validate(module));
    }

    @Test
    void eachCheckStaysSilentWithoutItsCase() throws Exception {
        MavenProject root = project("root", List.of(dependency("org.lib", "lib", "1.0", null)),
                List.of(dependency("org.lib", "lib", "1.0", null)));
        // Maven hands each module its own copies of the managed entries it inherits.
        MavenProject module = project("mod", List.of(dependency("org.lib", "lib", "1.0", null)),
                List.of(dependency("org.lib", "lib", "1.0", null)));
        module.setParent(root);
        root.setCollectedProjects(List.of(module));

        // Both sides manage the same entry and declare it at the managed version, so neither the
        // root nor the module reports anything.
        assertEquals(List.of(), validate(root));
        assertEquals(List.of(), validate(module));
    }
}
