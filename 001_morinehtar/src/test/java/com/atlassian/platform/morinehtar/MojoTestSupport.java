/*
 * Tests first build models with dependency and project and link them as needed, then pass one to
 * execute, which returns the mojo's warnings as a list of strings.
 */
package com.atlassian.platform.morinehtar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;

/**
 * Builds MavenProject models the way Maven hands them to the mojos, and runs a mojo on one while
 * collecting the warnings it logs.
 */
final class MojoTestSupport {

    private MojoTestSupport() {}

    /**
     * A null version or scope stays null; tests use that for versionless declarations and unscoped
     * entries.
     */
    static Dependency dependency(String groupId, String artifactId, String version, String scope) {
        Dependency dependency = new Dependency();
        dependency.setGroupId(groupId);
        dependency.setArtifactId(artifactId);
        dependency.setVersion(version);
        dependency.setScope(scope);
        return dependency;
    }

    /**
     * The lists are copied into ArrayLists, so the model holds mutable lists apart from the
     * immutable List.of arguments. The name is 'Project ' plus artifactId, which the validator's
     * messages quote.
     */
    static MavenProject project(String artifactId, List<Dependency> managed, List<Dependency> dependencies) {
        Model model = new Model();
        model.setGroupId("org.example");
        model.setArtifactId(artifactId);
        model.setName("Project " + artifactId);
        DependencyManagement dependencyManagement = new DependencyManagement();
        dependencyManagement.setDependencies(new ArrayList<>(managed));
        model.setDependencyManagement(dependencyManagement);
        model.setDependencies(new ArrayList<>(dependencies));
        MavenProject project = new MavenProject(model);
        project.setCollectedProjects(new ArrayList<>());
        return project;
    }

    static List<String> execute(AbstractMojo mojo, MavenProject project) throws Exception {
        // getDeclaredField looks only at the mojo's own class, so the field named project has to
        // be declared there or NoSuchFieldException is thrown; setAccessible allows writing it
        // when it is private.
        Field field = mojo.getClass().getDeclaredField("project");
        field.setAccessible(true);
        field.set(mojo, project);
        List<String> warnings = new ArrayList<>();
        // Only warn(CharSequence) is overridden, so other log levels still print through
        // SystemStreamLog and are not returned.
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void warn(CharSequence content) {
                warnings.add(content.toString());
            }
        });
        mojo.execute();
        return warnings;
    }
}
