/*
 * Finds the property lines between the first BEGIN.DEPENDENCY.VERSIONS comment and the first
 * END.DEPENDENCY.VERSIONS comment, or explains why it cannot. The checks run in a fixed order, and
 * the first one that fails returns its message, so at most one problem is reported. Result carries
 * either the lines between the markers or a problem text, never both.
 */
package com.atlassian.platform.pomcheck.validation;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

public final class VersionBlockExtractor {

    private VersionBlockExtractor() {}

    public static Result versionBlock(List<PropertyLine> lines) {

        int begin = indexOf(lines, ValidationCommon::isVersionBlockStart);
        int end = indexOf(lines, ValidationCommon::isVersionBlockEnd);

        if (begin < 0 && end < 0) {
            // Having no markers at all means there is nothing to check, and that is not an error.
            return Result.nothingToValidate();
        }
        if (begin < 0) {
            return Result.problem(
                    "each comment starting with 'END.DEPENDENCY.VERSIONS' has to have a matching " +
                            "'BEGIN.DEPENDENCY.VERSIONS' within pom properties");
        }
        if (end < 0) {
            return Result.problem(
                    "each comment starting with 'BEGIN.DEPENDENCY.VERSIONS' has to have a matching " +
                            "'END.DEPENDENCY.VERSIONS' within pom properties, otherwise the properties after the block " +
                            "are validated as if they were inside it");
        }
        if (end < begin) {
            return Result.problem(
                    "'END.DEPENDENCY.VERSIONS' appears before " +
                            "'BEGIN.DEPENDENCY.VERSIONS' within pom properties");
        }
        // Only a BEGIN found after the first END counts as a second block.
        if (indexOf(lines.subList(end + 1, lines.size()), ValidationCommon::isVersionBlockStart) >= 0) {
            return Result.problem(
                    "expected one 'BEGIN.DEPENDENCY.VERSIONS' ... 'END.DEPENDENCY.VERSIONS' block in pom properties, " +
                            "but found more than one");
        }
        // The markers themselves are left out: for [BEGIN, a, comment, b, END], begin is 0 and end
        // is 4, which gives [a, comment, b]. The result is a view of the input list.
        return Result.block(lines.subList(begin + 1, end));
    }

    private static int indexOf(List<PropertyLine> lines, Predicate<PropertyLine> match) {
        // Returns the index of the first match, or -1 when nothing matches.
        return IntStream.range(0, lines.size())
                .filter(i -> match.test(lines.get(i)))
                .findFirst()
                .orElse(-1);
    }

    public static final class Result {

        private final List<PropertyLine> block;
        private final String problem;

        private Result(List<PropertyLine> block, String problem) {
            this.block = block;
            this.problem = problem;
        }

        static Result block(List<PropertyLine> block) {
            return new Result(block, null);
        }

        static Result problem(String problem) {
            return new Result(List.of(), problem);
        }

        static Result nothingToValidate() {
            return new Result(List.of(), null);
        }

        public List<PropertyLine> lines() {
            return block;
        }

        public List<String> problems() {
            return problem == null ? List.of() : List.of(problem);
        }
    }
}
