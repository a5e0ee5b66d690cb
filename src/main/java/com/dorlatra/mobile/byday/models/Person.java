/*
 * Holds one user profile as twenty-two String fields that the database maps by name. AccountTest
 * expects a fresh sign-up to store status "draft" and display "public", with eleven optional
 * fields holding the literal "none". HomeActivity lists only profiles whose display is "public".
 * The empty constructor serves getValue(Person.class), and the full one sets every field in
 * declaration order.
 */
package com.dorlatra.mobile.byday.models;

/**
 * A user's profile, stored at people/<uid>. Field names are the database keys.
 */
public class Person {
    private String uid, code, name, gender, phone, email, location, regionNode, nationNode, level, career,
            skills, spoken, photo, notes, timing, weight, works, dated, timed, status, display;

    /**
     * The database client needs this no-argument constructor to build a Person from a snapshot.
     */
    public Person() { }

    /**
     * Twenty-two positional Strings, so the order must match the fields. In AccountTest, the name
     * typed as "kofi mensah" is expected back as "Kofi Mensah " with its trailing space.
     */
    public Person(String uid, String code, String name, String gender, String phone, String email,
            String location, String regionNode, String nationNode, String level, String career,
            String skills, String spoken, String photo, String notes, String timing, String weight,
            String works, String dated, String timed, String status, String display) {
        this.uid = uid;
        this.code = code;
        this.name = name;
        this.gender = gender;
        this.phone = phone;
        this.email = email;
        this.location = location;
        this.regionNode = regionNode;
        this.nationNode = nationNode;
        this.level = level;
        this.career = career;
        this.skills = skills;
        this.spoken = spoken;
        this.photo = photo;
        this.notes = notes;
        this.timing = timing;
        this.weight = weight;
        this.works = works;
        this.dated = dated;
        this.timed = timed;
        this.status = status;
        this.display = display;
    }

    public String getUid() { return uid; }

    public String getName() { return name; }

    public String getGender() { return gender; }

    public String getPhone() { return phone; }

    public String getEmail() { return email; }

    public String getLocation() { return location; }

    public String getRegionNode() { return regionNode; }

    public String getNationNode() { return nationNode; }

    public String getLevel() { return level; }

    public String getCareer() { return career; }

    public String getSkills() { return skills; }

    public String getSpoken() { return spoken; }

    public String getPhoto() { return photo; }

    public String getNotes() { return notes; }

    public String getTiming() { return timing; }

    public String getWeight() { return weight; }

    public String getWorks() { return works; }

    public String getStatus() { return status; }

    /**
     * Matched against "public" by HomeActivity's people query; any other value keeps the profile
     * off the home list.
     */
    public String getDisplay() { return display; }
}
