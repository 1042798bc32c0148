/*
 * Holds a billing summary for a date range: a list of service invoke records, a total cost, a
 * total invoke count and an offset, written as JAXB XML by field access and described for Swagger.
 * It is a plain data holder, so each getter returns the stored reference or value and each setter
 * replaces it, with no validation and no derived values.
 */
package io.toro.integrate.core.permissions.model.search;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * MonitorBill is a result from the monitoring system.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorBill {

    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Start Date")
    private Date startDate;

    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "End Date")
    private Date endDate;

    /**
     * Starts as an empty list, so a bean made by the no-arg constructor returns an empty list here
     * rather than null. The full constructor and the setter store whatever list they are given,
     * null included.
     */
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Service Invokes")
    private List<ServiceInvoke> serviceInvokes = new ArrayList<ServiceInvoke>();

    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Total Cost")
    private double cost;

    /**
     * Stored on its own rather than computed from serviceInvokes, so nothing ties it to that
     * list's size.
     */
    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "Total number of service invokes for given time period")
    private long totalServiceInvokes;

    @XmlElement(defaultValue = "")
    @ApiModelProperty(required = true, value = "The offset")
    private int start;

    public MonitorBill() {
    }

    /**
     * The parameter order differs from the field order because start sits between endDate and
     * serviceInvokes, so positional calls must follow this signature.
     */
    public MonitorBill(Date startDate, Date endDate, int start, List<ServiceInvoke> serviceInvokes, double cost, long totalServiceInvokes) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.serviceInvokes = serviceInvokes;
        this.cost = cost;
        this.start = start;
        this.totalServiceInvokes = totalServiceInvokes;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<ServiceInvoke> getServiceInvokes() {
        return serviceInvokes;
    }

    public void setServiceInvokes(List<ServiceInvoke> serviceInvokes) {
        this.serviceInvokes = serviceInvokes;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public long getTotalServiceInvokes() {
        return totalServiceInvokes;
    }

    /**
     * The parameter name rows does not change the meaning: the value becomes totalServiceInvokes.
     */
    public void setTotalServiceInvokes(long rows) {
        this.totalServiceInvokes = rows;
    }

    @Override
    public String toString() {
        return "MonitorBill{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                ", serviceInvokes=" + serviceInvokes +
                ", cost=" + cost +
                ", totalServiceInvokes=" + totalServiceInvokes +
                '}';
    }
}
