/*
 * Reports properties that are out of order. It removes comment lines first and then compares each
 * property name with the next one, so comments never split a comparison.
 */
package com.atlassian.platform.pomcheck.validation;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MissortedVersionPropertiesValidator {

    public Stream<String> findMissortedVersionProperties(List<PropertyLine> propertyLines) {
        List<PropertyLine> properties = filterOutComments(propertyLines);
        return ValidationCommon.getSubsequentLinePairs(properties)
                .filter(this::pairNotInAlphabeticalOrder)
                .map(this::missortedPairMessage);
    }

    private static List<PropertyLine> filterOutComments(List<PropertyLine> propertyLines) {
        return propertyLines.stream()
                .filter(propertyLine -> !propertyLine.comment())
                .collect(Collectors.toList());
    }

    private boolean pairNotInAlphabeticalOrder(LinePair pair) {
        // Uses case-sensitive String order: 'b.version' followed by 'a.version' compares positive
        // and is reported, while equal names are not.
        return pair.first().value().compareTo(pair.second().value()) > 0;
    }

    private String missortedPairMessage(LinePair pair) {
        // Names the later line first, because it is the one that belongs earlier.
        return "'" + pair.second().value() + "' property should be placed before '" + pair.first().value() + "'";
    }
}
