/*
 * Requires a comment between every two properties. Each adjacent pair of property lines with no
 * comment between them produces one message naming the earlier property.
 */
package com.atlassian.platform.pomcheck.validation;

import java.util.List;
import java.util.stream.Stream;

public class PropertiesInterleavedWithCommentsValidator {

    public Stream<String> validatePropertiesInterleavedWithComments(List<PropertyLine> propertyLines) {
        return ValidationCommon.getSubsequentLinePairs(propertyLines)
                .filter(this::noCommentAfterProperty)
                .map(this::getErrorMessage);
    }

    private boolean noCommentAfterProperty(LinePair pair) {
        // Pairs that involve a comment, including two comments in a row, pass.
        return !pair.first().comment() && !pair.second().comment();
    }

    private String getErrorMessage(LinePair pair) {
        return "to avoid merge conflicts please put a comment after property '" + pair.first().value() + "'";
    }
}
