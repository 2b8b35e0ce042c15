/*
 * Writes the current project's direct dependencies to a file named
 * sorted-dependencies-<artifactId>.xml, sorted by scope, then groupId, then artifactId. execute
 * sorts a copy of the list, opens a writer through createWriter and streams a dependencies element
 * to it, then closes the writer. Each entry carries groupId, artifactId, a scope other than
 * compile, and its exclusions; versions are not written. Errors from I/O or the XML writer are
 * printed as stack traces, and the goal still completes.
 */
package com.atlassian.platform.morinehtar;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Writes the project's dependencies, sorted by scope, groupId and artifactId,
 * as a clean pom-style XML example.
 */
@Mojo(name = "generate-clean-examples", defaultPhase = LifecyclePhase.VERIFY)
public class SortedStuffGeneratorMojo extends AbstractMojo {
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    private ResourceBundle msgBundle = ResourceBundle.getBundle("messages");

    public void execute() throws MojoExecutionException, MojoFailureException {
        // A project without dependencies produces no file at all.
        if (!project.getDependencies().isEmpty()) {
            List<Dependency> sortedDependencies = getSortedList(project.getDependencies());
            try {
                String name = "sorted-dependencies-" + project.getArtifactId() + ".xml";
                Writer writer = createWriter(name);
                generateDependenciesXml(sortedDependencies, writer);
                // This close is what releases the file, because closing an XMLStreamWriter does
                // not close the writer beneath it; it is skipped if an IOException is thrown
                // first.
                writer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The relative name is resolved against the process's working directory, and an existing file
     * of that name is overwritten.
     */
    Writer createWriter(String name) throws IOException {
        return new PrintWriter(new FileOutputStream(name));
    }

    void generateDependenciesXml(List<Dependency> dependencies, Writer writer) {
        try {
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter streamWriter = outputFactory.createXMLStreamWriter(writer);
            streamWriter.writeStartElement("dependencies");

            for (Dependency dep : dependencies) {
                streamWriter.writeStartElement("dependency");
                writeXmlTag(streamWriter, "groupId", dep.getGroupId());
                writeXmlTag(streamWriter, "artifactId", dep.getArtifactId());
                // A missing, empty or compile scope is left out, since compile is what Maven
                // assumes when no scope is given.
                if (StringUtils.isNotEmpty(dep.getScope()) && !"compile".equals(dep.getScope())) {
                    writeXmlTag(streamWriter, "scope", dep.getScope());
                }

                if (dep.getExclusions().size() > 0) {
                    streamWriter.writeStartElement("exclusions");

                    for (Exclusion ex : dep.getExclusions()) {
                        streamWriter.writeStartElement("exclusion");
                        writeXmlTag(streamWriter, "groupId", ex.getGroupId());
                        writeXmlTag(streamWriter, "artifactId", ex.getArtifactId());
                        streamWriter.writeEndElement();
                    }

                    streamWriter.writeEndElement();
                }

                streamWriter.writeEndElement();
            }

            streamWriter.writeEndElement();
            // writeEndDocument closes any elements still open before the writer is flushed.
            streamWriter.writeEndDocument();
            streamWriter.flush();
            streamWriter.close();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    private void writeXmlTag(XMLStreamWriter writer, String tagName, String tagcontent) throws XMLStreamException {
        writer.writeStartElement(tagName);
        // writeCharacters escapes markup characters such as & and < in the content.
        writer.writeCharacters(tagcontent);
        writer.writeEndElement();
    }

    private List<Dependency> getSortedList(List<Dependency> dependencies) {
        List<Dependency> sortedDeps = new ArrayList<Dependency>();
        sortedDeps.addAll(dependencies);

        // Null entries go last. Scopes are compared as strings, with a missing scope treated as
        // compile, so the order runs alphabetically: compile, provided, runtime, system, test. A
        // test-scoped entry therefore follows a compile-scoped one whatever their groupIds. Within
        // one scope, entries sort by groupId, and entries with equal groupIds sort by artifactId.
        Collections.sort(sortedDeps, (dep1, dep2) -> {
            if (dep1 == null && dep2 == null) return 0;
            if (dep1 == null) return 1;
            if (dep2 == null) return -1;

            if (dep1.equals(dep2)) return 0;

            String scope1 = dep1.getScope() == null ? "compile" : dep1.getScope();
            String scope2 = dep2.getScope() == null ? "compile" : dep2.getScope();

            if (!scope1.equals(scope2)) {
                return scope1.compareTo(scope2);
            } else {
                if (dep1.getGroupId().equals(dep2.getGroupId())) {
                    return dep1.getArtifactId().compareTo(dep2.getArtifactId());
                }

                return dep1.getGroupId().compareTo(dep2.getGroupId());
            }
        });

        return sortedDeps;
    }

}
