/*
 * One properties child: either a comment's text or an element's name.
 */
package com.atlassian.platform.pomcheck.validation;

public record PropertyLine(boolean comment, String value) {
}
