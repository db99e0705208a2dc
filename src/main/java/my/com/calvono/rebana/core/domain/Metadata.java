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
 * Audit columns embedded in every entity: who created, modified and deleted the row and when, and
 * whether the row is active.
 */
@Embeddable
@Getter
@Setter
public class Metadata implements Serializable {

	/**
	 * Left null when the caller saves with no user. GenericDao.save fills this column and the
	 * created time.
	 */
	@Column(name = "C_ID")				// Creator ID
	private Long		creatorId;

	@Column(name = "C_TS")				// Created Timestamp
	private Timestamp	createdDate;

	@Column(name = "M_ID")				// Modifier ID
	private Long		modifierId;

	@Column(name = "M_TS")				// Modified Timestamp
	private Timestamp	modifiedDate;

	/**
	 * GenericDao.remove deletes the row outright and does not fill these two columns.
	 */
	@Column(name = "D_ID")				// Deleter ID
	private Long		deleterId;

	@Column(name = "D_TS")				// Deleted Timestamp
	private Timestamp	deletedDate;

	/**
	 * Stored as the ordinal: INACTIVE is 0 and ACTIVE is 1.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "M_ST")				// Meta State
	private MetaState	state;
}
