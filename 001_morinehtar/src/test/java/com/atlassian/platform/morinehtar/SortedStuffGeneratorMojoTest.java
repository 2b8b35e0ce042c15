/*
 * Runs SortedStuffGeneratorMojo on a project named sample and reads the XML it writes to
 * sorted-dependencies-sample.xml in the working directory. The tests check the order and content
 * of the entries, and that no file appears when there are no dependencies.
 */
package com.atlassian.platform.morinehtar;

import static com.atlassian.platform.morinehtar.MojoTestSupport.dependency;
import static com.atlassian.platform.morinehtar.MojoTestSupport.project;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SortedStuffGeneratorMojoTest {

    private final Path output = Path.of("sorted-dependencies-sample.xml");

    /**
     * Removes the file after each test so one test's output cannot satisfy or break the next;
     * deleteIfExists does nothing when no file was written.
     */
    @AfterEach
    void deleteOutput() throws Exception {
        Files.deleteIfExists(output);
    }

    @Test
    void writesDependenciesSortedByScopeGroupAndArtifactWithoutVersions() throws Exception {
        Dependency excluding = dependency("org.b", "excluding", "1.0", "provided");
        Exclusion exclusion = new Exclusion();
        exclusion.setGroupId("org.unwanted");
        exclusion.setArtifactId("unwanted");
        excluding.addExclusion(exclusion);
        List<Dependency> dependencies = List.of(
                dependency("org.a", "tested", "1.0", "test"),
                excluding,
                dependency("org.b", "second", "1.0", null),
                dependency("org.b", "first", "1.0", "compile"),
                dependency("org.a", "third", "1.0", null));

        MojoTestSupport.execute(new SortedStuffGeneratorMojo(), project("sample", List.of(), dependencies));

        // Traced: third (org.a) comes first, then first and second (org.b), so null and compile
        // scope sort together and write no scope element. Next comes excluding, with provided and
        // its exclusion, and tested, with test, comes last. No versions are written, and there is
        // no whitespace between elements.
        assertEquals("<dependencies>"
                + "<dependency><groupId>org.a</groupId><artifactId>third</artifactId></dependency>"
                + "<dependency><groupId>org.b</groupId><artifactId>first</artifactId></dependency>"
                + "<dependency><groupId>org.b</groupId><artifactId>second</artifactId></dependency>"
                + "<dependency><groupId>org.b</groupId><artifactId>excluding</artifactId><scope>provided</scope>"
                + "<exclusions><exclusion><groupId>org.unwanted</groupId><artifactId>unwanted</artifactId>"
                + "</exclusion></exclusions></dependency>"
                + "<dependency><groupId>org.a</groupId><artifactId>tested</artifactId><scope>test</scope></dependency>"
                + "</dependencies>", Files.readString(output));
    }

    @Test
    void writesNoFileForAProjectWithoutDependencies() throws Exception {
        // An empty dependency list is expected to leave no file at all, rather than an empty
        // dependencies element.
        MojoTestSupport.execute(new SortedStuffGeneratorMojo(), project("sample", List.of(), List.of()));

        assertFalse(Files.exists(output));
    }
}
