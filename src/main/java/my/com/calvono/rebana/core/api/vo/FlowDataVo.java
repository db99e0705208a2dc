/*
 * Transfer object recording, for each step of a flow, who acted, that person's position and when:
 * each role has a String name, a String position and a Date. It adds only plain fields with
 * hand-written getters and setters to MetaObjectVo. Every value therefore starts null and is
 * stored and returned as given, with no checks and no copying of Date instances. Unlike
 * FlowObjectVo it uses no Lombok and defines no equals, hashCode or toString of its own.
 */
package my.com.calvono.rebana.core.api.vo;

import java.util.Date;

public class FlowDataVo extends MetaObjectVo {

    /**
     * Drafting triple. Like every triple below, its three fields are set independently, so any one
     * may be null while the others hold values.
     */
    private String drafter;
    private String drafterPosition;
    private Date draftedDate;
    /**
     * Each name and position String here and below is free text, with no format, length or
     * consistency check between the name and its position.
     */
    private String registerer;
    private String registererPosition;
    private Date requestedDate;
    private String requester;
    private String requesterPosition;
    private Date registeredDate;
    /**
     * Verification, checking and approval each have their own triple, so one record can hold all
     * three actors and dates at once.
     */
    private String verifier;
    private String verifierPosition;
    private Date verifiedDate;
    private String checker;
    private String checkerPosition;
    private Date checkedDate;
    private String approver;
    private String approverPosition;
    private Date approvedDate;
    /**
     * Nothing in this class ties a triple to a flow state, so a caller fills whichever triples its
     * step needs and leaves the rest null.
     */
    private String preparer;
    private String preparerPosition;
    private Date preparedDate;
    /**
     * Upper-level approval is kept apart from approver, so both approvals stay side by side
     * instead of one overwriting the other.
     */
    private String upperApprover;
    private String upperApproverPosition;
    private Date upperApprovedDate;
    /**
     * Removal actor and date; the removal comment itself is held by FlowObjectVo.removeComment,
     * next to this object.
     */
    private String remover;
    private String removerPosition;
    private Date removedDate;
    /**
     * Querying is kept at three levels, lowerQuerier, querier and upperQuerier, each with its own
     * triple, so a query at one level does not overwrite another level's.
     */
    private String lowerQuerier;
    private String lowerQuerierPosition;
    private Date lowerQueriedDate;
    private String querier;
    private String querierPosition;
    private Date queriedDate;
    private String upperQuerier;
    private String upperQuerierPosition;
    private Date upperQueriedDate;
    /**
     * Cancellation actor and date; the reason text is held by FlowObjectVo.cancelComment.
     */
    private String canceller;
    private String cancellerPosition;
    private Date cancelledDate;

    /**
     * Returns the stored value as is, null until setDrafter is called; every other getter here
     * behaves the same way.
     */
    public String getDrafter() {
        return drafter;
    }

    public void setDrafter(String drafter) {
        this.drafter = drafter;
    }

    public String getDrafterPosition() {
        return drafterPosition;
    }

    public void setDrafterPosition(String drafterPosition) {
        this.drafterPosition = drafterPosition;
    }

    public Date getDraftedDate() {
        return draftedDate;
    }

    /**
     * Keeps the caller's Date instance rather than a copy, so changing that Date afterwards also
     * changes what getDraftedDate returns; every other Date setter does the same.
     */
    public void setDraftedDate(Date draftedDate) {
        this.draftedDate = draftedDate;
    }

    /**
     * The requester accessors come before the registerer ones, although the fields are declared
     * the other way round; each accessor pairs with its field by name.
     */
    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getRequesterPosition() {
        return requesterPosition;
    }

    public void setRequesterPosition(String requesterPosition) {
        this.requesterPosition = requesterPosition;
    }

    public Date getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(Date requestedDate) {
        this.requestedDate = requestedDate;
    }

    public String getRegisterer() {
        return registerer;
    }

    public void setRegisterer(String registerer) {
        this.registerer = registerer;
    }

    public String getRegistererPosition() {
        return registererPosition;
    }

    public void setRegistererPosition(String registererPosition) {
        this.registererPosition = registererPosition;
    }

    public Date getRegisteredDate() {
        return registeredDate;
    }

    public void setRegisteredDate(Date registeredDate) {
        this.registeredDate = registeredDate;
    }

