package com.lanmezo.universal.internal.report;

import android.support.annotation.Keep;

/**
 * The case report of the latest guest invite, kept (Gson) until the invite is answered or revoked.
 */
@Keep
public class PendingCaseReport {
    public final String caseReportId;
    public final int usecaseId;
    public final String suffix;

    /**
     * Immutable: all three fields are final and set only here.
     */
    public PendingCaseReport(String caseReportId, int usecaseId, String suffix) {
        this.caseReportId = caseReportId;
        this.usecaseId = usecaseId;
        this.suffix = suffix;
    }
}
