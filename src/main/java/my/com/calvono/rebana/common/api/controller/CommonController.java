/*
 * Exposes REST endpoints under /api/common for paged lookup of state, country, district,
 * department and position codes, plus create, update and delete for departments and position
 * codes. Each handler passes request values to CommonService and hands the resulting entities to
 * CommonTransformer, which turns them into value objects for the response. Write handlers instead
 * build or load an entity, copy fields from the request body, and reply with an ApplicationSuccess
 * marker. The class-level @Transactional makes each request run in one transaction, so a lookup
 * and the save, update or remove after it share it.
 */
package my.com.calvono.rebana.common.api.controller;

import java.util.List;

import my.com.calvono.rebana.common.api.vo.CountryCodeVo;
import my.com.calvono.rebana.common.api.vo.DepartmentVo;
import my.com.calvono.rebana.common.api.vo.DistrictCodeVo;
import my.com.calvono.rebana.common.api.vo.PositionCodeVo;
import my.com.calvono.rebana.common.api.vo.StateCodeVo;
import my.com.calvono.rebana.common.business.service.CommonService;
import my.com.calvono.rebana.common.domain.model.DepartmentEntity;
import my.com.calvono.rebana.common.domain.model.PositionCodeEntity;
import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.core.api.vo.ApplicationSuccess;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Transactional
@RequestMapping("/api/common")
public class CommonController {

    /**
     * Fixed page length for every list endpoint; page n maps to offset n * 20, so page 2 starts at
     * row 40.
     */
    private static final int PAGE_SIZE = 20;
    private final CommonService commonService;
    private final CommonTransformer commonTransformer;

    public CommonController(final CommonService commonService, final CommonTransformer commonTransformer) {
        this.commonService = commonService;
        this.commonTransformer = commonTransformer;
    }

    @GetMapping("/state-codes")
    public List<StateCodeVo> listStateCodes(@RequestParam(required = false) final String filter, @RequestParam(defaultValue = "0") final Integer page) {
        // page defaults to 0 when omitted, giving offset 0 and the first 20 rows.
        final int offset = page * PAGE_SIZE;
        return commonTransformer.toStateCodeVos(commonService.findStateCodes(filter, offset, PAGE_SIZE));
    }

    @GetMapping("/state-codes/{code}")
    public StateCodeVo getStateCode(@PathVariable final String code) {
        return commonTransformer.toStateCodeVo(commonService.findStateCodeByCode(code));
    }

    @GetMapping("/country-codes")
    public List<CountryCodeVo> listCountryCodes(@RequestParam(required = false) final String filter, @RequestParam(defaultValue = "0") final Integer page) {
        final int offset = page * PAGE_SIZE;
        return commonTransformer.toCountryCodeVos(commonService.findCountryCodes(filter, offset, PAGE_SIZE));
    }

    @GetMapping("/country-codes/{code}")
    public CountryCodeVo getCountryCode(@PathVariable final String code) {
        return commonTransformer.toCountryCodeVo(commonService.findCountryCodeByCode(code));
    }

    @GetMapping("/district-codes")
    public List<DistrictCodeVo> listDistrictCodes(@RequestParam(required = false) final String filter,
                                                  @RequestParam(required = false) final String stateCode,
                                                  @RequestParam(defaultValue = "0") final Integer page) {
        final int offset = page * PAGE_SIZE;
        // With a stateCode, the state entity is resolved first and the district search is limited
        // to it; without one, the filter runs over all districts.
        if (stateCode != null) {
            final StateCodeEntity state = commonService.findStateCodeByCode(stateCode);
            return commonTransformer.toDistrictCodeVos(commonService.findDistrictCodesByState(state, filter, offset, PAGE_SIZE));
        }
        return commonTransformer.toDistrictCodeVos(commonService.findDistrictCodes(filter, offset, PAGE_SIZE));
    }

    @GetMapping("/district-codes/{code}")
    public DistrictCodeVo getDistrictCode(@PathVariable final String code) {
        return commonTransformer.toDistrictCodeVo(commonService.findDistrictCodeByCode(code));
    }

    @GetMapping("/departments")
    public List<DepartmentVo> listDepartments(@RequestParam(required = false) final String filter, @RequestParam(defaultValue = "0") final Integer page) {
        final int offset = page * PAGE_SIZE;
        return commonTransformer.toDepartmentVos(commonService.findDepartments(filter, offset, PAGE_SIZE));
    }

    @GetMapping("/departments/{code}")
    public DepartmentVo getDepartment(@PathVariable final String code) {
        return commonTransformer.toDepartmentVo(commonService.findDepartmentByCode(code));
    }

