/*
 * Liquibase custom change that fills account.normalized_username from account.username.
 * generateStatements reads every account row over the JDBC connection, normalizes each name to
 * ASCII letters, digits and hyphens, and returns one UPDATE per row for Liquibase to run
 * afterwards. A map shared across the loop counts repeats of each normalized form, so suffixes
 * depend on the order rows come back from the unordered SELECT.
 */
package fr.brarivan.ocp.infrastructure.persistence.liquibase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.UpdateStatement;

public class NormalizeOwnerNameCustomTask implements CustomSqlChange {

    private static final String SEPARATOR = "-";

    /**
     * NFKD has no decomposition for these characters, so they are spelled out before marks are
     * stripped; otherwise the final filter would turn each into a hyphen.
     */
    private static final Map<String, String> LIGATURES_NOT_HANDLE_BY_NFKD_NORM = Collections.unmodifiableMap(new LinkedHashMap<>() {
        {
            this.put("æ", "ae");
            this.put("Æ", "Ae");
            this.put("œ", "oe");
            this.put("Œ", "Oe");
        }
    });

    @Override
    public SqlStatement[] generateStatements(Database database) throws CustomChangeException {
        final List<SqlStatement> statements = new ArrayList<>();
        final JdbcConnection connection = (JdbcConnection) database.getConnection();
        final Map<String, Integer> normalizedUsernames = new HashMap<>();
        try (final Statement statement = connection.createStatement();
                final ResultSet resultSet = statement.executeQuery("SELECT id, username FROM account")) {
            while (resultSet.next()) {
                final String id = resultSet.getString("id");
                final String username = resultSet.getString("username");
                // Must be called row by row with the same map, so duplicate detection sees every
                // earlier name.
                final String normalizedUsername = this.handleUsernameNormalization(normalizedUsernames, username);
                final var updateStatement = new UpdateStatement(database.getDefaultCatalogName(), database.getDefaultSchemaName(), "account")
                        .addNewColumnValue("normalized_username", normalizedUsername)
                        .setWhereClause(String.format("id='%s'", id));
                statements.add(updateStatement);
            }
        } catch (SQLException | DatabaseException e) {
            // Wraps both JDBC and Liquibase failures, so no statements are returned and the change
            // fails as a whole.
            throw new CustomChangeException(e);
        }
        return statements.toArray(new SqlStatement[0]);
    }

    /**
     * The map holds the next suffix number per normalized name. Example: "Zoé", "Zoe" and "Zoë"
     * give "Zoe", "Zoe_0" and "Zoe_1".
     */
    private String handleUsernameNormalization(Map<String, Integer> alreadyMigratedUsername, String username) {
        final String normalizedUsername = this.normalize(username);
        var suffix = "";
        if (alreadyMigratedUsername.containsKey(normalizedUsername)) {
            final var currentIndexOfUse = alreadyMigratedUsername.get(normalizedUsername);
            suffix = "_" + currentIndexOfUse;
            alreadyMigratedUsername.replace(normalizedUsername, alreadyMigratedUsername.get(normalizedUsername), currentIndexOfUse + 1);
        }
        // Seeds the counter at 0 on first sight, so the first duplicate gets "_0"; for names
        // already present this does nothing.
        alreadyMigratedUsername.computeIfAbsent(normalizedUsername, k -> Integer.valueOf(0));
        return normalizedUsername + suffix;
    }

    /**
     * Example: "Émile Œuvre!" splits É into E plus an accent, Œ becomes "Oe", marks are removed,
     * and the space and "!" become hyphens: "Emile-Oeuvre-". Case is kept and edge hyphens are not
     * trimmed.
     */
    private String normalize(String toNormalize) {
        var normalized = Normalizer.normalize(toNormalize, Normalizer.Form.NFKD);
        for (var entry : LIGATURES_NOT_HANDLE_BY_NFKD_NORM.entrySet()) {
            normalized = normalized.replace(entry.getKey(), entry.getValue());
        }
        // Inside the class the hyphen is literal, so existing hyphens survive and the last pass
        // collapses runs such as "a--b" to "a-b".
        return normalized.replaceAll("\\p{M}", "").replaceAll("[^a-z0-9A-Z" + SEPARATOR + "]", SEPARATOR).replaceAll("-+", "-");
    }

    @Override
    public String getConfirmationMessage() {
        return "Account username have successfully normalized in their own column";
    }

    @Override
    public void setUp() throws SetupException {
        // Nothing to do
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // Nothing to do
    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
