/*
 * The marital status that a person's SP-Data code maps to.
 */
package de.beldefen.sp.dto;

public enum MaritalStatus {
    SINGLE, MARRIED, DIVORCED, WIDOWER, CIVIL_UNION
}
