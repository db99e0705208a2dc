package my.com.calvono.rebana.example;

import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.step.business.statemachine.StepActionSupport;

import org.springframework.statemachine.StateContext;

/**
 * Stamps the submitter and the submission time on the subject; a subject without a title is
 * refused, which leaves it in DRAFT.
 */
public class ExampleStepSubmitAction extends StepActionSupport<ExampleStepEntity, ExampleStepState, ExampleStepEvent> {

    @Override
    protected void doExecute(StateContext<ExampleStepState, ExampleStepEvent> context) {
        ExampleStepEntity subject = subject(context);
        // A blank title counts as missing.
        if (subject.getTitle() == null || subject.getTitle().isBlank()) {
            throw new IllegalArgumentException("A request needs a title to be submitted");
        }
        UserEntity actor = actor(context);
        // With no acting user, the submitter is set to null rather than refused.
        subject.setSubmitterId(actor != null ? actor.getId() : null);
        subject.setSubmittedDate(now(context));
    }
}