    @GetMapping("/departments/{code}/check")
    public Boolean checkDepartment(@PathVariable final String code) {
        // Returns the service's flag as the raw response body rather than wrapping it in a value
        // object.
        return commonService.isDepartmentExists(code);
    }

    @PostMapping("/departments")
    public ResponseEntity<?> saveDepartment(@RequestBody final DepartmentVo body) {
        // The code comes from the body here, while update and delete take it from the path.
        final DepartmentEntity e = new DepartmentEntity();
        e.setCode(body.getCode());
        e.setDescription(body.getDescription());
        e.setDirectorTitle(body.getDirectorTitle());
        // Optional flags and numbers are copied only when sent, so omitted ones keep whatever the
        // new entity starts with.
        if (body.getAccountDepartment() != null) e.setAccountDepartment(body.getAccountDepartment());
        if (body.getVirtualDepartment() != null) e.setVirtualDepartment(body.getVirtualDepartment());
        // parentId is turned into the parent entity through the service before saving.
        if (body.getParentId() != null) e.setParent(commonService.findDepartmentById(body.getParentId()));
        if (body.getDeptOrder() != null) e.setDeptOrder(body.getDeptOrder());
        if (body.getDeptLevel() != null) e.setDeptLevel(body.getDeptLevel());
        commonService.saveDepartment(e);
        return ResponseEntity.ok(ApplicationSuccess.added());
    }

    @PutMapping("/departments/{code}")
    public ResponseEntity<?> updateDepartment(@PathVariable final String code, @RequestBody final DepartmentVo body) {
        // The path code selects the record and the body's code is never read, so an update cannot
        // rename a department.
        final DepartmentEntity e = commonService.findDepartmentByCode(code);
        // Description and director title are replaced even when the body sends null, which clears
        // them.
        e.setDescription(body.getDescription());
        e.setDirectorTitle(body.getDirectorTitle());
        if (body.getAccountDepartment() != null) e.setAccountDepartment(body.getAccountDepartment());
        if (body.getVirtualDepartment() != null) e.setVirtualDepartment(body.getVirtualDepartment());
        // Unlike the other optional fields, the parent is always reassigned: leaving out parentId
        // detaches the department from its parent.
        e.setParent(body.getParentId() != null ? commonService.findDepartmentById(body.getParentId()) : null);
        if (body.getDeptOrder() != null) e.setDeptOrder(body.getDeptOrder());
        if (body.getDeptLevel() != null) e.setDeptLevel(body.getDeptLevel());
        commonService.updateDepartment(e);
        return ResponseEntity.ok(ApplicationSuccess.updated());
    }

    @DeleteMapping("/departments/{code}")
    public ResponseEntity<?> removeDepartment(@PathVariable final String code) {
        // The entity is loaded by code first and that instance is passed to the service for
        // removal.
        final DepartmentEntity e = commonService.findDepartmentByCode(code);
        commonService.removeDepartment(e);
        return ResponseEntity.ok(ApplicationSuccess.removed());
    }

    @GetMapping("/position-codes")
    public List<PositionCodeVo> listPositionCodes(@RequestParam(required = false) final String filter, @RequestParam(defaultValue = "0") final Integer page) {
        final int offset = page * PAGE_SIZE;
        return commonTransformer.toPositionCodeVos(commonService.findPositionCodes(filter, offset, PAGE_SIZE));
    }

    @GetMapping("/position-codes/{code}")
    public PositionCodeVo getPositionCode(@PathVariable final String code) {
        return commonTransformer.toPositionCodeVo(commonService.findPositionCodeByCode(code));
    }

    @PostMapping("/position-codes")
    public ResponseEntity<?> savePositionCode(@RequestBody final PositionCodeVo body) {
        final PositionCodeEntity e = new PositionCodeEntity();
        e.setCode(body.getCode());
        e.setDescription(body.getDescription());
        e.setGrade(body.getGrade());
        commonService.savePositionCode(e);
        return ResponseEntity.ok(ApplicationSuccess.added());
    }

    @PutMapping("/position-codes/{code}")
    public ResponseEntity<?> updatePositionCode(@PathVariable final String code, @RequestBody final PositionCodeVo body) {
        // The code again comes from the path; description and grade are overwritten as sent, nulls
        // included.
        final PositionCodeEntity e = commonService.findPositionCodeByCode(code);
        e.setDescription(body.getDescription());
        e.setGrade(body.getGrade());
        commonService.updatePositionCode(e);
        return ResponseEntity.ok(ApplicationSuccess.updated());
    }

    @DeleteMapping("/position-codes/{code}")
    public ResponseEntity<?> removePositionCode(@PathVariable final String code) {
        final PositionCodeEntity e = commonService.findPositionCodeByCode(code);
        commonService.removePositionCode(e);
        return ResponseEntity.ok(ApplicationSuccess.removed());
    }
}
