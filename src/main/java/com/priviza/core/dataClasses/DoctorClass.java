/*
 * Plain holder of a doctor's profile: id, names, title, education, specialty, services, working
 * hours, picture bytes, answered count, linked product and a list of workplaces held as medical
 * centers.
 */
package com.priviza.core.dataClasses;

import java.util.List;

public class DoctorClass {

    public long id;

    public String statusColor;

    public int answeredQuestions;

    public String firstName;

    public String lastName;

    public String title;

    public ProductClass product;

    public byte[] profilePicture;

    public String education;

    public String medicalNumber;
    public String website;

    public String speciality;

    public String services;

    public String workingHours;

    public List<MedicalCenterClass> workplaces;

}
