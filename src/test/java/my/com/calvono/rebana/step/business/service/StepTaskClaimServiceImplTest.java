/*
 * Checks that two overlapping claims on one task cannot both succeed. Two fresh users are each
 * routed to the example machine's SUBMITTED state, and a submitted subject is saved. Ann then
 * claims inside a background transaction that stays open, while Ben claims from the test thread
 * and must get StepClaimConflictException. A CountDownLatch makes sure Ben claims only after Ann's
 * claim has been made but before it is committed.
 */
package my.com.calvono.rebana.step.business.service;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.example.ExampleStepConfig;
import my.com.calvono.rebana.example.ExampleStepDao;
import my.com.calvono.rebana.example.ExampleStepEntity;
import my.com.calvono.rebana.example.ExampleStepState;
import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.step.domain.StepRouterEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class StepTaskClaimServiceImplTest extends ExampleHostTest {

    private static final int SUBMITTED = ExampleStepState.SUBMITTED.ordinal();

    @Autowired
    StepTaskClaimService claimService;
    @Autowired
    StepRouterService routerService;
    @Autowired
    IdentityService identityService;
    @Autowired
    ExampleStepDao dao;
    @Autowired
    PlatformTransactionManager transactionManager;

    @AfterEach
    void clearUser() {
        // This clears only the test thread's context, which is Ben's. Ann's was set on a pool
        // thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void claimThatLosesARaceIsAConflict() throws Exception {
        String ann = routedUser();
        String ben = routedUser();
        ExampleStepEntity subject = new ExampleStepEntity();
        subject.getStepData().setState(ExampleStepState.SUBMITTED);
        // One TransactionTemplate serves both threads. Spring documents its instances as
        // thread-safe, and each call runs a separate transaction.
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        tx.executeWithoutResult(s -> dao.save(subject, null));

        // Ann's claim stays uncommitted while Ben claims: Ben sees no claim, and his insert waits
        // on the index of active claims until Ann commits.
        CountDownLatch annClaimed = new CountDownLatch(1);
        // runAsync runs on the common ForkJoinPool, so Ann's identity has to be set on that
        // thread.
        CompletableFuture<Void> annDone = CompletableFuture.runAsync(() -> {
            actAs(ann);
            tx.executeWithoutResult(s -> {
                claimService.claim(ExampleStepConfig.MACHINE_CODE, subject.getId(), SUBMITTED);
                // The latch is released inside the transaction, right after the claim and before
                // the commit.
                annClaimed.countDown();
                try {
                    // The two-second sleep keeps Ann's transaction open while Ben's claim runs
                    // against it.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            });
        });
        annClaimed.await();
        actAs(ben);
        assertThatThrownBy(() -> claimService.claim(ExampleStepConfig.MACHINE_CODE, subject.getId(), SUBMITTED))
                .isInstanceOf(StepClaimConflictException.class);
        // Waits for Ann's transaction to finish. Any failure on her side resurfaces here, wrapped
        // in an ExecutionException.
        annDone.get();
    }

    /**
     * Creates a user with password "pw" and routes the example machine's SUBMITTED state straight
     * to that user as principal. Returns the username for actAs.
     */
    private String routedUser() {
        UserEntity user = new UserEntity();
        user.setName(unique("claimant"));
        user.setRealName(user.getName());
        user.setPassword("pw");
        identityService.saveUser(user);
        StepRouterEntity route = new StepRouterEntity();
        route.setMachineCode(ExampleStepConfig.MACHINE_CODE);
        route.setState(SUBMITTED);
        route.setPrincipal(user);
        routerService.saveRoute(route);
        return user.getName();
    }

    private static void actAs(String name) {
        // SecurityContextHolder is thread-local by default, so this sets the user only for the
        // calling thread. The token carries a name but no credentials or authorities.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(name, null, List.of()));
    }
}
