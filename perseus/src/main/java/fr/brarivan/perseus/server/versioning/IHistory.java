/*
 * A project's version history, tagged with a format string that can be updated.
 */
package fr.brarivan.perseus.server.versioning;

import java.util.UUID;

public interface IHistory {

	String FMT_2025_8_0_STRING = "2025.8.0";

	UUID getId();

	String getProjectId();

	String getFormat();

	void setFormat(String format);
}
