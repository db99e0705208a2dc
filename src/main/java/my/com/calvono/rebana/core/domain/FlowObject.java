/*
 * Contract for a MetaObject that moves through a flow, carrying reference and source numbers, a
 * description, separate comments for removal and cancellation, and its Flowdata.
 */
package my.com.calvono.rebana.core.domain;

public interface FlowObject extends MetaObject {
	
	public String getReferenceNo();

	public void setReferenceNo(String referenceNo);
	
	public String getSourceNo();
	
	public void setSourceNo(String sourceNo);
	
	public String getDescription();
	
	public void setDescription(String description);
	
	/**
	 * The removal and cancellation comments are kept apart, so each keeps its own reason.
	 */
	public String getRemoveComment();
	
	public void setRemoveComment(String removeComment);
	
	public String getCancelComment();
	
	public void setCancelComment(String cancelComment);
	
	public Flowdata getFlowdata();
	
	public void setFlowdata(Flowdata flowdata);
	
	

}
