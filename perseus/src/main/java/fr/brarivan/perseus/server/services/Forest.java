package fr.brarivan.perseus.server.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.data.util.Pair;

/**
 * A forest represents a tree whose nodes and roots are loaded on demand.
 * 
 *
 * @param <K> the type of keys used to identify components.
 * @param <T> the type of data associated with tree nodes.
 */
public final class Forest<K, T> {

	/**
	 * Cache of loaded nodes: associates each requested key with its data and children, or with an empty optional if
	 * no data exists for that key.
	 */
	private final Map<K, Optional<Pair<T, List<? extends T>>>> tree = Collections.synchronizedMap(new HashMap<>());

	/**
	 * The data provider decides whether a key exists at all; children are only requested for keys
	 * that have data.
	 */
	private final Function<? super K, Optional<? extends T>> dataProvider;
	private final Function<? super K, ? extends List<? extends T>> childrenProvider;
	private final Supplier<? extends List<? extends T>> rootsSupplier;

	/**
	 * Filled lazily on the first getRoots call and never refreshed afterwards.
	 */
	private volatile List<? extends T> roots;

	private Forest(Function<? super K, Optional<? extends T>> dataProvider, Function<? super K, ? extends List<? extends T>> childrenProvider,
			Supplier<? extends List<? extends T>> rootsSupplier) {

		this.dataProvider = Objects.requireNonNull(dataProvider);
		this.childrenProvider = Objects.requireNonNull(childrenProvider);
		this.rootsSupplier = Objects.requireNonNull(rootsSupplier);
	}

	public Optional<T> get(K objectId) {
		// Loads at most once per key while the map's lock is held, so providers run inside that
		// lock; missing keys are cached as empty and are not retried.
		return this.tree.computeIfAbsent(objectId, this::load).map(Pair::getFirst);
	}
	
	public Stream<? extends T> getChildren(K objectId) {
		// An unknown key yields an empty stream rather than an error.
		return this.tree.computeIfAbsent(objectId, this::load)	.map(Pair::getSecond).orElse(Collections.emptyList()).stream();
	}
	
	public Stream<? extends T> getRoots() {
		// The field is volatile and checked again inside the lock, so the supplier runs at most
		// once.
		if (this.roots == null) {
			synchronized (this) {
				// Copied so that later changes to the supplier's list do not affect the cached
				// roots.
				if (this.roots == null) {
					this.roots = new ArrayList<>(this.rootsSupplier.get());
				}
			}
		}
		return this.roots.stream();
	}
	
	/**
	 * Returns empty when there is no data, which lets the cache remember absence too.
	 */
	private Optional<Pair<T, List<? extends T>>> load(K objectId) {
		Optional<? extends T> data = this.dataProvider.apply(objectId);
		if (data.isPresent()) {
			List<? extends T> children = this.childrenProvider.apply(objectId);
			return Optional.of(Pair.of(data.get(), children));
		}
		return Optional.empty();
	}

	/**
	 * Create a builder for {@link Forest}s.
	 * 
	 * @param keyType the type of keys used to identify nodes in the {@link Forest}.
	 * @param dataType the type of data stored by nodes in the {@link Forest}.
	 * @return the created builder.
	 */
	public static <K, T> ForestBuilder<K, T> builder(Class<K> keyType, Class<T> dataType) {
		// The Class arguments only fix the type parameters; they are not stored.
		return new ForestBuilder<K, T>();
	}

	/**
	 * A builder for {@link Forest}s.
	 * 
	 *
	 * @param <K> the type of keys used to identify components.
	 * @param <T> the type of data associated with tree nodes.
	 */
	public static final class ForestBuilder<K, T> {

		private Function<? super K, Optional<? extends T>> dataProvider;
		private Function<? super K, ? extends List<? extends T>> childrenProvider;
		private Supplier<? extends List<? extends T>> rootsSupplier;

		/**
		 * Set the data provider used to instantiate nodes.
		 * 
		 * @param aDataProvider the data provider for the {@link Forest}.
		 * @return this builder.
		 */
		public ForestBuilder<K, T> dataProvider(Function<? super K, Optional<? extends T>> aDataProvider) {
			this.dataProvider = Objects.requireNonNull(aDataProvider);
			return this;
		}

		/**
		 * Set the children provider used to instantiate nodes.
		 * 
		 * @param aChildrenProvider the children provider for the {@link Forest}.
		 * @return this builder.
		 */
		public ForestBuilder<K, T> childrenProvider(Function<? super K, ? extends List<? extends T>> aChildrenProvider) {
			this.childrenProvider = Objects.requireNonNull(aChildrenProvider);
			return this;
		}

		/**
		 * Set the roots supplier used to instantiate the forest roots.
		 * 
		 * @param aRootsSupplier the roots supplier for the {@link Forest}.
		 * @return this builder.
		 */
		public ForestBuilder<K, T> rootsSupplier(Supplier<? extends List<? extends T>> aRootsSupplier) {
			this.rootsSupplier = Objects.requireNonNull(aRootsSupplier);
			return this;
		}

		/**
		 * Construct the {@link Forest}.
		 * 
		 * @return the created forest.
		 */
		public Forest<K, T> build() {
			// Any provider left unset makes the Forest constructor throw NullPointerException.
			return new Forest<K, T>(this.dataProvider, this.childrenProvider, this.rootsSupplier);
		}

	}
}
