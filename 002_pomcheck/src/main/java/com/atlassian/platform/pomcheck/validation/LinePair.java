/*
 * Holds two adjacent lines, with the earlier one as first.
 */
package com.atlassian.platform.pomcheck.validation;

public record LinePair(PropertyLine first, PropertyLine second) {
}
