package com.cyteLin.notify;

/**
 * What to do with a work request that cannot run expedited
 */
public enum WorkRequestPolicy {
    /**
     * Keeps the request but runs it as ordinary, non-expedited work.
     */
    RUN_AS_NON_EXPEDITED_WORK_REQUEST,
    DROP_WORK_REQUEST
}
