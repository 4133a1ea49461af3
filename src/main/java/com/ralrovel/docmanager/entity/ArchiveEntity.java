/*
 * Serializable data holder for one archive record: eighteen private fields, each with a plain
 * getter and setter and no validation, so instances can be passed between components as
 * Serializable.
 */
package com.ralrovel.docmanager.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding or changing
 * fields changes it and stops older serialized copies from reading back.
 */
public class ArchiveEntity implements Serializable {

    private int id;
    private String fycode;
    private String orderid;
    private String compcode;
    private String orderno;
    private String ajbs;
    private String yajbs;
    /**
     * Typed as Object, so its content is not fixed here; serializing the entity requires whatever
     * is stored to be Serializable too, or writeObject throws NotSerializableException.
     */
    private Object caseinfo;
    private String jz;
    private String jzno;
    /**
     * Held as a String, so any numeric use needs parsing by the caller.
     */
    private String jzcount;
    private String userid;
    /**
     * An int flag that reads 0 until set.
     */
    private int isvoid;
    /**
     * Times are kept as plain strings; this class applies no format or parsing.
     */
    private String createtime;
    private String updatetime;
    /**
     * An int flag like isvoid, 0 when never set.
     */
    private int isdel;
    private String deltime;
    /**
     * Defaults to 0; setRank stores any int without a range check.
     */
    private int rank;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFycode() {
        return fycode;
    }

    public void setFycode(String fycode) {
        this.fycode = fycode;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getCompcode() {
        return compcode;
    }

    public void setCompcode(String compcode) {
        this.compcode = compcode;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public String getAjbs() {
        return ajbs;
    }

    public void setAjbs(String ajbs) {
        this.ajbs = ajbs;
    }

    public String getYajbs() {
        return yajbs;
    }

    public void setYajbs(String yajbs) {
        this.yajbs = yajbs;
    }

    public Object getCaseinfo() {
        return caseinfo;
    }

    /**
     * Stores the reference as given; no copy is made.
     */
    public void setCaseinfo(Object caseinfo) {
        this.caseinfo = caseinfo;
    }

    public String getJz() {
        return jz;
    }

    public void setJz(String jz) {
        this.jz = jz;
    }

    public String getJzno() {
        return jzno;
    }

    public void setJzno(String jzno) {
        this.jzno = jzno;
    }

    public String getJzcount() {
        return jzcount;
    }

    public void setJzcount(String jzcount) {
        this.jzcount = jzcount;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public int getIsvoid() {
        return isvoid;
    }

    public void setIsvoid(int isvoid) {
        this.isvoid = isvoid;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public int getIsdel() {
        return isdel;
    }

    public void setIsdel(int isdel) {
        this.isdel = isdel;
    }

    public String getDeltime() {
        return deltime;
    }

    public void setDeltime(String deltime) {
        this.deltime = deltime;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
