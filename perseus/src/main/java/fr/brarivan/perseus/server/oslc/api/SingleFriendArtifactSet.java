package fr.brarivan.perseus.server.oslc.api;

import fr.brarivan.perseus.server.oauth.entities.IOAuthFriend;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A set of artifacts' URLs for a single friend.
 */
public class SingleFriendArtifactSet {

	/**
	 * Mutable and handed out directly; callers add URLs through getArtifactURLs, and duplicates
	 * collapse.
	 */
	private final Set<String> artifactURLs;
	
	private final IOAuthFriend friend;
	
	public SingleFriendArtifactSet(IOAuthFriend friend) {
		this.artifactURLs = new HashSet<>();
		this.friend = Objects.requireNonNull(friend);
	}
	
	/**
	 * Returns the friend for this {@link SingleFriendArtifactSet}.
	 * 
	 * @return the friend
	 */
	public IOAuthFriend getFriend() {
		return this.friend;
	}
	
	/**
	 * Returns the set of artifacts' URLs.
	 * @return the set
	 */
	public Set<String> getArtifactURLs() {
		// The live set, not a copy.
		return this.artifactURLs;
	}

}
