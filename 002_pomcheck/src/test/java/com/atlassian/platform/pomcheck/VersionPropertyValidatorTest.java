/*
 * Tests VersionPropertyValidator on POMs parsed from strings; validator wraps a fragment in a
 * project element and parses it with a default DocumentBuilder. Between BEGIN.DEPENDENCY.VERSIONS
 * and END.DEPENDENCY.VERSIONS comments in the project's properties, names must be sorted and each
 * property followed by a comment. A missing, misplaced or repeated marker yields one structure
 * message on its own. getVersionPropertyBlockCount is 1 for a single well-formed block and 0 in
 * the other cases tested.
 */
package com.atlassian.platform.pomcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class VersionPropertyValidatorTest {

    private static VersionPropertyValidator validator(String properties) throws Exception {
        String pom = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">" + properties + "</project>";
        return new VersionPropertyValidator(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(pom.getBytes(StandardCharsets.UTF_8))));
    }

    private static List<String> problems(String properties) throws Exception {
        return validator(properties).validateProperties();
    }

    @Test
    void validatePropertiesReportsMissortedThenUncommentedProperties() throws Exception {
        // a.version sorts before b.version, so its position is reported. b.version has a comment
        // after it and c.version is followed by the END marker, which leaves a.version as the one
        // uncommented property. outside, aaa and zzz lie outside the block and are not checked.
        assertEquals(List.of(
                "'a.version' property should be placed before 'b.version'",
                "to avoid merge conflicts please put a comment after property 'a.version'"),
                problems("<properties><outside>1</outside><!-- BEGIN.DEPENDENCY.VERSIONS -->"
                        + "<b.version>1</b.version><!-- b --><a.version>1</a.version><c.version>1</c.version>"
                        + "<!-- END.DEPENDENCY.VERSIONS --><aaa>1</aaa><zzz>1</zzz></properties>"));
    }

    @Test
    void getVersionPropertyBlockCountCountsAWellFormedBlock() throws Exception {
        assertEquals(1, validator("<properties><!-- BEGIN.DEPENDENCY.VERSIONS --><a.version>1</a.version>"
                + "<!-- END.DEPENDENCY.VERSIONS --></properties>").getVersionPropertyBlockCount());
    }

    @Test
    void blockStructureProblemsAreReturnedAlone() throws Exception {
        // b before a is unsorted, yet each case expects only the structure message, so ordering is
        // not reported once the block is malformed.
        String unsorted = "<b.version>1</b.version><a.version>1</a.version>";
        String begin = "<!-- BEGIN.DEPENDENCY.VERSIONS -->";
        String end = "<!-- END.DEPENDENCY.VERSIONS -->";

        assertEquals(List.of("each comment starting with 'END.DEPENDENCY.VERSIONS' has to have a matching "
                        + "'BEGIN.DEPENDENCY.VERSIONS' within pom properties"),
                problems("<properties>" + unsorted + end + "</properties>"));
        assertEquals(List.of("each comment starting with 'BEGIN.DEPENDENCY.VERSIONS' has to have a matching "
                        + "'END.DEPENDENCY.VERSIONS' within pom properties, otherwise the properties after the block "
                        + "are validated as if they were inside it"),
                problems("<properties>" + begin + unsorted + "</properties>"));
        assertEquals(List.of("'END.DEPENDENCY.VERSIONS' appears before 'BEGIN.DEPENDENCY.VERSIONS' within pom properties"),
                problems("<properties>" + end + unsorted + begin + "</properties>"));
        // With two complete blocks the count is 0, not 2.
        VersionPropertyValidator twoBlocks = validator(
                "<properties>" + begin + unsorted + end + begin + "<c>1</c>" + end + "</properties>");
        assertEquals(List.of("expected one 'BEGIN.DEPENDENCY.VERSIONS' ... 'END.DEPENDENCY.VERSIONS' block in pom "
                + "properties, but found more than one"), twoBlocks.validateProperties());
        assertEquals(0, twoBlocks.getVersionPropertyBlockCount());
    }

    @Test
    void markersMatchByPrefixAndOnlyTopLevelPropertiesAreRead() throws Exception {
        // Extra text after either marker still opens and closes the block, so the misordered
        // a.version is reported.
        assertEquals(List.of("'a.version' property should be placed before 'b.version'"),
                problems("<properties><!-- BEGIN.DEPENDENCY.VERSIONS keep sorted --><b.version>1</b.version>"
                        + "<!-- b --><a.version>1</a.version><!-- END.DEPENDENCY.VERSIONS, thanks --></properties>"));

        // A block in a profile's properties is ignored: it is unsorted and uncommented, yet yields
        // no problem and counts as no block.
        VersionPropertyValidator profileBlock = validator("<profiles><profile><properties>"
                + "<!-- BEGIN.DEPENDENCY.VERSIONS --><b>1</b><a>1</a><!-- END.DEPENDENCY.VERSIONS -->"
                + "</properties></profile></profiles>");
        assertEquals(List.of(), profileBlock.validateProperties());
        assertEquals(0, profileBlock.getVersionPropertyBlockCount());
    }

    @Test
    void pomWithoutPropertiesOrWithoutBlockHasNoProblemAndNoBlock() throws Exception {
        // The empty fragment gives a project with no properties element; the second has unsorted
        // properties but no markers.
        for (String properties : List.of("", "<properties><b>1</b><a>1</a></properties>")) {
            assertEquals(List.of(), problems(properties));
            assertEquals(0, validator(properties).getVersionPropertyBlockCount());
        }
    }
}
