/*
 * Turns a list of regex-and-text pairs, built once from a flat array, into either a legend that
 * lists the pattern and one line per matching pair, or a rewritten pattern with every pair
 * applied.
 */
package resto.utils.log4j;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.utils.Pair;

/**
 * Понимает паттерны Log4J, плюс позволяет задавать замены.
 */
public class RestoPatternLayoutLegendBuilder {
    private final List<Pair<Pattern, String>> legendPatterns;

    public RestoPatternLayoutLegendBuilder(@NotNull String[] legendPatternStrings) {
        legendPatterns = new ArrayList<>(legendPatternStrings.length / 2);
        // The array alternates regex and text; an odd length throws ArrayIndexOutOfBoundsException
        // on i + 1.
        for (int i = 0; i < legendPatternStrings.length; i += 2) {
            legendPatterns.add(Pair.create(Pattern.compile(legendPatternStrings[i]), legendPatternStrings[i + 1]));
        }
    }

    @Nullable
    public String buildLegend(@Nullable String pattern) {
        // Null or empty input returns null, not an empty legend.
        if (StringUtils.isEmpty(pattern)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s%n", pattern));
        for (Pair<Pattern, String> legendPattern : legendPatterns) {
            final Matcher matcher = legendPattern.getFirstStrict().matcher(pattern);
            if (matcher.find()) {
                sb.append(String.format("%s - %s%n", matcher.group(), legendPattern.getSecondStrict()));
            }
        }
        return sb.toString();
    }

    @NotNull
    public String replace(@NotNull String pattern) {
        for (Pair<Pattern, String> legendPattern : legendPatterns) {
            final Matcher matcher = legendPattern.getFirstStrict().matcher(pattern);
            // Pairs apply in order, each on the previous output; $ and \ in the text act as group
            // references here but are printed literally in buildLegend.
            pattern = matcher.replaceAll(legendPattern.getSecondStrict());
        }
        return pattern;
    }
}
