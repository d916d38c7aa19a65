package com.nordeno.identity.data.actions.documents;

import com.nordeno.identity.data.services.RepositoryService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
@Builder
public class BulkRequestBuilder {
    private final int maxActionCount;
    private final int maxByteSize;
    private final BiConsumer<String, List<Map<String, Object>>> submit;
    private RepositoryService repositoryService;
    private int totalRecords;
    private Long ingestJobId;

    @Builder.Default
    private int actionCount = 0;
    @Builder.Default
    private StringBuilder actionBody = new StringBuilder();
    @Builder.Default
    private int requestSizeBytes = 0;
    @Builder.Default
    private List<Map<String, Object>> rawElements = new ArrayList<>();
    @Builder.Default
    private int totalProcessedRecords = 0;

    public void addRequest(final Map<String, Object> rawElement, String action, String body) {
        // Each action is two newline-terminated lines: the action line, then its body. The size is
        // measured in UTF-8 bytes, not characters, so a character such as "é" adds 2 bytes.
        final String newAction = action + '\n' + body + '\n';
        final int newBytes = newAction.getBytes(StandardCharsets.UTF_8).length;

        // The check runs before the new action is added, so a batch never passes either limit
        // unless one action alone is larger than maxByteSize; that action is then sent by itself
        // at the next flush. Example: with maxActionCount 3, the fourth call sends the first three
        // actions and starts a new batch holding the fourth.
        final boolean actionCountExceeded = actionCount + 1 > maxActionCount;
        final boolean sizeExceeded = requestSizeBytes + newBytes > maxByteSize;
        if (actionCountExceeded || sizeExceeded) {
            submitRequest();
        }

        rawElements.add(rawElement);

        actionBody.append(newAction);
        requestSizeBytes += newBytes;
        actionCount++;
    }

    private void submitRequest() {
        // An empty batch is skipped, so no callback or progress update happens when a flush finds
        // nothing pending.
        if (!rawElements.isEmpty()) {
            submit.accept(actionBody.toString(), rawElements);
            totalProcessedRecords += rawElements.size();
            log.info("Processed {} of {} records...", totalProcessedRecords, totalRecords);
            repositoryService.updateIngestRecordsById(totalProcessedRecords, totalRecords, ingestJobId);
        }

        this.rawElements = new ArrayList<>();
        this.actionBody = new StringBuilder();
        this.requestSizeBytes = 0;
        this.actionCount = 0;
    }

    /**
     * Must be called after the last addRequest, or the final partial batch is never submitted or
     * counted.
     */
    public void finishUp() {
        submitRequest();
    }
}
