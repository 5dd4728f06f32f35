/*
 * Holds the five parts of a private address as text mapped to JSON. It is filled either through
 * setters after the empty constructor, or from an SP-Data AdresseTyp, where the country comes from
 * the nested country element's name.
 */
package de.beldefen.sp.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import generated.Mitarbeiter.AdresseTyp;

import org.springframework.util.StringUtils;

/**
 * A person's private address, read from an SP-Data address.
 */
public class AddressDto {

    private String addon;
    private String street;
    private String zip;
    private String town;
    private String country;

    /**
     * Needed by Jackson, and by code that fills the address through setters.
     */
    public AddressDto() {
    }

    public AddressDto(AdresseTyp a) {
        addon = a.getAnschriftenzusatz();
        street = a.getStrasse();
        zip = a.getPlz();
        town = a.getOrt();
        // A missing country element gives a null country instead of an exception.
        country = a.getLand() != null ? a.getLand().getName() : null;
    }

    /**
     * True where any part of the address has text.
     */
    @JsonIgnore
    public boolean isNotEmpty() {
        // hasText is false for null, "" and whitespace, so an address with only zip "10115" is not
        // empty, while one made only of blanks is; @JsonIgnore keeps this out of the JSON as a
        // "notEmpty" field.
        return StringUtils.hasText(addon) || StringUtils.hasText(street) || StringUtils.hasText(zip) || StringUtils.hasText(town) || StringUtils.hasText(country);
    }

    public String getAddon() {
        return addon;
    }

    public void setAddon(String addon) {
        this.addon = addon;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String toString() {
        return "AddressDto [addon=" + addon + ", street=" + street + ", zip=" + zip + ", town=" + town + ", country=" + country + "]";
    }
}
