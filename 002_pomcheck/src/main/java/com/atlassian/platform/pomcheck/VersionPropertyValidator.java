/*
 * Checks the version-property block inside a POM's properties section and reports problems as
 * readable messages. The constructor reads the property and comment lines once. Each public call
 * then rebuilds the block from them through VersionBlockExtractor. A marker problem is reported
 * alone; otherwise the block goes to the sort-order check and then to the comment-interleaving
 * check.
 */
package com.atlassian.platform.pomcheck;

import com.atlassian.platform.pomcheck.validation.MissortedVersionPropertiesValidator;
import com.atlassian.platform.pomcheck.validation.PropertiesExtractor;
import com.atlassian.platform.pomcheck.validation.PropertiesInterleavedWithCommentsValidator;
import com.atlassian.platform.pomcheck.validation.PropertyLine;
import com.atlassian.platform.pomcheck.validation.VersionBlockExtractor;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class VersionPropertyValidator {

    private final List<PropertyLine> propertyLines;

    public VersionPropertyValidator(Document testedPom) throws XPathExpressionException {

        this.propertyLines = new PropertiesExtractor(testedPom).getPropertyLines();
    }

    public List<String> validateProperties() {

        // When a problem is returned, the result's lines are empty, so the two ordering checks
        // below would have nothing to run on.
        VersionBlockExtractor.Result versionBlock = VersionBlockExtractor.versionBlock(propertyLines);
        if (!versionBlock.problems().isEmpty()) {
            return versionBlock.problems();
        }

        MissortedVersionPropertiesValidator missorted = new MissortedVersionPropertiesValidator();
        PropertiesInterleavedWithCommentsValidator interleaved =
                new PropertiesInterleavedWithCommentsValidator();

        Stream<String> missortedErrors = missorted.findMissortedVersionProperties(versionBlock.lines());
        Stream<String> interleavedErrors = interleaved.validatePropertiesInterleavedWithComments(versionBlock.lines());

        // Sort-order messages come before interleaving messages, and a POM with no markers yields
        // an empty list.
        return Stream.concat(missortedErrors, interleavedErrors).collect(Collectors.toList());
    }

    public int getVersionPropertyBlockCount() {
        VersionBlockExtractor.Result versionBlock = VersionBlockExtractor.versionBlock(propertyLines);
        // Gives 0 for a marker problem, for no markers, and for BEGIN directly followed by END,
        // because each of these leaves the lines empty.
        return versionBlock.problems().isEmpty() && !versionBlock.lines().isEmpty() ? 1 : 0;
    }
}
