/*
 * Base API value object carrying an entity's id, its created, modified and deleted timestamps, and
 * its metadata state; Lombok generates accessors, equals and hashCode.
 */
package my.com.calvono.rebana.core.api.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

@Data
public abstract class MetaObjectVo {

	private Long id;
	
	/**
	 * Spring binds these dates from ISO date-time text, for example in request parameters.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date createdDate;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date modifiedDate;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date deletedDate;

	/**
	 * Jackson writes the enum as its ordinal, so INACTIVE becomes 0 and ACTIVE becomes 1.
	 */
	@JsonFormat(shape = JsonFormat.Shape.NUMBER)
	private MetaStateVe metaState;
	
}
