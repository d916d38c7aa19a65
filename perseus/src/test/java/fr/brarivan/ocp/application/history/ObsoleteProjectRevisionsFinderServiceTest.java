/*
 * Unit-tests the finder without Spring. It feeds the finder revisions whose ages are measured back
 * from a fixed instant and checks which ones it reports as obsolete. Revisions are built through
 * revision(), and the tests mark one as saved by calling updateName on it after building.
 */
package fr.brarivan.ocp.application.history;

import static org.assertj.core.api.Assertions.assertThat;

import fr.brarivan.ocp.application.history.services.ObsoleteProjectRevisionsFinderService;
import fr.brarivan.ocp.domain.boundedcontexts.history.ProjectRevision;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.sirius.components.events.ICause;
import org.junit.jupiter.api.Test;

/**
 * The cleaning rules of the project history: one transient revision kept per past hour of the last day, per day of
 * the last week and per week of the last month, none older; named (saved) revisions are always kept and count in
 * their slot.
 */
class ObsoleteProjectRevisionsFinderServiceTest {

	/**
	 * Every call yields a new random id; it is passed wherever the revision API asks for a cause.
	 */
	private final ICause cause = () -> UUID.randomUUID();

	/**
	 * A fixed now keeps every age, and so every slot, the same on each run.
	 */
	private final Instant now = Instant.parse("2026-06-15T12:00:00Z");

	private final ObsoleteProjectRevisionsFinderService finder = new ObsoleteProjectRevisionsFinderService();

	@Test
	void keepsOneRevisionPerPastSlotTheNewestTransientOrTheSavedOnes() {
		// Ages of 310, 320 and 330 minutes all fall in one past hour, so only the newest, hourOld,
		// is kept.
		ProjectRevision hourOld = this.revision(Duration.ofMinutes(310));
		ProjectRevision hourOlder = this.revision(Duration.ofMinutes(320));
		ProjectRevision hourOldest = this.revision(Duration.ofMinutes(330));
		// Ages of 54, 59 and 64 hours all lie between two and three days, which is one day slot.
		// The saved revision takes that slot, so both transient ones are reported.
		ProjectRevision dayNewest = this.revision(Duration.ofHours(24 + 30));
		ProjectRevision dayOldest = this.revision(Duration.ofHours(24 + 40));
		ProjectRevision daySaved = this.revision(Duration.ofHours(24 + 35));
		daySaved.updateName(this.cause, "milestone");

		List<ProjectRevision> obsolete = this.finder.findObsoleteRevisions(List.of(hourOld, hourOlder, hourOldest, dayNewest, dayOldest, daySaved), this.now);

		assertThat(obsolete).containsExactlyInAnyOrder(hourOlder, hourOldest, dayNewest, dayOldest);
	}

	@Test
	void dropsEveryTransientRevisionOlderThanTheLastWeeksButNotTheSavedOnes() {
		// Sixty and sixty-one days lie beyond the weeks of the last month.
		ProjectRevision transientOld = this.revision(Duration.ofDays(60));
		ProjectRevision savedOld = this.revision(Duration.ofDays(61));
		savedOld.updateName(this.cause, "release");

		assertThat(this.finder.findObsoleteRevisions(List.of(transientOld, savedOld), this.now)).containsExactly(transientOld);
	}

	private ProjectRevision revision(Duration age) {
		Instant createdOn = this.now.minus(age);
		return ProjectRevision.newProjectRevision().projectId("project").name("change").createdOn(createdOn).lastModifiedOn(createdOn).revisionAuthors(Set.of()).build(this.cause);
	}
}
