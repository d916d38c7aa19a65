// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.components.core.api.labels;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A label made of fragments; its string form is the text of its fragments.
 */
public record StyledString(List<StyledStringFragment> styledStringFragments) {

    public static StyledString of(String text) {
        return new StyledString(List.of(new StyledStringFragment(text)));
    }

    @Override
    public String toString() {
        return this.styledStringFragments.stream().map(StyledStringFragment::text).collect(Collectors.joining());
    }
}
