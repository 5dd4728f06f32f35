package de.beldefen.sp.dto;

/**
 * The date from which a person's changes are valid, handed to SPDataUtils.buildSpdataEmployee.
 */
public class PersonValidFromDto {
}
