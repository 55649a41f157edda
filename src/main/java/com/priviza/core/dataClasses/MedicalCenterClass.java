/*
 * Plain holder of a medical center listing: name, category, city, contact details, hours,
 * services, description, cover bytes, float latitude and longitude, and an int premium level.
 */
package com.priviza.core.dataClasses;

public class MedicalCenterClass {

    public int id;

    public String category;

    public String city;

    public byte[] cover;

    public String services;

    public String speciality;

    public String description;

    public String workingHours;

    public String address;

    public String phoneNumber;

    public String website;

    public String name;

    public float latitude;

    public float longitude;

    public int premiumLevel;

}
