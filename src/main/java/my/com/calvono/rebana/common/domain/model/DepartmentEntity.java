/*
 * Maps a department row in CNG_DPMT, including a link to a parent department in the same table,
 * ordering and level numbers, and embedded Metadata columns. Lombok generates a getter and setter
 * for each field.
 */
package my.com.calvono.rebana.common.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

/**
 * Class representing a department record.
 */
@Entity(name = "CngDepartment")
@Table(name = "CNG_DPMT")
public @Getter @Setter class DepartmentEntity implements MetaObject {

    /**
     * allocationSize 1 makes each insert take a single value from SQ_CNG_DPMT rather than
     * reserving a block.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_DPMT")
    @SequenceGenerator(name = "SQ_CNG_DPMT", sequenceName = "SQ_CNG_DPMT", allocationSize = 1)
    private Long id;

    /**
     * Unique column, so DepartmentDao.findByCode can get at most one row.
     */
    @NotNull
    @Column(name = "CODE", unique = true)
    private String code;

    @NotNull
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Column(name = "DIRECTOR_TITLE", length = 50)
    private String directorTitle;

    /**
     * Primitive booleans default to false and can never be null, which suits the non-nullable
     * ACCOUNT and VIRTUAL columns.
     */
    @Column(name = "ACCOUNT", nullable = false)
    private boolean accountDepartment = false;

    @Column(name = "VIRTUAL", nullable = false)
    private boolean virtualDepartment = false;

    /**
     * Loaded lazily, so reading the parent needs an open persistence context; a null parent leaves
     * PARENT_ID empty.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID", foreignKey = @ForeignKey(name = "FK_CNG_DPMT_PARENT"))
    private DepartmentEntity parent;

    /**
     * These defaults of 0 apply only to objects built in code; loaded rows take the column value,
     * which may be null.
     */
    @Column(name = "DEPT_ORDER")
    private Integer deptOrder = 0;

    @Column(name = "DEPT_LEVEL")
    private Integer deptLevel = 0;

    @Embedded
    private Metadata metadata;
}
