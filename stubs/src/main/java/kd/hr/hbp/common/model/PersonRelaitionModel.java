package kd.hr.hbp.common.model;

import java.util.Date;

/** Stand-in for the HR base platform: one person-role assignment to be made. */
public class PersonRelaitionModel {

    private String source;
    private Long roleId;
    private Long person;
    private Date effectDate;
    private Long depEmp;
    private Long cmpEmp;
    private Long employee;

    public PersonRelaitionModel(String source, Long roleId, Long person, Date effectDate, Long depEmp, Long cmpEmp, Long employee) {
        this.source = source;
        this.roleId = roleId;
        this.person = person;
        this.effectDate = effectDate;
        this.depEmp = depEmp;
        this.cmpEmp = cmpEmp;
        this.employee = employee;
    }

    public String getSource() {
        return source;
    }

    public Long getRoleId() {
        return roleId;
    }

    public Long getPerson() {
        return person;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public Long getDepEmp() {
        return depEmp;
    }

    public Long getCmpEmp() {
        return cmpEmp;
    }

    public Long getEmployee() {
        return employee;
    }
}
