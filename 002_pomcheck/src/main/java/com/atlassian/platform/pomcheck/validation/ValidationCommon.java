/*
 * Shared helpers that pair adjacent lines and recognise the comments marking the start and end of
 * the version block.
 */
package com.atlassian.platform.pomcheck.validation;

import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class ValidationCommon {

    public static final String DEPENDENCY_BLOCK_BEGIN_PREFIX = "BEGIN.DEPENDENCY.VERSIONS";
    public static final String DEPENDENCY_BLOCK_END_PREFIX = "END.DEPENDENCY.VERSIONS";

    static Stream<LinePair> getSubsequentLinePairs(List<PropertyLine> propertyLines) {
        // Starting at 1 pairs each line with the one before it, so a list of n lines gives n-1
        // pairs and fewer than two lines give none.
        return IntStream.range(1, propertyLines.size())
                .mapToObj(ind -> new LinePair(
                        propertyLines.get(ind - 1),
                        propertyLines.get(ind)));
    }

    static boolean isVersionBlockStart(PropertyLine node) {
        return isCommentStartingWith(node, DEPENDENCY_BLOCK_BEGIN_PREFIX);
    }

    static boolean isVersionBlockEnd(PropertyLine node) {
        return isCommentStartingWith(node, DEPENDENCY_BLOCK_END_PREFIX);
    }

    private static boolean isCommentStartingWith(PropertyLine line, String prefix) {
        // Only comment lines match; an element whose name begins with a marker does not.
        return line.comment() && line.value().startsWith(prefix);
    }
}
