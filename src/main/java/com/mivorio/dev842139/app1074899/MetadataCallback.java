/*
 * Defines the codes a MetadataTask passes to onResult: zero for success, or a negative value
 * naming why no metadata came back.
 */
package com.mivorio.dev842139.app1074899;

/**
 * Receives a metadata task's response code on the main thread. A stream status task fails only
 * with metaResponseReadError or metaResponseBadHtml, a tag task only with metaResponseNoTags.
 */
interface MetadataCallback {
    /**
     * Sent whenever read() returned without setting another code.
     */
    int metaResponseOk = 0;
    // The status page could not be read: no connection, or an HTTP error.
    int metaResponseReadError = -1;
    // The retriever could not open the asset or URL.
    int metaResponseNoTags = -2;
    // The page was read but is not a status page.
    int metaResponseBadHtml = -3;

    void onResult(int responseCode);
}
