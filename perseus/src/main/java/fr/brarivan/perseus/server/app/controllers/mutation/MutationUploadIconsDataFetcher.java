/*
 * Handles the uploadIcons GraphQL mutation. The input argument is converted into an
 * UploadIconsInput, and the icon service uploads all of its icons in one call. If that call
 * completes, a success payload carrying the request id is returned. The call runs through the
 * exception wrapper, and the payload is logged at warn on ErrorPayload and at info otherwise, each
 * line including the number of icons in the request.
 */
package fr.brarivan.perseus.server.app.controllers.mutation;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.services.api.IIconService;
import fr.brarivan.perseus.server.services.api.graphql.UploadIconsInput;
import fr.brarivan.perseus.server.services.api.graphql.UploadIconsSuccessPayload;

import graphql.schema.DataFetchingEnvironment;

import java.util.Objects;

import org.eclipse.sirius.components.annotations.spring.graphql.MutationDataFetcher;
import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.eclipse.sirius.components.graphql.api.IDataFetcherWithFieldCoordinates;
import org.eclipse.sirius.components.graphql.api.IExceptionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Entry point of the GraphQL mutation uploading several icons at once.
 *
 */
@MutationDataFetcher(type = "Mutation", field = "uploadIcons")
@SuppressWarnings({ "checkstyle:redundantmodifier", "checkstyle:HiddenField" })
public class MutationUploadIconsDataFetcher implements IDataFetcherWithFieldCoordinates<IPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(MutationUploadIconsDataFetcher.class);

    private final ObjectMapper objectMapper;

    private final IExceptionWrapper exceptionWrapper;

    private final IIconService iconService;

    public MutationUploadIconsDataFetcher(ObjectMapper objectMapper, IExceptionWrapper exceptionWrapper, IIconService iconService) {
        this.objectMapper = Objects.requireNonNull(objectMapper);
        this.exceptionWrapper = Objects.requireNonNull(exceptionWrapper);
        // Each dependency is checked with requireNonNull, so a missing one fails at construction.
        this.iconService = Objects.requireNonNull(iconService);
    }

    @Override
    public IPayload get(DataFetchingEnvironment environment) throws Exception {
        var argument = environment.getArgument("input");
        // Jackson converts the untyped argument into the input record; iconsData must be non-null,
        // since its size is read in every log line.
        UploadIconsInput input = this.objectMapper.convertValue(argument, UploadIconsInput.class);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("%s - Request '%s' to upload %d icons submitted", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.iconsData().size()));
        }

        // Success is decided only by the absence of an exception: uploadIcons returns nothing that
        // is checked, so any payload other than the success one comes from the wrapper.
        IPayload payload = this.exceptionWrapper.wrap(() -> {

            this.iconService.uploadIcons(input);
            return new UploadIconsSuccessPayload(input.id());
        }, input);

        // The warn line also carries the icon count and is always written; info output is
        // formatted only when enabled.
        if (payload instanceof ErrorPayload errorPayload) {
            LOG.warn(String.format("%s - Request '%s' to upload %d icons failed: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                    input.iconsData().size(), errorPayload));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("%s - Request '%s' to upload %d icons successful: %s", SecurityContextHolder.getContext().getAuthentication().getName(), input.id(),
                        input.iconsData().size(), payload));
            }
        }
        return payload;
    }
}
