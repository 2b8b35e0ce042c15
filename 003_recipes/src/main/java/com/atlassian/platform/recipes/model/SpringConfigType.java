/*
 * Enumerates four fixed configuration kinds as plain constants, with no attached data.
 */
package com.atlassian.platform.recipes.model;

public enum SpringConfigType {
    JAVA_CONFIG,
    SPRING_2,
    SPRING_1,
    OSGI_SPRING
}
