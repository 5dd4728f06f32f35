/*
 * A person's sex, as set on PersonDto and stored in SP-Data.
 */
package de.beldefen.sp.dto;

public enum Sex {
    MALE, FEMALE, DIVERSE, UNKNOWN
}
