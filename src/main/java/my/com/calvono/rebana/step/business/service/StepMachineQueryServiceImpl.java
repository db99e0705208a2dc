package my.com.calvono.rebana.step.business.service;

import java.util.List;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.step.domain.StepMachineBinding;
import my.com.calvono.rebana.step.domain.StepTransitionLogEntity;
import my.com.calvono.rebana.step.domain.dao.StepTransitionLogDao;

import org.springframework.transaction.annotation.Transactional;

/**
 * Default {@link StepMachineQueryService} — answers read-side questions through the machine executor
 * and the transition log.
 */
public class StepMachineQueryServiceImpl implements StepMachineQueryService {

    private final StepMachineExecutor executor;
    private final StepTransitionLogDao logDao;

    /**
     * Constructs the query service.
     *
     * @param executor the machine executor (used for enumerating available events)
     * @param logDao   the transition-log data access object
     */
    public StepMachineQueryServiceImpl(StepMachineExecutor executor, StepTransitionLogDao logDao) {
        this.executor = executor;
        this.logDao = logDao;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> List<String> availableEvents(StepMachineBinding<T, S, E> binding,
        Long subjectId) {
        // Delegates to the executor so both services share one rule for which events apply; only
        // enum names leave this layer.
        return executor.availableEvents(binding, subjectId).stream()
            .map(Enum::name)
            .toList();
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public List<StepTransitionLogEntity> findTransitions(String machineCode, Long subjectId) {
        // Order of entries is whatever the log DAO returns for this machine and subject.
        return logDao.findBySubject(machineCode, subjectId);
    }
}
