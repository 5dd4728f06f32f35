/*
 * The denomination that a person's church code in SP-Data maps to.
 */
package de.beldefen.sp.dto;

public enum Denomination {
    EVANGELICAL, CATHOLIC, UNKNOWN, NONE
}
