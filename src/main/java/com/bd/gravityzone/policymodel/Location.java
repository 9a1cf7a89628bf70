/*
 * Holds a geographic point as a longitude and latitude pair of doubles.
 */
package com.bd.gravityzone.policymodel;

public class Location {
    public double longitude;
    public double latitude;
}
