package com.bd.gravityzone.policymodel;

/** A console task to run on the device. */
public class Task {
    public int type;
    public String polid;
}
