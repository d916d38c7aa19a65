package fr.brarivan.perseus.server.services.api.dto.versioning;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import fr.brarivan.perseus.server.services.api.dto.TypedModelObjectRef;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The data defining a derived model.
 * 
 *
 */
@JsonPropertyOrder({ "iconHash", "roots"})
@JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.NON_EMPTY)
public record DerivedModelData(
		@Nonnull Optional<String> iconHash, 
		@Nonnull List<TypedModelObjectRef> roots) {

	/**
	 * The canonical constructor.
	 * 
	 * @param iconHash
	 *            The derived model icon hash
	 * @param roots
	 *            The derived model roots
	 */
	public DerivedModelData(@Nullable Optional<String> iconHash, @Nullable List<TypedModelObjectRef> roots) {
		// A null Optional is refused, so callers must pass Optional.empty() when there is no icon.
		// Null roots become an empty immutable list, so roots is never null.
		this.iconHash = Objects.requireNonNull(iconHash);
		// When roots is not null, the given list is kept by reference without copying.
		this.roots = roots == null ? List.of() : roots;
	}

	/**
	 * Creates an instance using a string as iconHash.
	 * 
	 * @param iconHash
	 *            The derived model icon hash
	 * @param roots
	 *            The derived model roots
	 */
	public DerivedModelData(@Nullable String iconHash, @Nullable List<TypedModelObjectRef> roots) {
		// A null icon hash string becomes Optional.empty(); the roots null check repeats the one
		// in the canonical constructor.
		this(Optional.ofNullable(iconHash), roots == null ? List.of() : roots);
	}

}
