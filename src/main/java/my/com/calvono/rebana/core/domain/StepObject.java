/*
 * MetaObject that embeds StepData, its step workflow state and actor record.
 */
package my.com.calvono.rebana.core.domain;

public interface StepObject extends MetaObject {

	public StepData getStepdata();

	public void setStepdata(StepData stepdata);

}