    public String getVerifier() {
        return verifier;
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    public String getVerifierPosition() {
        return verifierPosition;
    }

    public void setVerifierPosition(String verifierPosition) {
        this.verifierPosition = verifierPosition;
    }

    public Date getVerifiedDate() {
        return verifiedDate;
    }

    public void setVerifiedDate(Date verifiedDate) {
        this.verifiedDate = verifiedDate;
    }

    public String getChecker() {
        return checker;
    }

    public void setChecker(String checker) {
        this.checker = checker;
    }

    public String getCheckerPosition() {
        return checkerPosition;
    }

    public void setCheckerPosition(String checkerPosition) {
        this.checkerPosition = checkerPosition;
    }

    public Date getCheckedDate() {
        return checkedDate;
    }

    public void setCheckedDate(Date checkedDate) {
        this.checkedDate = checkedDate;
    }

    public String getApprover() {
        return approver;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public String getApproverPosition() {
        return approverPosition;
    }

    public void setApproverPosition(String approverPosition) {
        this.approverPosition = approverPosition;
    }

    public Date getApprovedDate() {
        return approvedDate;
    }

    public void setApprovedDate(Date approvedDate) {
        this.approvedDate = approvedDate;
    }

    public String getPreparer() {
        return preparer;
    }

    public void setPreparer(String preparer) {
        this.preparer = preparer;
    }

    public String getPreparerPosition() {
        return preparerPosition;
    }

    public void setPreparerPosition(String preparerPosition) {
        this.preparerPosition = preparerPosition;
    }

    public Date getPreparedDate() {
        return preparedDate;
    }

    public void setPreparedDate(Date preparedDate) {
        this.preparedDate = preparedDate;
    }

    /**
     * Reads only the upper-level approver; the plain approver value stays in its own field.
     */
    public String getUpperApprover() {
        return upperApprover;
    }

    public void setUpperApprover(String upperApprover) {
        this.upperApprover = upperApprover;
    }

    public String getUpperApproverPosition() {
        return upperApproverPosition;
    }

    public void setUpperApproverPosition(String upperApproverPosition) {
        this.upperApproverPosition = upperApproverPosition;
    }

    public Date getUpperApprovedDate() {
        return upperApprovedDate;
    }

    public void setUpperApprovedDate(Date upperApprovedDate) {
        this.upperApprovedDate = upperApprovedDate;
    }

    public String getRemover() {
        return remover;
    }

    public void setRemover(String remover) {
        this.remover = remover;
    }

    public String getRemoverPosition() {
        return removerPosition;
    }

    public void setRemoverPosition(String removerPosition) {
        this.removerPosition = removerPosition;
    }

    public Date getRemovedDate() {
        return removedDate;
    }

    public void setRemovedDate(Date removedDate) {
        this.removedDate = removedDate;
    }

    public String getLowerQuerier() {
        return lowerQuerier;
    }

    public void setLowerQuerier(String lowerQuerier) {
        this.lowerQuerier = lowerQuerier;
    }

    public String getLowerQuerierPosition() {
        return lowerQuerierPosition;
    }

    public void setLowerQuerierPosition(String lowerQuerierPosition) {
        this.lowerQuerierPosition = lowerQuerierPosition;
    }

    public Date getLowerQueriedDate() {
        return lowerQueriedDate;
    }

    public void setLowerQueriedDate(Date lowerQueriedDate) {
        this.lowerQueriedDate = lowerQueriedDate;
    }

    public String getQuerier() {
        return querier;
    }

    public void setQuerier(String querier) {
        this.querier = querier;
    }

    public String getQuerierPosition() {
        return querierPosition;
    }

    public void setQuerierPosition(String querierPosition) {
        this.querierPosition = querierPosition;
    }

    public Date getQueriedDate() {
        return queriedDate;
    }

    public void setQueriedDate(Date queriedDate) {
        this.queriedDate = queriedDate;
    }

    public String getUpperQuerier() {
        return upperQuerier;
    }

    public void setUpperQuerier(String upperQuerier) {
        this.upperQuerier = upperQuerier;
    }

    public String getUpperQuerierPosition() {
        return upperQuerierPosition;
    }

    public void setUpperQuerierPosition(String upperQuerierPosition) {
        this.upperQuerierPosition = upperQuerierPosition;
    }

    public Date getUpperQueriedDate() {
        return upperQueriedDate;
    }

    public void setUpperQueriedDate(Date upperQueriedDate) {
        this.upperQueriedDate = upperQueriedDate;
    }

    public String getCanceller() {
        return canceller;
    }

    public void setCanceller(String canceller) {
        this.canceller = canceller;
    }

    public String getCancellerPosition() {
        return cancellerPosition;
    }

    public void setCancellerPosition(String cancellerPosition) {
        this.cancellerPosition = cancellerPosition;
    }

    public Date getCancelledDate() {
        return cancelledDate;
    }

    /**
     * No method here clears several fields at once, so resetting a step means calling its three
     * setters with null.
     */
    public void setCancelledDate(Date cancelledDate) {
        this.cancelledDate = cancelledDate;
    }
}
