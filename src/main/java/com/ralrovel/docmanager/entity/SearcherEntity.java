/*
 * Serializable record of one transfer or holding step for a file. It holds string fields for
 * courts, parties, contact and times, a nullable vol, an itemtype code and a timeline value. Each
 * getter and setter maps directly onto one field. timeline has a getter but no setter, so code
 * that fills the object only through setters leaves it at 0.
 */
package com.ralrovel.docmanager.entity;

import java.io.Serializable;

/**
 * 卷宗流转/持有记录; vol可为null, itemtype: 1持有人 2汇封人 3EMS运输
 */
public class SearcherEntity implements Serializable {

    private String ajbs;
    private String fycode;
    private String lztitle;
    /**
     * Integer rather than int, so an absent value stays null; callers must check for null before
     * unboxing it.
     */
    private Integer vol;
    private String clock;
    private String from;
    private String to;
    private String name;
    private String grad;
    private String fyname;
    private String phone;
    private String date;
    private String owntime;
    /**
     * A primitive, so an unset value reads as 0, which matches none of the documented codes.
     */
    private int itemtype;
    private String orderno;
    /**
     * Has no setter; the only way to read it is getTimeline.
     */
    private long timeline;

    public String getAjbs() {
        return ajbs;
    }

    public void setAjbs(String ajbs) {
        this.ajbs = ajbs;
    }

    public String getFycode() {
        return fycode;
    }

    public void setFycode(String fycode) {
        this.fycode = fycode;
    }

    public String getLztitle() {
        return lztitle;
    }

    public void setLztitle(String lztitle) {
        this.lztitle = lztitle;
    }

    public Integer getVol() {
        return vol;
    }

    public void setVol(Integer vol) {
        this.vol = vol;
    }

    public String getClock() {
        return clock;
    }

    public void setClock(String clock) {
        this.clock = clock;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrad() {
        return grad;
    }

    public void setGrad(String grad) {
        this.grad = grad;
    }

    public String getFyname() {
        return fyname;
    }

    public void setFyname(String fyname) {
        this.fyname = fyname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOwntime() {
        return owntime;
    }

    public void setOwntime(String owntime) {
        this.owntime = owntime;
    }

    public int getItemtype() {
        return itemtype;
    }

    public void setItemtype(int itemtype) {
        this.itemtype = itemtype;
    }

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public long getTimeline() {
        return timeline;
    }
}
