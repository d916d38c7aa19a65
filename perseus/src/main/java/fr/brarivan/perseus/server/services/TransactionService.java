/*
 * Manages upload transactions that carry a model publication, in three calls. openTransaction
 * creates a Transaction backed by a temporary file and registers it in the shared map under a
 * random id. writeTransaction copies an uploaded file into that temp file. For the "publish" type,
 * closeTransaction parses the gzipped JSON into a ModelUpdateDTO, runs the validators, checks
 * WRITE access on the project and schedules a publish job around ClosePublication, whose call
 * saves the update through the model service. cancelTransaction discards a transaction. After
 * open, each operation looks the transaction up, locks on it and answers "not found" to anyone but
 * its owner.
 */
package fr.brarivan.perseus.server.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.brarivan.perseus.server.common.services.api.ICurrentAccountService;
import fr.brarivan.perseus.server.common.services.api.IProjectAccessLevelService;
import fr.brarivan.perseus.server.dto.model.ModelUpdateDTO;
import fr.brarivan.perseus.server.jobs.publish.PublishModelPayload;
import fr.brarivan.perseus.server.services.api.IModelService;
import fr.brarivan.perseus.server.services.api.IModelUpdateValidator;
import fr.brarivan.perseus.server.services.api.ITransactionService;
import fr.brarivan.perseus.server.services.api.model.ModelSaveInput;
import fr.brarivan.perseus.server.services.api.transactions.graphql.CancelTransactionInput;
import fr.brarivan.perseus.server.services.api.transactions.graphql.CancelTransactionSuccessPayload;
import fr.brarivan.perseus.server.services.api.transactions.graphql.CloseTransactionInput;
import fr.brarivan.perseus.server.services.api.transactions.graphql.CloseTransactionSuccessPayload;
import fr.brarivan.perseus.server.services.api.transactions.graphql.OpenTransactionInput;
import fr.brarivan.perseus.server.services.api.transactions.graphql.OpenTransactionSuccessPayload;
import fr.brarivan.perseus.server.services.api.transactions.graphql.WriteTransactionSuccessPayload;
import fr.brarivan.perseus.server.services.jobs.JobManager;
import fr.brarivan.perseus.server.services.jobs.PublishModelJobDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.eclipse.sirius.components.core.api.ErrorPayload;
import org.eclipse.sirius.components.core.api.IPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TransactionService implements ITransactionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionService.class);
    /**
     * closeTransaction handles only this type; any other type gets an unsupported-type error and
     * the transaction is disposed.
     */
    private static final String TRANSACTION_TYPE_PUBLISH = "publish";

    private final Clock clock;
    private final JobManager jobManager;
    private final IModelService iModelService;
    private final ICurrentAccountService currentAccountService;
    private final List<IModelUpdateValidator> modelUpdateValidators;
    private final MessageSourceAccessor modelMessageSourceAccessor;
    private final IProjectAccessLevelService projectAccessLevelService;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * The cache of current transactions. Expiry policy is that Transactions are removed when comitted or rolled back.
     */
    private Map<UUID, Transaction> transactions = Collections.synchronizedMap(new HashMap<>());

    /**
     * Transactions data storage.
     *
     * A Transaction stores the publish payload. The data are read and write directly to this file.
     * The stream is gzipped.
     *
     * The DataFile {@link File} is deleted when the Transaction is comitted or rolledback.
     */
    protected final class Transaction {
        /** The transaction id. */
        private final UUID id = UUID.randomUUID();
        /** The transaction account ID. */
        private final UUID ownerAccountId;
        /** The transaction type. */
        private final String type;
        /** The transaction label. */
        private final String label;
        /** The transaction data file. */
        private final File dataFile;

        /**
         * Constructor.
         *
         * @param type             the transaction type
         * @param label            the transaction label
         * @param ownerAccountId   the account id
         * @throws IOException if any I/O error occurs
         */
        private Transaction(final String type, final String label, final UUID ownerAccountId) throws IOException {
            // Owner and type must be non-null; the label may be null.
            this.ownerAccountId = Objects.requireNonNull(ownerAccountId);
            this.label = label;
            this.type = Objects.requireNonNull(type);
            // Creates a temp file with a "perseus" prefix and the default suffix. deleteOnExit
            // removes it at JVM exit if dispose never runs.
            this.dataFile = File.createTempFile("perseus", null);
            this.dataFile.deleteOnExit();
            // The object registers itself in the map while it is being built. Its id field is
            // initialized before the constructor body runs, so the key is already set.
            TransactionService.this.transactions.put(this.id, this);
        }

        private File getDataFile() {
            return dataFile;
        }

        /**
         * Creates a new {@link InputStream} for the data file associated to this Transaction.
         *
         * @return a new {@link InputStream} for supplied data.
         * @throws IOException in case of I/O failure
         */
        public InputStream getDataInputStream() throws IOException {
            // The GZIPInputStream constructor reads the gzip header. If that fails, the raw file
            // stream is closed before rethrowing; on success the caller owns the returned stream.
            final InputStream raw = new FileInputStream(dataFile);
            try {
                return new GZIPInputStream(new BufferedInputStream(raw));
            } catch (IOException e) {
                raw.close();
                throw e;
            }
        }

        /**
         * Should be called when a Transaction is commited or rolledback.
         * <p>
         * Deletes the underlying temporary data file.
         * </p>
         */
        public void dispose() {
            // Remove the transaction from the map.
            TransactionService.this.transactions.remove(this.id);
            // Remove the temp file.
            if (this.dataFile != null) {
                // The map entry is removed before the file is deleted. Removing an id that is no
                // longer in the map does nothing, so a repeated dispose call is harmless.
                this.dataFile.delete();
            }
        }

        /**
         * Getter for the id.
         *
         * @return the id
         */
        public UUID getId() {
            return id;
        }

        /**
         * Getter for the label.
         *
         * @return the label
         */
        public String getLabel() {
            return label;
        }

        /**
         * Getter for the type.
         *
         * @return the type
         */
        public String getType() {
            return type;
        }
    }

    /**
     * A Performable {@link Callable} that gets payload through a blocking (long running) method.
     */
    private class ClosePublication implements Callable<PublishModelPayload> {

        /**
         * The DTO is parsed in the constructor, so closeTransaction can validate it and read its
         * project id before the job is scheduled.
         */
        private final ModelUpdateDTO modelUpdateDTO;
        private final UUID accountId;
        private final UUID inputID;

        /**
         * Constructor.
         *
         * @throws IOException if any I/O error occurs
         */
        ClosePublication(final UUID accountId, final UUID inputId, final Transaction transaction) throws IOException {
            this.accountId = Objects.requireNonNull(accountId);
            this.inputID = Objects.requireNonNull(inputId);
            final ObjectMapper objectMapper = new ObjectMapper();
            // Parses the whole decompressed data file. Jackson parse errors are IOException
            // subclasses, so they reach the IOException handler in closeTransaction.
            this.modelUpdateDTO = objectMapper.readValue(transaction.getDataInputStream(), ModelUpdateDTO.class);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PublishModelPayload call() {
            // The close request id becomes the save input id, which ties the saved result to that
            // request.
            final ModelSaveInput msi = ModelSaveInput.builder()
                .withId(inputID)
                .withAccountId(accountId)
                .withModelUpdate(this.modelUpdateDTO)
                .build();
            // Runs inside the scheduled job and blocks there until the save completes.
            return TransactionService.this.iModelService.save(msi);
        }
    }

    public TransactionService(@Qualifier("microSecondClock") Clock clock, JobManager jobManager, IModelService iModelService, ICurrentAccountService currentAccountService,
            List<IModelUpdateValidator> modelUpdateValidators, @Qualifier("modelMessageSourceAccessor") MessageSourceAccessor modelMessageSourceAccessor,
            IProjectAccessLevelService projectAccessLevelService, ApplicationEventPublisher eventPublisher) {
        this.clock = Objects.requireNonNull(clock);
        this.jobManager = Objects.requireNonNull(jobManager);
        this.iModelService = Objects.requireNonNull(iModelService);
        this.currentAccountService = Objects.requireNonNull(currentAccountService);
        // This is the only dependency allowed to be null; validatePublication treats null as no
        // validators.
        this.modelUpdateValidators = modelUpdateValidators;
        this.modelMessageSourceAccessor = Objects.requireNonNull(modelMessageSourceAccessor);
        this.projectAccessLevelService = Objects.requireNonNull(projectAccessLevelService);
        this.eventPublisher = Objects.requireNonNull(eventPublisher);
    }

    @Override
    public IPayload openTransaction(OpenTransactionInput input) {
        // The caller's account becomes the owner, and later write, close and cancel calls must
        // come from that account.
        final UUID accountId = this.currentAccountService.getCurrentAccountId();

        try {
            final Transaction transaction = new Transaction(input.type(), input.label(), accountId);
            // The message arguments are, in order, type, label and transaction id.
            return new OpenTransactionSuccessPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.open.ok", new Object[] { transaction.getType(), transaction.getLabel(),
                    transaction.getId() }), transaction.getId());
        } catch (IOException e) {
            LOGGER.error(String.format("transaction.open.error", accountId, e.getMessage()), e);
            return new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.open.error", new Object[] { accountId, e.getMessage() }));
        }
    }

    @Override
    public IPayload writeTransaction(UUID transactionId, MultipartFile file) {

        // The first lookup happens without the lock and only rejects unknown ids early.
        final Transaction transaction = this.transactions.get(transactionId);
        if (transaction == null) {
            return new ErrorPayload(transactionId, this.modelMessageSourceAccessor.getMessage("transaction.not.found", new Object[] { transactionId }));
        }
        // Locking on the transaction serializes write, close and cancel checks on the same
        // transaction.
        synchronized (transaction) {

            final UUID accountId = this.currentAccountService.getCurrentAccountId();

            // The map is checked again under the lock, because a close or cancel between the
            // lookup and the lock removes the transaction. A caller who is not the owner gets the
            // same not-found answer as for an unknown id.
            if (this.transactions.get(transactionId) != transaction || !transaction.ownerAccountId.equals(accountId)) {
                 return new ErrorPayload(transactionId, this.modelMessageSourceAccessor.getMessage("transaction.not.found", new Object[] { transactionId }));
            }

            try {
                // Replaces the data file's content with the upload. The upload must be gzipped
                // JSON, since getDataInputStream reads it that way. transferTo throws
                // IllegalStateException if the upload was already moved.
                file.transferTo(transaction.getDataFile());
                return new WriteTransactionSuccessPayload(transactionId, this.modelMessageSourceAccessor.getMessage("transaction.write.ok", new Object[] { transaction.getLabel(), transaction.getDataFile() }));
            } catch (IllegalStateException | IOException e) {
                LOGGER.error(String.format("Failed to write transaction %s data to file %s", transactionId, transaction.getDataFile()), e);
                return new ErrorPayload(transactionId, this.modelMessageSourceAccessor.getMessage("transaction.write.error", new Object[] { transactionId, transaction.ownerAccountId, e.getMessage() }));
            }
        }
    }

    @Override
    public IPayload closeTransaction(CloseTransactionInput input) {

        final UUID transactionId = input.transactionId();

        final Transaction transaction = this.transactions.get(transactionId);
        if (transaction == null) {
            return new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.not.found", new Object[] { transactionId }));
        }
        synchronized (transaction) {
            final UUID accountId = this.currentAccountService.getCurrentAccountId();

            // Only ownership is checked again here, under the lock.
            if (!transaction.ownerAccountId.equals(accountId)) {
                return new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.not.found", new Object[] { transactionId }));
            }

            IPayload payload;
            if (TRANSACTION_TYPE_PUBLISH.equals(transaction.getType())) {
                try {
                    // Reads and parses the data file now, so a malformed upload fails before
                    // anything is scheduled.
                    final ClosePublication callable = new ClosePublication(accountId, input.id(), transaction);

                    final List<String> validationErrors = this.validatePublication(callable.modelUpdateDTO);
                    // Errors from all validators are joined with ", " into a single message.
                    if (!validationErrors.isEmpty()) {
                        // return the validation payload immediately so that publication is not added to the scheduler.
                        return new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("invalid.publication", new Object[] { validationErrors.stream().collect(Collectors.joining(", ")) }));
                    } else {
                        final String projectId = callable.modelUpdateDTO.getProjectId();
                        // WRITE access is checked on the project named inside the uploaded
                        // payload.
                        if (this.projectAccessLevelService.hasAccessLevel(projectId, "WRITE")) {
                            final PublishModelJobDescriptor jobDescriptor = new PublishModelJobDescriptor(accountId, input.id(), transaction.getLabel(), callable, this.eventPublisher, this.clock);
                            // The job id is returned as a string so the client can track the
                            // publication.
                            final long jobId = jobManager.schedule(jobDescriptor);
                            payload = new CloseTransactionSuccessPayload(input.id(), String.valueOf(jobId), this.modelMessageSourceAccessor.getMessage("transaction.close.ok"));
                        } else {
                            payload = new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.insufficient.privileges", new Object[] { accountId, projectId }));
                        }
                    }
                } catch (IOException e) {
                    // The I/O or parse error message is returned as is, without the message
                    // source.
                    payload = new ErrorPayload(input.id(), e.getMessage());
                }
            } else {
                payload = new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.unsupported.type", new Object[] { transaction.getType() }));
            }
            // The file is deleted only after parsing. The scheduled callable already holds the
            // DTO, so the job does not need the file.
            transaction.dispose();
            return payload;
        }
    }

    /**
     * Only authenticated callers reach the body. Ownership is checked under the lock, and the
     * transaction is disposed after the lock is released.
     */
    @Override
    @PreAuthorize("isAuthenticated()")
    public IPayload cancelTransaction(CancelTransactionInput input) {

        final UUID transactionId = input.transactionId();
        final Transaction transaction = this.transactions.get(transactionId);
        if (transaction == null) {
            return new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.not.found", new Object[] { transactionId }));
        }

        synchronized (transaction) {
            final UUID accountId = this.currentAccountService.getCurrentAccountId();

            if (!transaction.ownerAccountId.equals(accountId)) {
                return new ErrorPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.not.found", new Object[] { transactionId }));
            }
        }

        transaction.dispose();
        // The label is still readable after dispose, because dispose only removes the map entry
        // and deletes the file.
        return new CancelTransactionSuccessPayload(input.id(), this.modelMessageSourceAccessor.getMessage("transaction.cancel.ok", new Object[] { transaction.getLabel() }));
    }

    /**
     * Flattens the errors from every validator, in validator order. An empty list means the
     * publication passed.
     */
    private List<String> validatePublication(final ModelUpdateDTO modelUpdateDTO) {
        return Optional.ofNullable(this.modelUpdateValidators).orElse(List.of()).stream() //
                .map(validator -> validator.validate(modelUpdateDTO)).flatMap(Collection::stream) //
                .toList();
    }

}
