/*
 * Record grouping a QsjfKqj, an Akf and a list of MdIshjre records, with only the record
 * accessors.
 */
package fr.brarivan.ocp.license.token.common.user;

import fr.brarivan.ocp.license.token.common.Akf;
import fr.brarivan.ocp.license.token.common.QsjfKqj;
import java.util.List;

public record AjkfdeEoj(QsjfKqj qsjfKqj, Akf pfmvdb, List<MdIshjre> qQsja) {
}
