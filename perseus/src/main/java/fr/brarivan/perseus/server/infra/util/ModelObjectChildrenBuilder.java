package fr.brarivan.perseus.server.infra.util;

import fr.brarivan.perseus.server.repositories.IModelObjectChildrenBuilder;
import fr.brarivan.perseus.server.usersettings.services.api.IMetaclassFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Allows to build {@link PreparedStatementCreator}s for retrieving
 * the children of a given Model Object.
 */
@Component
public final class ModelObjectChildrenBuilder implements IModelObjectChildrenBuilder {

	private long modelId;
	private IMetaclassFilter filter;
	
	private ModelObjectChildrenBuilder() {
	}
	
	/**
	 * Factory method.
	 * @param aModelId A <em>positive</em> model id.
	 * @return a ready-to-use ModelObjectChildrenBuilder.
	 */
	public static ModelObjectChildrenBuilder forModel(long aModelId) {
		ModelObjectChildrenBuilder result = new ModelObjectChildrenBuilder();
		result.modelId = aModelId;
		// The model id is assigned before the check, but an invalid id throws
		// IllegalArgumentException so the instance never escapes. Zero and negatives are rejected.
		Assert.isTrue(aModelId > 0, "Illegal modelId argument");
		return result;
	}

	/**
	 * Configures the builder so as to return Model Objects <em>whose metaclass belong to
	 * {@code aFilter}</em>.
	 * 
	 * @param aFilter A filter definition, or {@code null} to cancel any previously-set filter. 
	 * @return the current ModelObjectChildrenBuilder instance.
	 */
	public ModelObjectChildrenBuilder withMetaclassFilter(IMetaclassFilter aFilter) {
		// The filter is read when each creator is built, so later changes do not affect creators
		// already returned.
		this.filter = aFilter;
		return this;
	}
	
	/**
	 * Creates a PreparedStatementCreator returning the children of the given Model Object.
	 * 
	 * @param parentId the id of a Model Object. Must not be {@code null}.
	 * @return a ready-to-use PreparedStatementCreator.
	 */
	public PreparedStatementCreator childrenOf(String parentId) {
		return new ChildrenPreparedStatementCreator(modelId, parentId, filter);
	}
	
	/**
	 * Creates a PreparedStatementCreator returning the children of the given Model Object,
	 * including their properties.
	 * 
	 * @param parentId the id of a Model Object. Must not be {@code null}.
	 * @return a ready-to-use PreparedStatementCreator.
	 */
	public PreparedStatementCreator viewChildrenOf(String parentId) {
		return new ViewChildrenPreparedStatementCreator(modelId, parentId, filter);
	}

	/**
	 * Creates a PreparedStatementCreator that will return the root elements of the builder's
	 * model (i.e. model objects without any parentUid and targetModelURI).
	 * @return a ready-to-use PreparedStatementCreator.
	 */
	public PreparedStatementCreator rootElements() {
		return new RootChildrenPreparedStatementCreator(modelId, filter);
	}

	private static final class RootChildrenPreparedStatementCreator implements PreparedStatementCreator {
		private static final String QUERY = //
				"SELECT model_uid, uid, name, metaclass_uid, icon_hash\n" + //
				"FROM model_object\n" + //
				"WHERE model_uid = ?\n" + //
				"AND parent_uid IS NULL AND target_model_uri IS NULL\n";
		/**
		 * Placeholder 2 in the root query; the filter and the clause are tested in the same way,
		 * so the bound array and the "?" always go together.
		 */
		private static final String FILTER_CLAUSE = " AND metaclass_uid = ANY(?) ";

		private final long modelId;
		@Nullable
		private IMetaclassFilter filter;

		private RootChildrenPreparedStatementCreator(long modelId, @Nullable IMetaclassFilter filter) {
			this.modelId = modelId;
			this.filter = filter;
		}

		@Override
		public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
			PreparedStatement result = con.prepareStatement(getQuery());
			result.setLong(1, modelId);
			if (filter != null) {
				// An empty white list makes the array empty, and ANY over an empty array matches
				// no rows, so nothing is returned.
				result.setArray(2, con.createArrayOf("BIGINT", filter.getMetaclassIdWhiteList().toArray()));
			}
			return result;
		}

		protected String getQuery() {
			if (filter != null) {
				return QUERY + FILTER_CLAUSE;
			}
			return QUERY;
		}
	}

	private static final class ChildrenPreparedStatementCreator implements PreparedStatementCreator {
		/**
		 * The same parent uid can occur in other models, so the model id is always bound too.
		 */
		private static final String QUERY = "SELECT uid, name, metaclass_uid, icon_hash FROM model_object WHERE model_uid = ? AND parent_uid = ?";
		private static final String FILTER_CLAUSE = " AND metaclass_uid = ANY(?) ";

		private final long modelId;
		@NonNull
		private final String parentId;
		@Nullable
		private IMetaclassFilter filter;

		private ChildrenPreparedStatementCreator(long modelId, @NonNull String parentId, @Nullable IMetaclassFilter filter) {
			this.modelId = modelId;
			this.parentId = Objects.requireNonNull(parentId);
			this.filter = filter;
		}

		@Override
		public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
			PreparedStatement result = con.prepareStatement(getQuery());
			result.setLong(1, modelId);
			result.setString(2, parentId);
			if (filter != null) {
				result.setArray(3, con.createArrayOf("BIGINT", filter.getMetaclassIdWhiteList().toArray()));
			}
			return result;
		}

		protected String getQuery() {
			if (filter != null) {
				return QUERY + FILTER_CLAUSE;
			}
			return QUERY;
		}
	}

	private static final class ViewChildrenPreparedStatementCreator implements PreparedStatementCreator {
		/**
		 * Same as the children query but also selects props, the JSON properties.
		 */
		private static final String QUERY = "SELECT uid, name, metaclass_uid, props, icon_hash FROM model_object WHERE model_uid = ? AND parent_uid = ?";
		private static final String FILTER_CLAUSE = " AND metaclass_uid = ANY(?) ";

		private final long modelId;
		@NonNull
		private final String parentId;
		@Nullable
		private IMetaclassFilter filter;

		private ViewChildrenPreparedStatementCreator(long modelId, @NonNull String parentId, @Nullable IMetaclassFilter filter) {
			this.modelId = modelId;
			this.parentId = Objects.requireNonNull(parentId);
			this.filter = filter;
		}

		@Override
		public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
			PreparedStatement result = con.prepareStatement(getQuery());
			result.setLong(1, modelId);
			result.setString(2, parentId);
			if (filter != null) {
				result.setArray(3, con.createArrayOf("BIGINT", filter.getMetaclassIdWhiteList().toArray()));
			}
			return result;
		}

		protected String getQuery() {
			if (filter != null) {
				return QUERY + FILTER_CLAUSE;
			}
			return QUERY;
		}
	}
}
