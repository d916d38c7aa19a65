/*
 * Reads and writes user_project_global_conf rows, each keyed by an account UUID plus a project id
 * and pointing at a configuration UUID. The bind-value builders keep the parameter order of
 * COLUMNS and ID_COLUMNS, and ROW_MAPPER turns each selected row back into an entity. findAllById
 * is overridden to fetch many keys with few queries. Keys are grouped by account, and each group
 * is loaded by one statement that matches the account exactly and tests the project against an
 * array bound by multiIdClauseSetter.
 */
package fr.brarivan.perseus.server.infra.repositories;

import fr.brarivan.perseus.server.IUserProjectGlobalConf;
import fr.brarivan.perseus.server.UserProjectGlobalConfID;
import fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository;
import fr.brarivan.perseus.server.infra.entities.UserProjectGlobalConf;
import fr.brarivan.perseus.server.repositories.IUserProjectGlobalConfRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Repository for {@link IUserProjectGlobalConf}.
 *
 */
@Repository
public class UserProjectGlobalConfRepository
        extends AbstractListCrudRepository<IUserProjectGlobalConf, UserProjectGlobalConfID>
        implements IUserProjectGlobalConfRepository {

    /**
     * One-based JDBC indexes into the selected columns, in the same order as COLUMNS.
     */
    private static final int ACCOUNT_ID = 1;
    private static final int PROJECT_ID = 2;
    private static final int CONFIGURATION = 3;

    private static final String[] COLUMNS = {
        "account_id",
        "project_id",
        "configuration"
    };

    private static final String[] ID_COLUMNS = {
        "account_id",
        "project_id"
    };

    /**
     * The {@link RowMapper} used to produce {@link IUserProjectGlobalConf} instances from {@link ResultSet}
     * on which {@link ResultSet#next()} has already been called. Can be reused across queries and threads.
     */
    private static final RowMapper<IUserProjectGlobalConf> ROW_MAPPER = new RowMapper<IUserProjectGlobalConf>() {

        @Override
        public UserProjectGlobalConf mapRow(ResultSet rs, int rowNum) throws SQLException {
            UserProjectGlobalConf res = new UserProjectGlobalConf(false);

            // Both account_id and configuration must hold UUID text; UUID.fromString throws on
            // null or malformed text, which fails the whole query.
            res.setAccountId(UUID.fromString(rs.getString(ACCOUNT_ID)));
            res.setProjectId(rs.getString(PROJECT_ID));
            res.setConfigurationId(UUID.fromString(rs.getString(CONFIGURATION)));

            return res;

        }
    };

    public UserProjectGlobalConfRepository(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate, "user_project_global_conf", COLUMNS, ID_COLUMNS);
    }
    
    @Override
    public List<IUserProjectGlobalConf> findAllById(Iterable<UserProjectGlobalConfID> ids) {
    	// The LinkedHashMap keeps accounts in the order they first appear in ids. For example,
    	// (A,p1), (B,p2), (A,p3) gives A→[p1,p3] and B→[p2], so two queries run and A's rows come
    	// first.
    	Map<UUID, List<String>> projectsByAccount = new LinkedHashMap<>();
    	int size = 0;
    	for (UserProjectGlobalConfID id : ids) {
    		projectsByAccount.computeIfAbsent(id.getAccountId(), uid -> new ArrayList<>()).add(id.getProjectId());
    		// size counts every id, duplicates included, and only sets the starting capacity of
    		// the result list.
    		size++;
    	}
    	String sql = String.format("SELECT account_id, project_id, configuration FROM %s WHERE %s = ? AND %s = ANY(?)",
    			this.tableName, ID_COLUMNS[0], ID_COLUMNS[1]);
    	List<IUserProjectGlobalConf> result = new ArrayList<>(size);
    	// With several accounts, one query runs per account and the rows are appended. With
    	// exactly one account, that query's list is returned directly. With no ids, no query runs
    	// and the empty list is returned.
    	if (projectsByAccount.size() > 1) {
    		for (Map.Entry<UUID, List<String>> entry : projectsByAccount.entrySet()) {
    			List<IUserProjectGlobalConf> partialResult = this.jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(),
    					entry.getValue()), rowMapper());
    			result.addAll(partialResult);
    		}
    	} else if (!projectsByAccount.isEmpty()) {
    		Map.Entry<UUID, List<String>> entry = projectsByAccount.entrySet().iterator().next();
    		result = this.jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
    	}
    	return result;
    }
    
    /**
     * Returns a new {@link PreparedStatementSetter} requiring to be initialized by the
     * {@code accountId} and {@code projectIds} parameters.
     *
     * @param accountId
     *            An account UUID.
     * @param projectIds
     *            A list of project IDs.
     * @return the new {@link PreparedStatementSetter}.
     */
    protected PreparedStatementSetter multiIdClauseSetter(UUID accountId, List<String> projectIds) {
        return new PreparedStatementSetter() {

            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
            	// Parameter 1 is the account UUID for the equality test, and parameter 2 holds the
            	// project ids as a VARCHAR array for ANY(?). Duplicate project ids do not repeat a
            	// row, since ANY only tests membership.
            	ps.setObject(1, accountId);
                ps.setArray(2, ps.getConnection().createArrayOf("VARCHAR", projectIds.toArray()));
            }
        };
    }

    @Override
    protected PreparedStatementSetter idClauseSetter(UserProjectGlobalConfID id) {
        // Key values in ID_COLUMNS order: account first, then project.
        return new ArgumentPreparedStatementSetter(new Object[] { id.getAccountId(), id.getProjectId() });
    }

    @Override
    protected PreparedStatementSetter insertSetter(IUserProjectGlobalConf entity) {
        // Values follow COLUMNS order, one per inserted column.
        return new ArgumentPreparedStatementSetter(
                new Object[] {
                    entity.getAccountId(),
                    entity.getProjectId(),
                    entity.getConfigurationId()
                }
        );
    }

    @Override
    protected PreparedStatementSetter deleteSetter(IUserProjectGlobalConf entity) {
        return new ArgumentPreparedStatementSetter(new Object[] {
                entity.getAccountId(),
                entity.getProjectId()
        });
    }

    @Override
    protected PreparedStatementSetter updateSetter(IUserProjectGlobalConf entity) {
        // The configuration comes first and the two key values follow in ID_COLUMNS order, so the
        // statement these are bound to must place its placeholders the same way.
        return new ArgumentPreparedStatementSetter(new Object[] {
                entity.getConfigurationId(),
                entity.getAccountId(),
                entity.getProjectId()
        });
    }


    protected RowMapper<IUserProjectGlobalConf> rowMapper() {
        return ROW_MAPPER;
    }

}
