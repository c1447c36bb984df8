/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.data;

/**
 * A card application: the registered provider id and the proprietary extension that make up its
 * AID, and the application's label, preferred name, priority and selection indicators, all as
 * hex. The same type is used for the AIDs submitted to the terminal and for the list the terminal
 * returns when the card holds several applications.
 */
public class ApplicationIdentifier {
    private final String rid;
    private final String pix;
    private final String applicationLabel;
    private final String applicationPreferredName;
    private final String priorityIndicator;

    public ApplicationIdentifier(String rid, String pix, String applicationLabel, String applicationPreferredName,
                                 String priorityIndicator, String selectionIndicator) {
        this.rid = rid;
        this.pix = pix;
        this.applicationLabel = applicationLabel;
        this.applicationPreferredName = applicationPreferredName;
        this.priorityIndicator = priorityIndicator;
    }

    /**
     * The full AID, the RID followed by the PIX.
     */
    public String getAID() {
        return rid + pix;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getApplicationPreferredName() {
        return applicationPreferredName;
    }

    public String getPriorityIndicator() {
        return priorityIndicator;
    }
}
