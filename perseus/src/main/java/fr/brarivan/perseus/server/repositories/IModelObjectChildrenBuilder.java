/*
 * Supplies Spring JDBC PreparedStatementCreator objects for child, view-child and root queries,
 * and is not itself a Spring Data repository.
 */
package fr.brarivan.perseus.server.repositories;

import org.springframework.jdbc.core.PreparedStatementCreator;

public interface IModelObjectChildrenBuilder {

	PreparedStatementCreator childrenOf(String uid);

	PreparedStatementCreator viewChildrenOf(String uid);

	PreparedStatementCreator rootElements();

}
