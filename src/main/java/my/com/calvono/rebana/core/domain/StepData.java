/*
 * Embeddable step workflow record stored in the owning entity's table: the current state, plus the
 * id and time of the maker, checker, approver and rejector, and a step comment.
 */
package my.com.calvono.rebana.core.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class StepData {

	/**
	 * Stored as the enum ordinal, so reordering StepState would change the meaning of saved rows;
	 * DRAFT has ordinal 0, which matches the column default.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "SD_ST", columnDefinition="smallint default 0", nullable = false)
	private StepState	state = StepState.DRAFT;

	/**
	 * Each role has an id and timestamp pair; both are nullable until that role acts.
	 */
	@Column(name = "MK_ID")				// Maker ID
	private Long		makerId;

	@Column(name = "MK_TS")				// Maker Timestamp
	private Timestamp	makerTs;

	@Column(name = "CK_ID")				// Checker ID
	private Long		checkerId;

	@Column(name = "CK_TS")				// Checker Timestamp
	private Timestamp	checkerTs;

	@Column(name = "AV_ID")				// Approver ID
	private Long		approverId;

	@Column(name = "AV_TS")				// Approver Timestamp
	private Timestamp	approverTs;

	@Column(name = "RJ_ID")				// Rejector ID
	private Long		rejectorId;

	@Column(name = "RJ_TS")				// Rejector Timestamp
	private Timestamp	rejectorTs;

	/**
	 * Comments longer than 2000 characters do not fit this column.
	 */
	@Column(name = "SD_COMMENT", length = 2000) // Step comment
	private String		comment;
}
