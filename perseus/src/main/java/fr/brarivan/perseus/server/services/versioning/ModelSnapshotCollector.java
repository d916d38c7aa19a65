/*
 * Folds model-level resource states into a ModelSnapshot as a stream Collector. Each state becomes
 * intrinsic data if its URI ends in "/i" and derived data otherwise, and is added to a builder
 * from ModelSnapshot.newModelSnapshot that build turns into the snapshot. Partial builders from
 * parallel streams are joined by merge, and a state that fails to parse is logged and leaves the
 * builder unchanged.
 */
package fr.brarivan.perseus.server.services.versioning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import fr.brarivan.perseus.server.services.api.dto.versioning.DerivedModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.IntrinsicModelData;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot;
import fr.brarivan.perseus.server.services.api.dto.versioning.ModelSnapshot.ModelSnapshotBuilder;
import fr.brarivan.perseus.server.versioning.IFullResourceState;

import java.io.IOException;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class ModelSnapshotCollector
		implements Collector<IFullResourceState, ModelSnapshotBuilder, ModelSnapshot> {

	private static final Logger LOG = LoggerFactory.getLogger(ModelSnapshotCollector.class);

	/**
	 * Uses its own mapper with Jdk8Module registered so JDK 8 types such as Optional can be
	 * deserialized.
	 */
	private final ObjectMapper objectMapper;

	/**
	 * Creates a new {@link ModelSnapshotCollector}
	 */
	public ModelSnapshotCollector() {
		objectMapper = new ObjectMapper();
		objectMapper.registerModule(new Jdk8Module());
	}

	@Override
	public BiConsumer<ModelSnapshotBuilder, IFullResourceState> accumulator() {
		return (b, rfs) -> {
			try {
				// Every incoming state must carry data, since getState().get() is called directly;
				// ModelSnapshotSearchService drops states without data before collecting.
				if (rfs.getResourceState().getUri().endsWith("/i")) {//$NON-NLS-1$
					IntrinsicModelData intrinsic = objectMapper
							.readValue(rfs.getState().get().getDataAsStream(), IntrinsicModelData.class);
					b.withIntrinsic(intrinsic);
				} else {
					DerivedModelData derived = objectMapper.readValue(rfs.getState().get().getDataAsStream(),
							DerivedModelData.class);
					b.withDerived(derived);
				}
			} catch (IOException e) {
				LOG.warn(String.format("Could not parse Resource state as ModelData. URI: %s, hash: %s", //$NON-NLS-1$
						rfs.getResourceState().getUri(), rfs.getResourceState().getStateHash()));
			}
		};
	}

	@Override
	public BinaryOperator<ModelSnapshotBuilder> combiner() {
		return (b1, b2) -> b1.merge(b2);
	}

	@Override
	public Supplier<ModelSnapshotBuilder> supplier() {
		return ModelSnapshot::newModelSnapshot;
	}

	@Override
	public Function<ModelSnapshotBuilder, ModelSnapshot> finisher() {
		return ModelSnapshotBuilder::build;
	}

	@Override
	public Set<Characteristics> characteristics() {
		// IDENTITY_FINISH is not declared, because the builder must still be turned into a
		// ModelSnapshot by build.
		return Set.of(Characteristics.UNORDERED, Characteristics.CONCURRENT);
	}

}
