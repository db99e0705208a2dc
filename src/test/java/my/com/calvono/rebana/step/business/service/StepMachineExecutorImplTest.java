/*
 * Runs the step machine executor on the example binding, with entities and claims written through
 * their DAOs in committed transactions. The first test acts as admin and sends SUBMIT, then
 * APPROVE. It checks the stored subject, that the claim is gone, the single StepChangeEvent
 * published, the events offered in each state and the logged timeline. The second test shows that
 * both a refused event and a failing submit action leave the subject in DRAFT with nothing logged.
 * @RecordApplicationEvents lets the test read the events that were published during it. The
 * security context is cleared after each test.
 */
package my.com.calvono.rebana.step.business.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.core.api.StepChangeEvent;
import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.example.ExampleStepDao;
import my.com.calvono.rebana.example.ExampleStepEntity;
import my.com.calvono.rebana.example.ExampleStepEvent;
import my.com.calvono.rebana.example.ExampleStepState;
import my.com.calvono.rebana.identity.domain.dao.UserDao;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.step.domain.StepMachineBinding;
import my.com.calvono.rebana.step.domain.StepTaskClaimEntity;
import my.com.calvono.rebana.step.domain.StepTransitionLogEntity;
import my.com.calvono.rebana.step.domain.dao.StepTaskClaimDao;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Needed so that the injected ApplicationEvents holds the events published during each test.
 */
@RecordApplicationEvents
class StepMachineExecutorImplTest extends ExampleHostTest {

    @Autowired
    StepMachineExecutor executor;
    @Autowired
    StepMachineQueryService queryService;
    @Autowired
    StepMachineBinding<ExampleStepEntity, ExampleStepState, ExampleStepEvent> binding;
    @Autowired
    ExampleStepDao dao;
    @Autowired
    StepTaskClaimDao claimDao;
    @Autowired
    UserDao userDao;
    @Autowired
    PlatformTransactionManager transactionManager;
    @Autowired
    ApplicationEvents events;

    @AfterEach
    void clearUser() {
        // The authentication is held per thread, so clearing it stops one test's user from leaking
        // into the next test on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void eventMovesSubjectLogsReleasesClaimAndPublishes() {
        // The current user is given by name only. The executor then records that user's id as the
        // submitter and as the actor in the log.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));
        UserEntity admin = userDao.findByUsername("admin");
        ExampleStepEntity subject = save(unique("leave"));
        // The subject starts in DRAFT with an active claim by admin, so that the SUBMIT transition
        // can be seen releasing it.
        claim(subject.getId(), admin);

        // The variables map ends up in the log entry's detail, read back below as
        // "remarks=please".
        executor.sendEvent(binding, subject.getId(), ExampleStepEvent.SUBMIT, Map.of("remarks", "please"));

        ExampleStepEntity stored = dao.findById(subject.getId());
        assertThat(stored.getState()).isEqualTo(ExampleStepState.SUBMITTED);
        assertThat(stored.getSubmitterId()).isEqualTo(admin.getId());
        assertThat(stored.getSubmittedDate()).isNotNull();
        // The transition removed the claim: no active claim is left for this subject.
        assertThat(claimDao.findActive(binding.getMachineCode(), subject.getId())).isNull();
        // Exactly one change event was published for this subject, carrying DRAFT as the state it
        // left and SUBMITTED as the state it reached.
        assertThat(events.stream(StepChangeEvent.class).filter(e -> e.getEntity().getId().equals(subject.getId())))
                .singleElement()
                .satisfies(e -> assertThat(List.of(e.getFromState(), e.getToState()))
                        .containsExactly(ExampleStepState.DRAFT, ExampleStepState.SUBMITTED));
        // From SUBMITTED the machine offers exactly APPROVE and REJECT, in either order.
        assertThat(executor.availableEvents(binding, subject.getId()))
                .containsExactlyInAnyOrder(ExampleStepEvent.APPROVE, ExampleStepEvent.REJECT);

        executor.sendEvent(binding, subject.getId(), ExampleStepEvent.APPROVE, null);

        List<StepTransitionLogEntity> timeline = queryService.findTransitions(binding.getMachineCode(), subject.getId());
        // The timeline lists the transitions in the order they happened, by event name.
        assertThat(timeline).extracting(StepTransitionLogEntity::getEvent).containsExactly("SUBMIT", "APPROVE");
        assertThat(timeline.get(0)).satisfies(log -> {
            // States are logged as integers: 0 for DRAFT, which was left, and 1 for SUBMITTED.
            assertThat(List.of(log.getFromState(), log.getToState())).containsExactly(0, 1);
            assertThat(log.getActorId()).isEqualTo(admin.getId());
            assertThat(log.getDetail()).isEqualTo("remarks=please");
        });
        // After APPROVE no event is offered, and the query service agrees with the executor on
        // this.
        assertThat(queryService.availableEvents(binding, subject.getId())).isEmpty();
    }

    @Test
    void refusedEventAndFailingActionLeaveTheState() {
        // The subject has no title, so SUBMIT will reach its action and fail there.
        ExampleStepEntity subject = save(null);

        // APPROVE does not leave DRAFT.
        assertThatThrownBy(() -> executor.sendEvent(binding, subject.getId(), ExampleStepEvent.APPROVE, null))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("not allowed");
        // The submit action refuses a request without a title, and its error surfaces.
        assertThatThrownBy(() -> executor.sendEvent(binding, subject.getId(), ExampleStepEvent.SUBMIT, null))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("title");

        // Neither failure moved the subject or wrote a log row.
        assertThat(dao.findById(subject.getId()).getState()).isEqualTo(ExampleStepState.DRAFT);
        assertThat(queryService.findTransitions(binding.getMachineCode(), subject.getId())).isEmpty();
    }

    /**
     * Saves a subject in its default state. The title may be null. The id is set on the returned
     * instance.
     */
    private ExampleStepEntity save(String title) {
        ExampleStepEntity subject = new ExampleStepEntity();
        subject.setTitle(title);
        new TransactionTemplate(transactionManager).executeWithoutResult(s -> dao.save(subject, null));
        return subject;
    }

    /**
     * Writes an active claim on the subject in its DRAFT state, dated now and held by the given
     * user, and commits it before the executor runs.
     */
    private void claim(Long subjectId, UserEntity claimant) {
        StepTaskClaimEntity claim = new StepTaskClaimEntity();
        claim.setMachineCode(binding.getMachineCode());
        claim.setSubjectId(subjectId);
        claim.setState(ExampleStepState.DRAFT.ordinal());
        claim.setClaimant(claimant);
        claim.setClaimDate(new Date());
        new TransactionTemplate(transactionManager).executeWithoutResult(s -> claimDao.save(claim, claimant));
    }
}
