/*
 * Implements CommonService by handing every call to the DAO for the matching record type, inside a
 * Spring transaction declared on the class. Search and count methods turn the caller's filter into
 * a %-wrapped pattern before the DAO sees it, so a list page and its total are built from the same
 * pattern. Save, update and remove pass the entity along with the current user from
 * SecurityService, then flush the EntityManager so the SQL runs before the method returns.
 */
package my.com.calvono.rebana.common.business.service;

import jakarta.persistence.EntityManager;

import java.util.List;

import my.com.calvono.rebana.common.domain.dao.CountryCodeDao;
import my.com.calvono.rebana.common.domain.dao.DepartmentDao;
import my.com.calvono.rebana.common.domain.dao.DistrictCodeDao;
import my.com.calvono.rebana.common.domain.dao.PositionCodeDao;
import my.com.calvono.rebana.common.domain.dao.StateCodeDao;
import my.com.calvono.rebana.common.domain.model.CountryCodeEntity;
import my.com.calvono.rebana.common.domain.model.DepartmentEntity;
import my.com.calvono.rebana.common.domain.model.DistrictCodeEntity;
import my.com.calvono.rebana.common.domain.model.PositionCodeEntity;
import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CommonServiceImpl implements CommonService {

    private static final int PAGE_SIZE = 20;

    /**
     * This field is used only for flushing; all reads and writes go through the DAOs.
     */
    private final EntityManager entityManager;
    private final SecurityService securityService;
    private final StateCodeDao stateCodeDao;
    private final CountryCodeDao countryCodeDao;
    private final DistrictCodeDao districtCodeDao;
    private final DepartmentDao departmentDao;
    private final PositionCodeDao positionCodeDao;

    /**
     * Spring injects every collaborator through this single constructor, and the final fields mean
     * none of them can be replaced after construction.
     */
    public CommonServiceImpl(EntityManager entityManager, SecurityService securityService,
                             StateCodeDao stateCodeDao, CountryCodeDao countryCodeDao, DistrictCodeDao districtCodeDao,
                             DepartmentDao departmentDao, PositionCodeDao positionCodeDao) {
        this.entityManager = entityManager;
        this.securityService = securityService;
        this.stateCodeDao = stateCodeDao;
        this.countryCodeDao = countryCodeDao;
        this.districtCodeDao = districtCodeDao;
        this.departmentDao = departmentDao;
        this.positionCodeDao = positionCodeDao;
    }

    @Override
    public StateCodeEntity findStateCodeById(Long id) {
        return this.stateCodeDao.findById(id);
    }

    @Override
    public StateCodeEntity findStateCodeByCode(String code) {
        return this.stateCodeDao.findByCode(code);
    }

    @Override
    public List<StateCodeEntity> findStateCodes(String filter, int offset, int limit) {
        // A null filter is treated as empty, so the pattern becomes "%%", while a filter of "KL"
        // becomes "%KL%". Every search and count method here builds the pattern the same way, so
        // findStateCodes and countStateCode given the same filter see identical patterns.
        return this.stateCodeDao.findAll("%" + (filter == null ? "" : filter) + "%", offset, limit);
    }

    @Override
    public Integer countStateCode(String filter) {
        // A caller's own % or _ characters are passed through unescaped inside the wrapping, so
        // they reach the DAO as part of the pattern.
        return this.stateCodeDao.count("%" + (filter == null ? "" : filter) + "%");
    }

    @Override
    public void saveStateCode(StateCodeEntity e) {
        // The current user is looked up on every write rather than held in a field.
        this.stateCodeDao.save(e, this.securityService.getCurrentUser());
        // Flushing makes the pending insert run now, so a constraint violation or other database
        // error is thrown from this method rather than later at commit.
        this.entityManager.flush();
    }

    @Override
    public void updateStateCode(StateCodeEntity e) {
        this.stateCodeDao.update(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void removeStateCode(StateCodeEntity e) {
        // The steps follow the same order as save: the DAO call queues the change and the flush
        // then executes it. Swapping them would flush before the removal exists and leave it until
        // commit.
        this.stateCodeDao.remove(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public CountryCodeEntity findCountryCodeById(Long id) {
        return this.countryCodeDao.findById(id);
    }

    @Override
    public CountryCodeEntity findCountryCodeByCode(String code) {
        return this.countryCodeDao.findByCode(code);
    }

    @Override
    public List<CountryCodeEntity> findCountryCodes(String filter, int offset, int limit) {
        return this.countryCodeDao.findAll("%" + (filter == null ? "" : filter) + "%", offset, limit);
    }

    @Override
    public Integer countCountryCode(String filter) {
        return this.countryCodeDao.count("%" + (filter == null ? "" : filter) + "%");
    }

    @Override
    public void saveCountryCode(CountryCodeEntity e) {
        this.countryCodeDao.save(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void updateCountryCode(CountryCodeEntity e) {
        this.countryCodeDao.update(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void removeCountryCode(CountryCodeEntity e) {
        this.countryCodeDao.remove(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public DistrictCodeEntity findDistrictCodeById(Long id) {
        return this.districtCodeDao.findById(id);
    }

    @Override
    public DistrictCodeEntity findDistrictCodeByCode(String code) {
        return this.districtCodeDao.findByCode(code);
    }

    @Override
    public List<DistrictCodeEntity> findDistrictCodes(String filter, int offset, int limit) {
        return this.districtCodeDao.findAll("%" + (filter == null ? "" : filter) + "%", offset, limit);
    }

    @Override
    public List<DistrictCodeEntity> findDistrictCodesByState(StateCodeEntity state, String filter, int offset, int limit) {
        // The state is passed as an entity, not an id. The filter gets the same %-wrapping as the
        // unscoped district search, so this call and countDistrictCodeByState agree on the same
        // state and filter.
        return this.districtCodeDao.findByState(state, "%" + (filter == null ? "" : filter) + "%", offset, limit);
    }

    @Override
    public Integer countDistrictCode(String filter) {
        return this.districtCodeDao.count("%" + (filter == null ? "" : filter) + "%");
    }

    @Override
    public Integer countDistrictCodeByState(StateCodeEntity state, String filter) {
        return this.districtCodeDao.countByState(state, "%" + (filter == null ? "" : filter) + "%");
    }

    @Override
    public void saveDistrictCode(DistrictCodeEntity e) {
        this.districtCodeDao.save(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void updateDistrictCode(DistrictCodeEntity e) {
        this.districtCodeDao.update(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void removeDistrictCode(DistrictCodeEntity e) {
        this.districtCodeDao.remove(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public DepartmentEntity findDepartmentById(Long id) {
        return this.departmentDao.findById(id);
    }

    @Override
    public DepartmentEntity findDepartmentByCode(String code) {
        return this.departmentDao.findByCode(code);
    }

    @Override
    public List<DepartmentEntity> findDepartments(String filter, int offset, int limit) {
        return this.departmentDao.findAll("%" + (filter == null ? "" : filter) + "%", offset, limit);
    }

    @Override
    public Integer countDepartment(String filter) {
        return this.departmentDao.count("%" + (filter == null ? "" : filter) + "%");
    }

    @Override
    public boolean isDepartmentExists(String code) {
        // Unlike the other lookups, this answers only whether the code is present, without loading
        // the entity for the caller.
        return this.departmentDao.existsByCode(code);
    }

    @Override
    public void saveDepartment(DepartmentEntity e) {
        this.departmentDao.save(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void updateDepartment(DepartmentEntity e) {
        this.departmentDao.update(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void removeDepartment(DepartmentEntity e) {
        this.departmentDao.remove(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public PositionCodeEntity findPositionCodeById(Long id) {
        return this.positionCodeDao.findById(id);
    }

    @Override
    public PositionCodeEntity findPositionCodeByCode(String code) {
        return this.positionCodeDao.findByCode(code);
    }

    @Override
    public List<PositionCodeEntity> findPositionCodes(String filter, int offset, int limit) {
        // This uses the same filter rule as the other searches, so null and an empty filter
        // produce the same pattern and give the same results.
        return this.positionCodeDao.findAll("%" + (filter == null ? "" : filter) + "%", offset, limit);
    }

    @Override
    public Integer countPositionCode(String filter) {
        return this.positionCodeDao.count("%" + (filter == null ? "" : filter) + "%");
    }

    @Override
    public void savePositionCode(PositionCodeEntity e) {
        this.positionCodeDao.save(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void updatePositionCode(PositionCodeEntity e) {
        this.positionCodeDao.update(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }

    @Override
    public void removePositionCode(PositionCodeEntity e) {
        // Because of the flush, a delete that the database rejects fails inside this call instead
        // of at commit.
        this.positionCodeDao.remove(e, this.securityService.getCurrentUser());
        this.entityManager.flush();
    }
}
