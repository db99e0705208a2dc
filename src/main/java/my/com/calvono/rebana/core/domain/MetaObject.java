package my.com.calvono.rebana.core.domain;

import java.io.Serializable;

/**
 * Represents base metadata object for an enterprise application.
 *
 */
public interface MetaObject extends Serializable {

	/**
	 * May be null before the entity is persisted.
	 */
	public Long getId();
	
	public Metadata getMetadata();
	
	public void setMetadata(Metadata metadata);
}
