/*
 * Unit-tests the project object search with Mockito mocks in place of the repository and URI
 * provider, so no server starts. Each test stubs the repository query that the input's flags
 * should select, calls search, and checks how the rows become grouped counts or paged results. One
 * test also verifies the LIKE pattern built from the typed name.
 */
package fr.brarivan.perseus.server.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.common.services.api.IUriProvider;
import fr.brarivan.perseus.server.repositories.IModelObjectRepository;
import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.search.PerseusSearchInput;
import fr.brarivan.perseus.server.services.api.search.groups.PerseusSearchResult;
import fr.brarivan.perseus.server.services.api.search.groups.ResultGroup;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;

/**
 * Searching the objects of a project: which query a search runs, how the name is turned into a pattern, and how
 * grouped counts add up.
 */
class PerseusSearchServiceTest {

	private final IModelObjectRepository repository = mock(IModelObjectRepository.class);

	private final IUriProvider uriProvider = mock(IUriProvider.class);

	/**
	 * The icon and access-level services are bare mocks that these tests never stub.
	 */
	private final PerseusSearchService service = new PerseusSearchService(this.repository, this.uriProvider,
			mock(IIconService.class), mock(IProjectAccessLevelService.class));

	/**
	 * Shared input with a random id and empty model and metaclass filters; each test adds the
	 * flags it needs.
	 */
	private static PerseusSearchInput.SearchInputBuilder input() {
		return PerseusSearchInput.builder().withId(UUID.randomUUID()).withModelIds(List.of())
				.withMetaclassNames(List.of());
	}

	@Test
	void groupsByModelAndTypeSumTheirTypeCounts() {
		// Every ICON request answers the same URI.
		when(this.uriProvider.getURI(any(), eq(IUriProvider.UriKind.ICON))).thenReturn(URI.create("http://icon"));
		// Rows as the assertions read them: the second value becomes the model label, the fourth
		// the metaclass name and the last the count.
		when(this.repository.searchGroupByName(eq("p"), anyList(), any())).thenReturn(List.of(
				new Object[] { 1L, "M1", 10L, "Block", "h1", 3L }, new Object[] { 1L, "M1", 11L, "Port", "h1", 2L },
				new Object[] { 2L, "M2", 10L, "Block", "h2", 4L }));

		PerseusSearchResult result = this.service.search("p",
				input().withObjectName("b").withGroupByModel(true).withGroupByType(true).build(), 0, 20);

		List<ResultGroup> models = result.getResultGroups();
		// Counts add up per model: M1 has 3 Block and 2 Port, so 5; M2 has a single row of 4.
		// Groups keep the rows' order.
		assertThat(models).extracting(ResultGroup::getLabel, ResultGroup::getCount).containsExactly(
				tuple("M1", 5), tuple("M2", 4));
		assertThat(models.get(0).getResultGroups()).extracting(ResultGroup::getMetaclassName, ResultGroup::getCount)
				.containsExactly(tuple("Block", 3), tuple("Port", 2));
	}

	@Test
	void namesBecomeEscapedContainsPatternsOfTheChosenQuery() {
		// One row on a page of size 1 with a total of 3; the empty second value is the object's
		// name.
		when(this.repository.searchByNameAttrCaseSensitive(any(), any(), anyList(), any())).thenReturn(new PageImpl<>(
				List.<Object[]>of(new Object[] { "o1", "", 10L, "Block", 1L, "M1", "h" }), PageRequest.of(0, 1), 3));

		// Case-sensitive plus search-in-attributes must select the case-sensitive
		// name-and-attribute query.
		PerseusSearchResult result = this.service.search("p",
				input().withObjectName("50%_x").withCaseSensitive(true).withSearchInAttributes(true).build(), 0, 1);

		// The name 50%_x has its % and _ escaped with a backslash and is wrapped in %, giving
		// %50\%\_x%.
		verify(this.repository).searchByNameAttrCaseSensitive(PageRequest.of(0, 1), "p", List.of(), "%50\\%\\_x%");
		// An empty name is shown as <unnamed>.
		assertThat(result.getResults().getEdges()).singleElement()
				.satisfies(edge -> assertThat(edge.getNode().getName()).isEqualTo("<unnamed>"));
		// A total of 3 with one row on the first page means another page exists.
		assertThat(result.getResults().getPageInfo().isHasNextPage()).isTrue();
	}

}
