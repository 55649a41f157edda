/*
 * Holds a user's health profile: age, height and weight as ints, sex, job and city as strings,
 * lifestyle flags, and skin type and color with skin, hair, nail and allergy conditions as
 * booleans.
 */
package com.priviza.core.dataClasses;

public class ProfileClass {

    public int age;
    public int height;
    public int weight;
    public String sex;
    public String job;
    public String livingCity;

    /**
     * Every new instance starts at version 1; nothing in this class changes it.
     */
    public int version = 1;

    public boolean smockedCigarette;
    public boolean smockedDrugs;
    public boolean hirsutism;
    public boolean drankAlcohol;

    public String skinType;
    public String skinColor;
    public boolean itchySkin;
    public boolean drySkin;
    public boolean eczema;
    public boolean vitiligo;
    public boolean hairLoss;
    public boolean drugAllergy;
    public boolean foodAllergy;
    public boolean otherAllergies;
    public boolean acne;
    public boolean fungalInfections;
    public boolean nailProblems;
    public boolean rosacea;
    public boolean mole;
    public boolean unexplainedBruising;
}
