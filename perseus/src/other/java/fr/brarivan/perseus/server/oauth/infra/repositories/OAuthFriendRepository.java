/*
 * JDBC repository for the oauth_friends table, keyed by friend key, built on
 * AbstractSinglePKRepository. Each row stores a secret, name, rootservices URI and type as plain
 * strings. Besides the row mapper and parameter setters the base class uses, it adds a lookup by
 * rootservices URI that returns at most one friend.
 */
package fr.brarivan.perseus.server.oauth.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;
import fr.brarivan.perseus.server.oauth.infra.entities.OAuthFriend;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthFriendRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class OAuthFriendRepository extends AbstractSinglePKRepository<IOAuthFriend, String> implements IOAuthFriendRepository {

	/**
	 * Order matters: ROW_MAPPER reads columns by position 1 to 5, and insertSetter binds values in
	 * this same order.
	 */
	private static final String[] COLUMNS = { "key", "secret", "name", "rootservicesuri", "type" };

	private static final RowMapper<IOAuthFriend> ROW_MAPPER = new RowMapper<IOAuthFriend>() {

		@Override
		public OAuthFriend mapRow(ResultSet rs, int rowNum) throws SQLException {
			// All five columns are copied as strings with no parsing, so NULL values simply become
			// null fields.
			OAuthFriend res = new OAuthFriend(false); // constructor discriminator as no arg
			res.setKey(rs.getString(1));
			res.setSecret(rs.getString(2));
			res.setName(rs.getString(3));
			res.setRootServicesURI(rs.getString(4));
			res.setType(rs.getString(5));
			return res;
		}

	};

	public OAuthFriendRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "oauth_friends", COLUMNS, COLUMNS[0]);
	}
	
	@Override
	public Optional<IOAuthFriend> findByRootServicesUrl(String url) {
		// The URI must match the stored text exactly. No normalization is applied, so a trailing
		// slash or a different case gives no match.
		String sql = "SELECT key, secret, name, rootservicesuri, type FROM oauth_friends f\n"
				+ "WHERE f.rootservicesuri = ?\n";
		try (Stream<IOAuthFriend> s = jdbcTemplate.queryForStream(sql, ROW_MAPPER,
				new Object[] { url })) {
			// If several friends share the URI, only the first row returned is kept. Closing the
			// stream releases the JDBC resources.
			return s.findFirst();
		}
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(String id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IOAuthFriend entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getKey() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IOAuthFriend entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getKey(), entity.getSecret(),
				entity.getName(), entity.getRootServicesURI(), entity.getType() });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IOAuthFriend entity) {
		// Binds secret, name, rootservices URI and type, then the key last, as the fifth
		// parameter.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getSecret(), entity.getName(),
				entity.getRootServicesURI(), entity.getType(), entity.getKey() });
	}

	@Override
	protected PreparedStatementSetter idListClauseSetter(List<String> idList) {
		return new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// The whole key list is bound as one SQL VARCHAR array in parameter 1, which needs
				// driver support for createArrayOf.
				ps.setArray(1, ps.getConnection().createArrayOf("VARCHAR", idList.toArray()));
			}

		};
	}

	@Override
	protected RowMapper<IOAuthFriend> rowMapper() {
		return ROW_MAPPER;
	}

}
