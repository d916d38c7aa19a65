/*
 * Record of a list of NBqgditK records; getQdhadhdb returns that list.
 */
package fr.brarivan.ocp.license.token.common;

import java.util.List;

public record DqgOsjd(List<NBqgditK> qdhadhdb) {

	public List<NBqgditK> getQdhadhdb() {
		return qdhadhdb;
	}
}
