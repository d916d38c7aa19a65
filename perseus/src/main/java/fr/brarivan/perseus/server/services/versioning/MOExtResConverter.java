/*
 * Converts a snapshot of model-object-to-external-resource links into one "links" resource state
 * per object. getMOExtResSnapshot groups entries by object uid and then by link type URI,
 * resolving each external resource id to its URI. convert then serializes each object's list to
 * JSON with Jackson and wraps it in a state under a URI built from the model id and object id.
 * Sorted keys, type URIs and resource URIs make the order deterministic, so equal snapshots give
 * equal bytes.
 */
package fr.brarivan.perseus.server.services.versioning;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.IExtResource;
import fr.brarivan.perseus.server.IMOExtResource;
import fr.brarivan.perseus.server.repositories.IExtResourceRepository;
import fr.brarivan.perseus.server.services.api.dto.versioning.Link;
import fr.brarivan.perseus.server.services.api.dto.versioning.LinksByType;
import fr.brarivan.perseus.server.versioning.IVersioningFactory;
import fr.brarivan.perseus.server.versioning.api.FullResourceStateVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class MOExtResConverter {

	private final ObjectMapper objectMapper = new ObjectMapper();
	private final IVersioningFactory versioningFactory;
	private final IExtResourceRepository extResourceRepository;
	private List<IMOExtResource> moExtResSnapshot;
	private long modelId;

	public MOExtResConverter(IVersioningFactory versioningFactory, IExtResourceRepository extResourceRepository,
			long modelId, List<IMOExtResource> moExtResSnapshot) {
		this.versioningFactory = Objects.requireNonNull(versioningFactory);
		this.extResourceRepository = Objects.requireNonNull(extResourceRepository);
		this.modelId = Objects.requireNonNull(modelId);
		this.moExtResSnapshot = Objects.requireNonNull(moExtResSnapshot);
	}

	public List<FullResourceStateVO> convert() {
		Map<String, List<LinksByType>> data = this.getMOExtResSnapshot(moExtResSnapshot);

		List<FullResourceStateVO> res = new ArrayList<>();
		// The keys come from a TreeMap, so the states are produced in ascending object uid order.
		for (Iterator<String> iterator = data.keySet().iterator(); iterator.hasNext();) {
			String objectId = iterator.next();
			String uri = ModelUpdateConverter.computeModelObjectResourceStateUri(modelId, objectId, "links");

			try {
				FullResourceStateVO resourceState = new FullResourceStateVO(uri,
						this.versioningFactory.newState(objectMapper.writeValueAsBytes(data.get(objectId)), "links"));
				res.add(resourceState);
			} catch (JsonProcessingException e) {
				// Serialization errors are rethrown unchecked, and the whole conversion is
				// aborted.
				throw new IllegalStateException(e);
			}
		}
		return res;
	}

	private Map<String, List<LinksByType>> getMOExtResSnapshot(List<IMOExtResource> allMoExtRes) {
		Map<String, List<LinksByType>> res = new TreeMap<>();
		for (IMOExtResource moer : allMoExtRes) {
			// A link whose external resource no longer exists throws NoSuchElementException here.
			IExtResource extRes = this.extResourceRepository.findById(moer.getExtResourceId()).orElseThrow();

			List<LinksByType> linkTypes = res.computeIfAbsent(moer.getObjectUid(), objectId -> new ArrayList<>());
			LinksByType links = null;
			// Each object holds at most one entry per type URI, because a new entry is added only
			// when this search finds none.
			for (LinksByType linksCandidate : linkTypes) {
				if (linksCandidate.getTypeUri().equals(moer.getLinkTypeURI().toString())) {
					links = linksCandidate;
				}
			}
			// For example, entries (o1, T, r2) and (o1, T, r1) yield one T entry for o1 holding
			// both links, which are sorted below to r1, r2.
			if (links == null) {
				links = new LinksByType();
				links.setResources(new ArrayList<>());
				links.setTypeUri(moer.getLinkTypeURI().toString());
				linkTypes.add(links);
			}
			Link newLink = new Link();
			newLink.setResource(extRes.getUri());
			newLink.setTitle(moer.getTitle());
			links.getResources().add(newLink);
		}

		res.values().forEach(linkTypesForObject -> {
			linkTypesForObject.sort((a, b) -> a.getTypeUri().compareTo(b.getTypeUri()));
			linkTypesForObject.forEach(linksForType -> {
				linksForType.getResources().sort((a, b) -> a.getResource().compareTo(b.getResource()));
			});
		});
		
		return res;
	}

}
