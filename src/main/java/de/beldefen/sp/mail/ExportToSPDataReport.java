package de.beldefen.sp.mail;

/**
 * The report of an export of perview persons to SP-Data; the import only creates it.
 */
public class ExportToSPDataReport {
}
