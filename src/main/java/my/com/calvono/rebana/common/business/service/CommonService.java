/*
 * Declares the operations for five kinds of reference records: state, country, district and
 * position codes, and departments. Each kind has the same set of calls: lookup by id, lookup by
 * code, a filtered page with offset and limit, a filtered count, and save, update and remove.
 * Districts can also be searched and counted within one state, and departments can be checked for
 * existence by code.
 */
package my.com.calvono.rebana.common.business.service;

import java.util.List;

import my.com.calvono.rebana.common.domain.model.CountryCodeEntity;
import my.com.calvono.rebana.common.domain.model.DepartmentEntity;
import my.com.calvono.rebana.common.domain.model.DistrictCodeEntity;
import my.com.calvono.rebana.common.domain.model.PositionCodeEntity;
import my.com.calvono.rebana.common.domain.model.StateCodeEntity;

public interface CommonService {
    StateCodeEntity findStateCodeById(Long id);

    StateCodeEntity findStateCodeByCode(String code);

    /**
     * The offset and limit select one page, and countStateCode with the same filter gives the
     * total needed to work out how many pages exist; the implementation accepts a null filter.
     */
    List<StateCodeEntity> findStateCodes(String filter, int offset, int limit);

    Integer countStateCode(String filter);

    void saveStateCode(StateCodeEntity e);

    void updateStateCode(StateCodeEntity e);

    void removeStateCode(StateCodeEntity e);

    CountryCodeEntity findCountryCodeById(Long id);

    CountryCodeEntity findCountryCodeByCode(String code);

    List<CountryCodeEntity> findCountryCodes(String filter, int offset, int limit);

    Integer countCountryCode(String filter);

    void saveCountryCode(CountryCodeEntity e);

    void updateCountryCode(CountryCodeEntity e);

    void removeCountryCode(CountryCodeEntity e);

    DistrictCodeEntity findDistrictCodeById(Long id);

    DistrictCodeEntity findDistrictCodeByCode(String code);

    List<DistrictCodeEntity> findDistrictCodes(String filter, int offset, int limit);

    /**
     * Works like findDistrictCodes but scoped to the given state; countDistrictCodeByState with
     * the same state and filter gives the matching total for paging.
     */
    List<DistrictCodeEntity> findDistrictCodesByState(StateCodeEntity state, String filter, int offset, int limit);

    Integer countDistrictCode(String filter);

    Integer countDistrictCodeByState(StateCodeEntity state, String filter);

    void saveDistrictCode(DistrictCodeEntity e);

    void updateDistrictCode(DistrictCodeEntity e);

    void removeDistrictCode(DistrictCodeEntity e);

    DepartmentEntity findDepartmentById(Long id);

    DepartmentEntity findDepartmentByCode(String code);

    List<DepartmentEntity> findDepartments(String filter, int offset, int limit);

    Integer countDepartment(String filter);

    /**
     * Returns a plain boolean, where findDepartmentByCode returns the entity itself.
     */
    boolean isDepartmentExists(String code);

    void saveDepartment(DepartmentEntity e);

    void updateDepartment(DepartmentEntity e);

    void removeDepartment(DepartmentEntity e);

    PositionCodeEntity findPositionCodeById(Long id);

    PositionCodeEntity findPositionCodeByCode(String code);

    List<PositionCodeEntity> findPositionCodes(String filter, int offset, int limit);

    Integer countPositionCode(String filter);

    void savePositionCode(PositionCodeEntity e);

    void updatePositionCode(PositionCodeEntity e);

    void removePositionCode(PositionCodeEntity e);
}
