/*
 * JDBC repository for the oauth_access_tokens table, keyed by token. AbstractSinglePKRepository
 * does the generic CRUD from the table name, COLUMNS, key column, row mapper and per-operation
 * parameter setters given here. This class adds a lookup and a delete by friend key and account
 * id. The values in each setter must line up with the placeholders of the statement they are used
 * for.
 */
package fr.brarivan.perseus.server.oauth.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.oauth.entities.IOAuthAccessToken;
import fr.brarivan.perseus.server.oauth.infra.entities.OAuthAccessToken;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthAccessTokenRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class OAuthAccessTokenRepository extends AbstractSinglePKRepository<IOAuthAccessToken, String>
		implements IOAuthAccessTokenRepository {

	/**
	 * Order matters: ROW_MAPPER reads columns by position 1 to 5, and insertSetter binds values in
	 * this same order.
	 */
	private static final String[] COLUMNS = { "token", "secret", "friend_key", "account_id", "creation_date" };

	private static final RowMapper<IOAuthAccessToken> ROW_MAPPER = new RowMapper<IOAuthAccessToken>() {

		@Override
		public OAuthAccessToken mapRow(ResultSet rs, int rowNum) throws SQLException {
			// The false argument only selects this constructor over the no-argument one used by
			// OAuthEntityFactory.
			OAuthAccessToken res = new OAuthAccessToken(false); // constructor discriminator as no arg
			res.setToken(rs.getString(1));
			res.setSecret(rs.getString(2));
			res.setFriendKey(rs.getString(3));
			// A NULL account_id or creation_date makes mapping fail with an exception, from
			// UUID.fromString or from the null Timestamp.
			res.setAccountId(UUID.fromString(rs.getString(4)));
			res.setCreationDate(rs.getTimestamp(5).toInstant());
			return res;
		}

	};

	public OAuthAccessTokenRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "oauth_access_tokens", COLUMNS, COLUMNS[0]);
	}

	@Override
	public Optional<IOAuthAccessToken> findByFriendAndAccountId(String oauthFriendKey, UUID accountId) {
		// The explicit column list keeps positions aligned with ROW_MAPPER.
		String sql = "SELECT token, secret, friend_key, account_id, creation_date FROM oauth_access_tokens t\n"
				+ "WHERE t.friend_key = ? AND t.account_id = ?\n";
		try (Stream<IOAuthAccessToken> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { oauthFriendKey, accountId })) {
			// If several rows match, only the first from the database is returned.
			// try-with-resources closes the stream, which releases the underlying JDBC resources.
			return s.findFirst();
		}
	}

	@Override
	public void deleteByFriendAndAccountId(String oauthFriendKey, UUID accountId) {
		String sql = "DELETE FROM oauth_access_tokens t\n" + "WHERE t.friend_key = ? AND t.account_id = ?\n";
		// Deletes every matching row. Matching none is not an error.
		jdbcTemplate.update(sql, new Object[] { oauthFriendKey, accountId });
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(String id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IOAuthAccessToken entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getToken() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IOAuthAccessToken entity) {
		// A null creation date makes Timestamp.from throw NullPointerException before any SQL
		// runs.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getToken(), entity.getSecret(),
				entity.getFriendKey(), entity.getAccountId(), Timestamp.from(entity.getCreationDate()) });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IOAuthAccessToken entity) {
		// Binds the four non-key columns in COLUMNS order, then the token last, as the fifth
		// parameter.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getSecret(), entity.getFriendKey(),
				entity.getAccountId(), Timestamp.from(entity.getCreationDate()), entity.getToken() });
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(List<String> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole id list goes into parameter 1 as one SQL VARCHAR array. The driver
				// must support createArrayOf.
				ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", idList.toArray()));
			}

		};
	}

	@Override
	protected RowMapper<IOAuthAccessToken> rowMapper() {
		return ROW_MAPPER;
	}

}
