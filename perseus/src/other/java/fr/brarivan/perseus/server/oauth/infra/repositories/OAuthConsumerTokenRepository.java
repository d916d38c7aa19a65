/*
 * JDBC repository for the oauth_consumer_tokens table, keyed by token, built on
 * AbstractSinglePKRepository. Each row links a token and its secret to a consumer key and an
 * account id, with a creation timestamp. The class supplies only the positional row mapper and the
 * parameter setters the base class uses for lookup, insert, update, delete and id-list queries.
 */
package fr.brarivan.perseus.server.oauth.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumerToken;
import fr.brarivan.perseus.server.oauth.infra.entities.OAuthConsumerToken;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthConsumerTokenRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class OAuthConsumerTokenRepository extends AbstractSinglePKRepository<IOAuthConsumerToken, String>
		implements IOAuthConsumerTokenRepository {

	/**
	 * Order matters: ROW_MAPPER reads columns by position 1 to 5, and insertSetter binds values in
	 * this same order.
	 */
	private static final String[] COLUMNS = {  "token", "secret", "consumer_key", "account_id", "creation_date" };

	private static final RowMapper<IOAuthConsumerToken> ROW_MAPPER = new RowMapper<IOAuthConsumerToken>() {

		@Override
		public OAuthConsumerToken mapRow(ResultSet rs, int rowNum) throws SQLException {
			// The false argument only picks this constructor over the no-argument one used by
			// OAuthEntityFactory.
			OAuthConsumerToken res = new OAuthConsumerToken(false); // constructor discriminator as no arg
			res.setToken(rs.getString(1));
			res.setSecret(rs.getString(2));
			res.setConsumerKey(rs.getString(3));
			// account_id is read as text and parsed, so a NULL or malformed value throws from
			// UUID.fromString.
			res.setAccountId(UUID.fromString(rs.getString(4)));
			// A NULL creation_date would make toInstant throw NullPointerException.
			res.setCreationDate(rs.getTimestamp(5).toInstant());
			return res;
		}

	};

	public OAuthConsumerTokenRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "oauth_consumer_tokens", COLUMNS, COLUMNS[0]);
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(String id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IOAuthConsumerToken entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getToken() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IOAuthConsumerToken entity) {
		// A null creation date makes Timestamp.from throw NullPointerException before the insert
		// runs.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getToken(),
				 entity.getSecret(), entity.getConsumerKey(), entity.getAccountId(),
				Timestamp.from(entity.getCreationDate()) });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IOAuthConsumerToken entity) {
		// Binds secret, consumer key, account id and creation date, then the token last, as the
		// fifth parameter.
		return new ArgumentPreparedStatementSetter(new Object[] { 
				 entity.getSecret(), entity.getConsumerKey(), entity.getAccountId(),
				Timestamp.from(entity.getCreationDate()), entity.getToken() });
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(List<String> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole token list is bound as one SQL VARCHAR array in parameter 1, which
				// needs driver support for createArrayOf.
				ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", idList.toArray()));
			}

		};
	}

	@Override
	protected RowMapper<IOAuthConsumerToken> rowMapper() {
		return ROW_MAPPER;
	}

}
