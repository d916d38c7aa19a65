/*
 * Stores user settings in the user_settings table through JdbcTemplate. Each row is identified by
 * an account id and a key, and the settings tree is held in a jsonb column. The class gives its
 * base class the table name, the column lists, and a statement setter for each id, insert, update
 * and delete operation. A shared row mapper turns the stored JSON back into a tree. findAllById
 * groups the requested ids by account and runs one ANY(?) query per account.
 */
package fr.brarivan.perseus.server.usersettings.infra.repositories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.infra.repositories.AbstractListCrudRepository;
import fr.brarivan.perseus.server.usersettings.api.UserSettingsID;
import fr.brarivan.perseus.server.usersettings.entities.IUserSettings;
import fr.brarivan.perseus.server.usersettings.infra.entities.UserSettings;
import fr.brarivan.perseus.server.usersettings.repositories.IUserSettingsRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;

import org.postgresql.util.PGobject;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class UserSettingsRepository extends AbstractListCrudRepository<IUserSettings, UserSettingsID> implements IUserSettingsRepository {

	/**
	 * These are 1-based result-set positions. ROW_MAPPER reads by position, so every query it maps
	 * must select account_id, key and settings in that order, as the SELECT in findAllById does.
	 */
	private static final int ACCOUNT_ID = 1;

	private static final int KEY = 2;

	private static final int SETTINGS = 3;

	private static final String[] COLUMNS = new String[] { //
		"account_id", //
		"key", //
		"settings", //
	};

	private static final String[] ID_COLUMNS = new String[] { //
		"account_id", //
		"key", //
	};

	/**
	 * One stateless instance serves all queries. If the settings column is NULL, setSettings is
	 * not called. If the JSON cannot be parsed, the error is rethrown as an SQLException so it
	 * propagates like any other row-mapping failure.
	 */
	private static final RowMapper<IUserSettings> ROW_MAPPER = new RowMapper<IUserSettings>() {

		@Override
		public UserSettings mapRow(ResultSet rs, int rowNum) throws SQLException {
			final UserSettings settings = new UserSettings(false);
			settings.setAccountId(UUID.fromString(rs.getString(ACCOUNT_ID)));
			settings.setKey(rs.getString(KEY));
			// A jsonb value comes back as a PGobject whose getValue is the JSON text. SQL NULL
			// becomes null here, which skips the parse.
			String settingsJson = Optional.ofNullable(rs.getObject(SETTINGS)).map(PGobject.class::cast).map(PGobject::getValue).orElse(null);
			if (settingsJson != null) {
				try {
					settings.setSettings(new ObjectMapper().readTree(settingsJson));
				} catch (JsonProcessingException e) {
					throw new SQLException(e);
				}
			}
			return settings;
		}
	};

	/**
	 * Used only to serialize settings to JSON in insertSetter and updateSetter.
	 */
	private ObjectMapper om = new ObjectMapper();

	public UserSettingsRepository(JdbcTemplate jdbcTemplate) {
		super(jdbcTemplate, "user_settings", COLUMNS, ID_COLUMNS);
	}

	@Override
	public List<IUserSettings> findAllById(Iterable<UserSettingsID> ids) {
		// The map keeps accounts in first-seen order, so results come back grouped per account in
		// that order. For example, ids (A,k1), (B,k2), (A,k3) give A:[k1,k3] and B:[k2], which
		// means two queries.
		final Map<UUID, List<String>> hashesByAccount = new LinkedHashMap<>();
		int size = 0;
		for (UserSettingsID id : ids) {
			hashesByAccount.computeIfAbsent(id.getAccountId(), uid -> new ArrayList<>()).add(id.getKey());
			// Counts every id, duplicates included, and is used only to presize the result list.
			++size;
		}

		final String sql = String.format("SELECT account_id, key, settings FROM %s WHERE %s = ? AND %s = ANY(?)", tableName, ID_COLUMNS[0], ID_COLUMNS[1]);

		List<IUserSettings> result = new ArrayList<>(size);
		// With no ids, no query runs and an empty list is returned. With exactly one account, the
		// query's own list is returned instead of being copied.
		if (hashesByAccount.size() > 1) {
			for (Entry<UUID, List<String>> entry : hashesByAccount.entrySet()) {
				List<IUserSettings> partialResult = jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
				result.addAll(partialResult);
			}
		} else if (!hashesByAccount.isEmpty()) {
			Entry<UUID, List<String>> entry = hashesByAccount.entrySet().iterator().next();
			result = jdbcTemplate.query(sql, multiIdClauseSetter(entry.getKey(), entry.getValue()), rowMapper());
		}
		return result;
	}

	protected PreparedStatementSetter multiIdClauseSetter(UUID accountId, List<String> keys) {
		return new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setObject(1, accountId);
				// The keys are bound as a VARCHAR array for ANY(?). A key passed twice still
				// matches its row only once.
				ps.setArray(2, ps.getConnection().createArrayOf("VARCHAR", keys.toArray()));
			}

		};
	}

	@Override
	protected PreparedStatementSetter idClauseSetter(UserSettingsID id) {
		// Values are bound in ID_COLUMNS order: account id, then key.
		return new ArgumentPreparedStatementSetter(new Object[] { id.getAccountId(), id.getKey() });
	}

	@Override
	protected PreparedStatementSetter insertSetter(IUserSettings entity) {
		// If settings is null, a null parameter is bound, so the column is stored as SQL NULL. A
		// serialization failure is rethrown unchecked.
		PGobject settings = null;
		if (entity.getSettings() != null) {
			try {
				String propsString = this.om.writeValueAsString(entity.getSettings());
				settings = new PGobject();
				settings.setType("jsonb");
				settings.setValue(propsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		// Values are bound in COLUMNS order.
		return new ArgumentPreparedStatementSetter(new Object[] { //
			entity.getAccountId(), //
			entity.getKey(), //
			settings, //
		});
	}

	@Override
	protected PreparedStatementSetter deleteSetter(IUserSettings entity) {
		return new ArgumentPreparedStatementSetter(new Object[] { entity.getAccountId(), entity.getKey() });
	}

	@Override
	protected PreparedStatementSetter updateSetter(IUserSettings entity) {
		PGobject settings = null;
		if (entity.getSettings() != null) {
			try {
				String propsString = this.om.writeValueAsString(entity.getSettings());
				settings = new PGobject();
				settings.setType("jsonb");
				settings.setValue(propsString);
			} catch (JsonProcessingException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		// Unlike insertSetter, this binds settings first and then account id and key.
		return new ArgumentPreparedStatementSetter(new Object[] { //
			settings, //
			entity.getAccountId(), //
			entity.getKey(), //
		});
	}

	@Override
	protected RowMapper<IUserSettings> rowMapper() {
		return ROW_MAPPER;
	}

}
