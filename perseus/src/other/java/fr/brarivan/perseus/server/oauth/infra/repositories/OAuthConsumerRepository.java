/*
 * JDBC repository for the oauth_consumers table, keyed by consumer key, built on
 * AbstractSinglePKRepository like the other OAuth repositories. Each row holds a name, provisional
 * and trusted flags, and the secret in encoded form. It adds no queries of its own beyond the
 * parameter setters and the row mapper the base class needs.
 */
package fr.brarivan.perseus.server.oauth.infra.repositories;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractSinglePKRepository;
import fr.brarivan.perseus.server.oauth.entities.IOAuthConsumer;
import fr.brarivan.perseus.server.oauth.infra.entities.OAuthConsumer;
import fr.brarivan.perseus.server.oauth.repositories.IOAuthConsumerRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class OAuthConsumerRepository extends AbstractSinglePKRepository<IOAuthConsumer, String> implements IOAuthConsumerRepository {

	/**
	 * Order matters: ROW_MAPPER reads by position and insertSetter binds in this order.
	 */
	private static final String[] COLUMNS = { "key", "name", "provisional", "trusted", "secret" };

	private static final RowMapper<IOAuthConsumer> ROW_MAPPER = new RowMapper<IOAuthConsumer>() {

		@Override
		public OAuthConsumer mapRow(ResultSet rs, int rowNum) throws SQLException {
			OAuthConsumer res = new OAuthConsumer(false); // constructor discriminator as no arg
			res.setKey(rs.getString(1));
			res.setName(rs.getString(2));
			// ResultSet.getBoolean returns false for SQL NULL, so a missing flag reads as false.
			res.setProvisional(rs.getBoolean(3));
			res.setTrusted(rs.getBoolean(4));
			// The secret column holds the encoded form. This repository moves it only through
			// setEncodedSecret and getEncodedSecret.
			res.setEncodedSecret(rs.getString(5));
			return res;
		}

	};

	public OAuthConsumerRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "oauth_consumers", COLUMNS, COLUMNS[0]);
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(String id) {
		return new ArgumentPreparedStatementSetter(new Object[] { id });
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IOAuthConsumer entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getKey() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IOAuthConsumer entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getKey(), entity.getName(),
				entity.isProvisional(), entity.isTrusted(), entity.getEncodedSecret() });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IOAuthConsumer entity) {
		// Binds name, provisional, trusted and encoded secret, then the key last, as the fifth
		// parameter.
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getName(), entity.isProvisional(),
				entity.isTrusted(), entity.getEncodedSecret(), entity.getKey() });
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
	protected RowMapper<IOAuthConsumer> rowMapper() {
		return ROW_MAPPER;
	}

}
