package my.com.calvono.rebana.core.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * Flow state of a FlowObject plus, for each role FlowDataVo reports, who acted and when. Actor
 * codes differ from StepData's (MK, CK, AV, RJ) so one entity can embed both.
 */
@Embeddable
@Getter
@Setter
public class Flowdata implements Serializable {

	/**
	 * Stored as the ordinal, so NEW must stay first in FlowState to match the column default 0.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "FD_ST", columnDefinition="smallint default 0", nullable = false)
	private FlowState	state = FlowState.NEW;

	/**
	 * Each role pairs a nullable actor ID with a java.sql.Timestamp, stored without a zone; a role
	 * not yet reached stays null.
	 */
	@Column(name = "DR_ID")				// Drafter ID
	private Long		drafterId;

	@Column(name = "DR_TS")				// Drafted Timestamp
	private Timestamp	draftedDate;

	@Column(name = "RQ_ID")				// Requester ID
	private Long		requesterId;

	@Column(name = "RQ_TS")				// Requested Timestamp
	private Timestamp	requestedDate;

	@Column(name = "RG_ID")				// Registerer ID
	private Long		registererId;

	@Column(name = "RG_TS")				// Registered Timestamp
	private Timestamp	registeredDate;

	@Column(name = "PR_ID")				// Preparer ID
	private Long		preparerId;

	@Column(name = "PR_TS")				// Prepared Timestamp
	private Timestamp	preparedDate;

	@Column(name = "VR_ID")				// Verifier ID
	private Long		verifierId;

	@Column(name = "VR_TS")				// Verified Timestamp
	private Timestamp	verifiedDate;

	@Column(name = "CH_ID")				// Checker ID
	private Long		checkerId;

	@Column(name = "CH_TS")				// Checked Timestamp
	private Timestamp	checkedDate;

	@Column(name = "AP_ID")				// Approver ID
	private Long		approverId;

	@Column(name = "AP_TS")				// Approved Timestamp
	private Timestamp	approvedDate;

	@Column(name = "UA_ID")				// Upper Approver ID
	private Long		upperApproverId;

	@Column(name = "UA_TS")				// Upper Approved Timestamp
	private Timestamp	upperApprovedDate;

	@Column(name = "RM_ID")				// Remover ID
	private Long		removerId;

	@Column(name = "RM_TS")				// Removed Timestamp
	private Timestamp	removedDate;

	/**
	 * Lower, plain and upper queriers are separate roles, each with its own ID and time.
	 */
	@Column(name = "LQ_ID")				// Lower Querier ID
	private Long		lowerQuerierId;

	@Column(name = "LQ_TS")				// Lower Queried Timestamp
	private Timestamp	lowerQueriedDate;

	@Column(name = "QR_ID")				// Querier ID
	private Long		querierId;

	@Column(name = "QR_TS")				// Queried Timestamp
	private Timestamp	queriedDate;

	@Column(name = "UQ_ID")				// Upper Querier ID
	private Long		upperQuerierId;

	@Column(name = "UQ_TS")				// Upper Queried Timestamp
	private Timestamp	upperQueriedDate;

	/**
	 * Cancelling is recorded apart from removal, in its own ID and time columns.
	 */
	@Column(name = "CN_ID")				// Canceller ID
	private Long		cancellerId;

	@Column(name = "CN_TS")				// Cancelled Timestamp
	private Timestamp	cancelledDate;
}
