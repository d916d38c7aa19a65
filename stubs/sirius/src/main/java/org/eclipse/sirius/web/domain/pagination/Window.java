// Stand-in for the modelling framework type of this name, written from this project's calls.
package org.eclipse.sirius.web.domain.pagination;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.springframework.data.domain.ScrollPosition;

/**
 * A window of a keyset-paginated list that also tells whether elements come before it.
 *
 * @param <T> the type of the elements
 */
public class Window<T> implements org.springframework.data.domain.Window<T> {

    private final org.springframework.data.domain.Window<T> window;

    private final boolean hasPrevious;

    public Window(List<T> items, IntFunction<? extends ScrollPosition> positionFunction, boolean hasNext, boolean hasPrevious) {
        this(org.springframework.data.domain.Window.from(items, positionFunction, hasNext), hasPrevious);
    }

    public Window(org.springframework.data.domain.Window<T> window, boolean hasPrevious) {
        this.window = window;
        this.hasPrevious = hasPrevious;
    }

    public boolean hasPrevious() {
        return this.hasPrevious;
    }

    @Override
    public int size() {
        return this.window.size();
    }

    @Override
    public boolean isEmpty() {
        return this.window.isEmpty();
    }

    @Override
    public List<T> getContent() {
        return this.window.getContent();
    }

    @Override
    public boolean hasNext() {
        return this.window.hasNext();
    }

    @Override
    public ScrollPosition positionAt(int index) {
        return this.window.positionAt(index);
    }

    @Override
    public <U> org.springframework.data.domain.Window<U> map(Function<? super T, ? extends U> converter) {
        return this.window.map(converter);
    }

    @Override
    public Iterator<T> iterator() {
        return this.window.iterator();
    }
}
