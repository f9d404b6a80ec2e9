package app.auth;

import api.client.AvailabilityException;

import app.services.Status2;

import java.util.Map;
import java.util.Set;

import tasks.RpcCompletion;

public final class ApiResultCollector {

    /**
     * Store the status of API client connections
     */
    private collection.KeyValueMap<ApiKey<?>, Status2> connectionResults;

    /**
     * Store the messages of API client connections
     */
    private collection.KeyValueMap<ApiKey<?>, String> errorMessages;

    /**
     * Completion that is signalled once all results are collected.
     */
    private RpcCompletion<Map<ApiKey<?>, String>> pendingTask;

    private boolean hasFailure;


    /**
     * the number of results still expected.
     */
    private int remaining;

    public final Set<ApiKey<?>> getApiKeys() {
        return connectionResults.keySet();
    }

    /**
     * Each call lowers remaining by one; the pending task completes only when it reaches exactly
     * zero.
     */
    public final void addResult(ApiKey<?> apiKey, Status2 status, String errorMessage) {
        connectionResults.put(apiKey, status);
        errorMessages.put(apiKey, errorMessage);
        // A duplicate key still decrements, so repeated results for one key can complete the task
        // early.
        remaining--;

        // One failed status is enough to fail the whole collection.
        if (!status.isSuccess()) {
            hasFailure = true;
        }

        if (remaining == 0) {
            // On failure every collected status goes into the exception; on success the error
            // message map becomes the result.
            if (hasFailure) {
                AvailabilityException exception = new AvailabilityException(connectionResults);
                pendingTask.setException(exception);
            } else {
                pendingTask.setResult(errorMessages);
            }
        }
    }

}
