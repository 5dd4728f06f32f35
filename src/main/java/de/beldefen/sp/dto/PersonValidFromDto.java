package de.beldefen.sp.dto;

/**
 * Handed to SPDataUtils.buildSpdataEmployee, which reads nothing from it.
 */
public class PersonValidFromDto {
}
