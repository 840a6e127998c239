/*
 * Rewrites outgoing SQL text before execution. rewrite passes through disabled or
 * semicolon-containing text, then looks the whitespace-normalized query up in a rule map. For
 * select statements it can tag the first table in a comment and, on MSSQL, append
 * option(recompile), then looks the result up again. The map comes from a pattern-to-replacement
 * map at construction or from non-deleted database rules via reload. It is a ConcurrentHashMap, so
 * reload can update it while rewrite reads it.
 */
package resto.db.hibernate;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.utils.log4j.RestoLogger;

/**
 * Расширения SQL запросов путем прямой замены строки.
 * <p>Помогает исправлять проблемы для конкретных запросов.
 * <p>Пример:
 * <li>задание подсказки {@code OPTION(RECOMPILE)}</li>
 * <li>подмена запроса вручную разработанным</li>
 */
public class QueryRewriter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // table name after the first " from ", used to prefix a select with a comment
    private final static Pattern FROM_CLAUSE_PATTERN = Pattern.compile(" from ([A-Za-z0-9_]+)");
    /**
     * Matches runs of spaces, CR and LF but not tabs, so "a  \r\n b" becomes "a b".
     */
    private final static Pattern WHITESPACE_PATTERN = Pattern.compile("[ \r\n]+");

    @NotNull
    private final RestoCoreProperties restoProperties;
    /**
     * Keyed by normalized pattern. The value's replacement is returned verbatim when a query's
     * normalized text equals the key.
     */
    @NotNull
    private volatile Map<String, QueryRewriteRule> fullQueryReplacements;

    public QueryRewriter(@NotNull RestoCoreProperties restoProperties) {
        this.fullQueryReplacements = new ConcurrentHashMap<>();
        this.restoProperties = restoProperties;
    }

    public QueryRewriter(@NotNull RestoCoreProperties restoProperties,
                         @NotNull Map<String, String> fullQueryReplacements) {
        this.fullQueryReplacements = new ConcurrentHashMap<>();
        this.restoProperties = restoProperties;
        // Only logs a warning, because tryAddOptionRecompile does nothing for WHERE_FIELDS.
        if (restoProperties.getDbSqlQueryRewriteOptionRecompileMode().contains(OptionRecompileMode.WHERE_FIELDS)) {
            LOG.warn.format("Option not implemented: db-sql-query-rewrite-option-recompile-enabled = %s", OptionRecompileMode.WHERE_FIELDS);
        }

        // Two input patterns that differ only in whitespace collapse to one key, and the last one
        // iterated wins. These rules are not saved, so a later reload drops any of them not found
        // in the database.
        fullQueryReplacements.forEach((k, v) ->
                this.fullQueryReplacements.put(normalizeQueryForMatching(k),
                        new QueryRewriteRule(normalizeQueryForMatching(k), v)));
    }

    /**
     * Загружает (перезагружает) из БД набор неудаленных правил замены {@link QueryRewriter#fullQueryReplacements}.
     * <p>Правила, которых больше нет среди загруженных, убираются из набора.
     *
     * @return количество загруженных записей для правил замены SQL запросов
     */
    public int reload() {
        final List<QueryRewriteRule> queryRewriteRules = HibernateSession.exec(() ->
                HibernateSession.get().createCriteria(QueryRewriteRule.class)
                        .add(QueryRewriteRule.DELETED.isEqualTo(false))
                        .list());
        // Starts with every current key and strikes out each key that is reloaded. The leftovers
        // are rules now absent or deleted, and they are removed at the end. Because the map is
        // updated in place rather than swapped, readers never see it empty mid-reload, though they
        // may briefly see old and new rules mixed.
        final Set<String> keysToDelete = new HashSet<>(fullQueryReplacements.keySet());
        queryRewriteRules.stream().forEach(r -> {
            final String key = normalizeQueryForMatching(r.getPattern());
            keysToDelete.remove(key);
            fullQueryReplacements.put(key, r);
        });
        fullQueryReplacements.keySet().removeAll(keysToDelete);

        final int size = fullQueryReplacements.size();
        if (size == 0) {
            LOG.info.format("Loading query rewrite rules: no rules configured");
        } else {
            LOG.warn.format("Loading query rewrite rules: %d rules configured:", size);
            fullQueryReplacements.values().forEach(r ->
                    LOG.warn.format("Query replacement: %s", r));
        }

        return fullQueryReplacements.size();
    }

    @NotNull
    public String rewrite(@NotNull String sql) {
        // Any text with a semicolon anywhere, even inside a literal, is returned untouched, and so
        // is everything when rewriting is disabled.
        if (!restoProperties.isDbSqlQueryRewriteEnabled() || sql.contains(";")) {
            return sql;
        }

        if (restoProperties.isDbSqlQueryRewriteRuleTableEnabled()) {
            // The first lookup uses the query as received, so a rule written for the original text
            // wins before any tag or hint is added.
            final QueryRewriteRule rule = fullQueryReplacements.get(normalizeQueryForMatching(sql));
            if (rule != null) {
                LOG.warn.format("Query replacement occurred: %s", rule);
                return rule.getReplacement();
            }
        }

        // Only a lowercase "select " at the very start qualifies. "SELECT" or leading whitespace
        // skips both the tag and the hint.
        if (sql.startsWith("select ")) {
            if (restoProperties.isDbSqlQueryRewriteAddFromComment() && !sql.startsWith("select /* from ")) {
                final Matcher from = FROM_CLAUSE_PATTERN.matcher(sql);
                // Only the first " from " followed by a name is used, which may belong to a
                // subquery. With no match the text is left alone.
                if (from.find()) {
                    final String fromTable = from.group(1);
                    sql = String.format("select /* from %s */ %s", fromTable, sql.substring("select ".length(), sql.length()));
                }
            }

            switch (restoProperties.getDbVendor()) {
                case MSSQL:
                    sql = tryAddOptionRecompile(sql);
                    break;
                case POSTGRES:
                    // nop
                    break;
                default:
                    // A vendor other than MSSQL or POSTGRES makes every select throw here.
                    throw RestoException.format("Not supported: %s", restoProperties.getDbVendor());
            }
        }

        // The second lookup sees the tagged and hinted text, so a rule can target that form as
        // well.
        if (restoProperties.isDbSqlQueryRewriteRuleTableEnabled()) {
            final QueryRewriteRule rule = fullQueryReplacements.get(normalizeQueryForMatching(sql));
            if (rule == null) {
                return sql;
            }
            LOG.warn.format("Query replacement occurred: %s", rule);
            return rule.getReplacement();
        }
        return sql;
    }

    /**
     * Обрезает пробелы по краям и заменяет подряд идущие пробелы и переводы строк на один пробел.
     *
     * @return SQL запрос, пригодный для поиска совпадения с другим запросом
     */
    @NotNull
    private static String normalizeQueryForMatching(@NotNull String rawQuery) {
        return WHITESPACE_PATTERN.matcher(rawQuery.trim()).replaceAll(" ");
    }

    private String tryAddOptionRecompile(@NotNull String sql) {
        final Set<OptionRecompileMode> recompileModes = restoProperties.getDbSqlQueryRewriteOptionRecompileMode();
        // FALSE disables the hint even when other modes are also present.
        if (recompileModes.contains(OptionRecompileMode.FALSE)) {
            return sql;
        }

        final String sqlLower = sql.toLowerCase(Locale.ROOT);

        boolean addRecompile = false;
        // && binds tighter than ||, so this reads as (EXPLICIT and the criterion text present) or
        // (GUESSED and " sum(", " count(" or " group by " present). The criterion check is
        // case-sensitive on the original text, while the guessed checks use the lowercased copy,
        // so " COUNT(" also matches.
        if (recompileModes.contains(OptionRecompileMode.EXPLICIT) && sql.contains(RestrictionUtils.OPTION_RECOMPILE_CRITERION.toString()) ||
                recompileModes.contains(OptionRecompileMode.GUESSED) && (
                        sqlLower.contains(" sum(") || sqlLower.contains(" count(") || sqlLower.contains(" group by "))) {
            addRecompile = true;
        }
        if (recompileModes.contains(OptionRecompileMode.WHERE_FIELDS)) {
            // not implemented
        }

        // The existing-hint check is case-sensitive and needs the leading space, matching only a
        // lowercase " option(".
        if (addRecompile && !sql.contains(" option(")) {
            sql = sql + " option(recompile)";
        }
        return sql;
    }
}
