package de.beldefen.sp.mail;

import de.beldefen.sp.dto.PersonDto;

import java.util.ArrayList;
import java.util.List;

/**
 * What one import run did: the persons created and updated in perview, how many were unchanged,
 * and the errors.
 */
public class ImportToPerviewReport {

    private final List<String> createdPersons = new ArrayList<>();
    private final List<String> updatedPersons = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private int unchangedCount;

    public void addCreatedPerson(PersonDto p) {
        createdPersons.add(p.getNameAndIds());
    }

    public void addUpdatedPerson(PersonDto p) {
        updatedPersons.add(p.getNameAndIds());
    }

    public void incrementUnchangedCount() {
        unchangedCount++;
    }

    /**
     * p may be null, where the error came before the person was built.
     */
    public void addError(PersonDto p, String message) {
        addError(p != null ? p.getNameAndIds() + ": " + message : message);
    }

    public void addError(String message) {
        errors.add(message);
    }

    /**
     * The report as the text of a mail.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        appendList(text, "Created persons", createdPersons);
        appendList(text, "Updated persons", updatedPersons);
        text.append("Unchanged persons: ").append(unchangedCount).append("\n\n");
        appendList(text, "Errors", errors);
        return text.toString();
    }

    private static void appendList(StringBuilder text, String title, List<String> lines) {
        text.append(title).append(": ").append(lines.size()).append("\n");
        lines.forEach(line -> text.append("  ").append(line).append("\n"));
        text.append("\n");
    }
}
